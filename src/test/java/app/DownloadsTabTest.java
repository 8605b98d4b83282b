/*
 * Follows a file download from the page's offer through the download question, the downloads tab
 * and the files on disk. setUp binds the app's download service for the test, and offer fires the
 * WebView's download callback on a loaded page. The tests then work the tab's row buttons and
 * swipes, reading the outcome from row labels, notice badges, DownloadDatabase records and the
 * files their paths point to. Steps that wait on the service's own thread poll with Waits.until
 * instead of idling for a fixed time.
 */
package app;

import static app.BrowserSteps.click;
import static app.BrowserSteps.dialog;
import static app.BrowserSteps.menu;
import static app.BrowserSteps.menuItem;
import static app.BrowserSteps.ok;
import static app.BrowserSteps.row;
import static app.BrowserSteps.stroke;
import static app.BrowserSteps.texts;
import static app.BrowserSteps.tool;
import static app.BrowserSteps.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stub.Waits.idle;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.download.DownloadDatabase;
import app.util.StringUtils;

import com.karumi.dexter.DexterActivity;
import com.news.quwen.MainActivity;
import com.news.quwen.R;
import com.news.quwen.download.Download;
import com.news.quwen.download.DownloadService;
import com.news.quwen.views.tool_buttons.ToolButton;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServers;
import stub.Waits;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTabTest {

    private static final String PAGE = "https://files.example/hello.txt";

    private MainActivity browser;
    /**
     * The test's Robolectric application, used through its shadow for service binding, started
     * activities and permissions.
     */
    private Application app;

    /** Binds the download service's intent to the service, as the system does for the app. */
    @Before
    public void setUp() {
        BrowserSteps.freshSingletons();
        app = RuntimeEnvironment.getApplication();
        // The registration below answers bindService calls made with an intent like this one: the
        // service_action_downloader action in the app's own package.
        Intent bind = new Intent(app.getString(R.string.service_action_downloader)).setPackage(app.getPackageName());
        // create() runs onCreate, so the binder that onBind returns comes from a created service.
        DownloadService service = Robolectric.buildService(DownloadService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, DownloadService.class), service.onBind(bind));
    }

    /** The page offers a file for download, as the WebView does for a link it can't show. */
    private Dialog offer(String url) {
        type(browser, PAGE);
        WebView web = ((WebTab) browser.getCurrentTab()).webView;
        // The arguments are the file URL, a user agent, no content disposition, the text/csv type
        // and a length of 19591 bytes, which the tests later compare with the total shown and the
        // file's size.
        shadowOf(web).getDownloadListener().onDownloadStart(url, "Mozilla/5.0", null, "text/csv", 19591);
        idle(100);
        // The question the app asks is the latest dialog.
        return dialog();
    }

    private RecyclerView openDownloads() {
        menu(browser, R.string.downloads);
        // Gives the tab switch time to happen before the current tab is read.
        idle(500);
        assertTrue(browser.getCurrentTab() instanceof ChannelSelectDialog);
        return browser.getCurrentTab().getView().findViewById(R.id.downloads_list);
    }

    private static String label(RecyclerView list, String file) {
        return ((TextView) row(list, R.id.download_title, file).findViewById(R.id.download_btn_op)).getText().toString();
    }

    private static List<Download> stored(int status) {
        // Records whose status equals the given value, at most 10 of them.
        return DownloadDatabase.getInstance().queryByStatus(new int[] {status}, 10);
    }

    @Test
    public void aConfirmedPageDownloadIsCountedListedAndOpened() throws Exception {
        browser = BrowserSteps.startBrowser();
        Dialog question = offer("https://files.example/squares.csv");
        // The question names the file by the last segment of its URL.
        assertEquals(String.format(browser.getString(R.string.warning_download), "squares.csv"),
                ((TextView) question.findViewById(R.id.dialog_warning_message)).getText().toString());
        ok(question);
        assertFalse(question.isShowing());
        // Polls until exactly one record is stored under status 10.
        Waits.until(() -> stored(10).size() == 1);
        File file = new File(stored(10).get(0).getDownloadedPath());
        // The downloaded bytes must equal the file that StubServers serves from its data directory
        // for this URL.
        assertArrayEquals(Files.readAllBytes(new File(StubServers.dataDir(), "files.example/squares.csv").toPath()),
                Files.readAllBytes(file.toPath()));

        // The menu's badges tell of it until the downloads tab is opened.
        idle(500);
        // The last bar button, the one that opens the menu, carries the notice badge.
        assertEquals(View.VISIBLE, ((ToolButton) tool(browser, -1)).noticeTag.getVisibility());
        click(tool(browser, -1));
        // Inside the menu the downloads item has its own badge; dismissing the menu lets menu()
        // open it afresh.
        assertEquals(View.VISIBLE, ((BottomMenuItem) menuItem(dialog(), browser.getString(R.string.downloads)).getTag()).noticeTag.getVisibility());
        dialog().dismiss();
        RecyclerView list = openDownloads();
        // The tab lists the two group titles, in this order.
        assertEquals(Arrays.asList(browser.getString(R.string.download_group_proggresive), browser.getString(R.string.download_group_finished)),
                texts(list, R.id.download_group_title));
        assertEquals(Collections.singletonList("squares.csv"), texts(list, R.id.download_title));
        // A finished download's button offers op_open.
        assertEquals(browser.getString(R.string.op_open), label(list, "squares.csv"));

        click(row(list, R.id.download_title, "squares.csv").findViewById(R.id.download_btn_op));
        // The open button asks the system to show the file, with an ACTION_VIEW intent whose data
        // ends in the file name.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().toString(), view.getData().toString().endsWith("/squares.csv"));

        browser.onBackPressed();
        idle(500);
        assertTrue(browser.getCurrentTab() instanceof WebTab);
        // Once the downloads tab has been seen, the badge on the menu button is gone.
        assertEquals(View.GONE, ((ToolButton) tool(browser, -1)).noticeTag.getVisibility());
    }

    /** Starts the slow download of a page's file and opens the downloads tab while it runs. */
    private RecyclerView runSlowDownload() {
        browser = BrowserSteps.startBrowser();
        ok(offer("https://files.example/slow/squares.csv"));
        RecyclerView list = openDownloads();
        // Both checks must hold: the row exists and its progress bar is shown, so the download is
        // still running when the helper returns.
        Waits.until(() -> texts(list, R.id.download_title).contains("squares.csv")
                && row(list, R.id.download_title, "squares.csv").findViewById(R.id.download_progress).isShown());
        return list;
    }

    private void pause(RecyclerView list) {
        // A running download's button offers op_pause; after the tap, the helper waits for it to
        // read op_resume.
        assertEquals(browser.getString(R.string.op_pause), label(list, "squares.csv"));
        click(row(list, R.id.download_title, "squares.csv").findViewById(R.id.download_btn_op));
        Waits.until(() -> browser.getString(R.string.op_resume).equals(label(list, "squares.csv")));
    }

    @Test
    public void aRunningDownloadShowsItsProgressPausesAndResumes() {
        RecyclerView list = runSlowDownload();
        pause(list);
        // A paused download tells how much of how much it has.
        String subtitle = ((TextView) row(list, R.id.download_title, "squares.csv").findViewById(R.id.download_subtitle)).getText().toString();
        // The subtitle holds a slash followed by the total, the 19591 bytes of the offer formatted
        // by StringUtils.formatSize.
        assertTrue(subtitle, subtitle.contains("/" + StringUtils.formatSize(19591)));
        // Nothing is stored under status 10 while the download is paused.
        assertTrue(stored(10).isEmpty());

        click(row(list, R.id.download_title, "squares.csv").findViewById(R.id.download_btn_op));
        // A second tap on the same button resumes; op_open shows once it completes, and all 19591
        // bytes are then on disk.
        Waits.until(() -> browser.getString(R.string.op_open).equals(label(list, "squares.csv")));
        assertEquals(19591, new File(stored(10).get(0).getDownloadedPath()).length());

        // Every event came while the downloads tab was current: no badge is left.
        browser.onBackPressed();
        idle(500);
        assertEquals(View.GONE, ((ToolButton) tool(browser, -1)).noticeTag.getVisibility());
    }

    @Test
    public void aPausedDownloadSwipedAwayIsGoneForGood() {
        RecyclerView list = runSlowDownload();
        pause(list);
        // The paused record is read under status 0; its id and temp path are checked after the
        // delete.
        Download paused = stored(0).get(0);

        swipeLeft(list, row(list, R.id.download_title, "squares.csv"));
        assertEquals(browser.getString(R.string.warning_delete_record),
                ((TextView) dialog().findViewById(R.id.dialog_warning_message)).getText().toString());
        ok(dialog());
        assertTrue(texts(list, R.id.download_title).isEmpty());
        assertNull(DownloadDatabase.getInstance().getDownload(paused.getId()));
        // Confirming removes the row, the stored record and the partly written temp file.
        assertFalse(new File(paused.getTempPath()).exists());

        browser.onBackPressed();
        // Opening the tab again builds its list afresh, and it stays empty.
        assertTrue(texts(openDownloads(), R.id.download_title).isEmpty());
    }

    /** A finger drawn leftwards across the row. */
    private static void swipeLeft(RecyclerView list, View row) {
        float y = row.getTop() + row.getHeight() / 2f;
        // Moves from 90% to 10% of the list's width at the row's middle height, with no hold so no
        // long press starts; on a list 1000 px wide the finger goes from 900 to 100 in steps of
        // 80.
        stroke(list, list.getWidth() * 0.9f, y, list.getWidth() * 0.1f, y, 0);
        idle(1000);
    }

    /** Refusing the storage permission answers the download question: it closes, nothing starts. */
    @Test
    public void refusingStorageClosesTheDownloadQuestion() {
        browser = BrowserSteps.startBrowser();
        // Only this permission is denied, after startBrowser granted them all, so confirming the
        // download leads the app to ask for it.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Dialog question = offer("https://files.example/squares.csv");
        ok(question);

        // Dexter asks through its own activity; the test starts it from the intent the browser
        // fired and reads what it requested.
        Activity asking = Robolectric.buildActivity(DexterActivity.class, shadowOf(browser).getNextStartedActivity()).setup().get();
        String[] asked = shadowOf(asking).getLastRequestedPermission().requestedPermissions;
        assertEquals(Collections.singletonList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(asked));
        // Answers with the same request code and a denial, as the system does after the user
        // refuses.
        asking.onRequestPermissionsResult(shadowOf(asking).getLastRequestedPermission().requestCode, asked,
                new int[] {PackageManager.PERMISSION_DENIED});
        idle(500);
        assertFalse(question.isShowing());
        // Nothing is recorded under either status queried.
        assertTrue(stored(0).isEmpty() && stored(10).isEmpty());
    }
}
