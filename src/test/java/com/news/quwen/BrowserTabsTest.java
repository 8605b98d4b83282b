/*
 * Tests the browser's tabs through its UI. Typing a URL opens a WebTab whose load is checked on
 * the shadow WebView; the counter button opens a TabsDialog where tabs are added, switched to,
 * swiped closed or all cleared. Other tests cover tabs restored after restart, a VIEW intent and a
 * scan result each opening a tab, private mode recording no history, exit asking for confirmation
 * and running the cleanups the settings ask for, and two quick back presses leaving. Singletons
 * are reset before each test.
 */
package com.news.quwen;

import static app.BrowserSteps.click;
import static app.BrowserSteps.dialog;
import static app.BrowserSteps.menu;
import static app.BrowserSteps.ok;
import static app.BrowserSteps.rows;
import static app.BrowserSteps.texts;
import static app.BrowserSteps.tool;
import static app.BrowserSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stub.Waits.idle;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;

import app.BrowserSteps;
import app.WebTab;
import app.channel.HomePage;
import app.history.HistoryDatabase;
import app.prefs.AppSettings;
import app.tabs.Tab;
import app.tabs.TabsDialog;
import app.ui.dialog.WarningDialog;

import com.news.quwen.views.SearchBoxView;
import com.news.quwen.views.tool_buttons.ToolButton_Tabs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stub.Waits;

@RunWith(RobolectricTestRunner.class)
public class BrowserTabsTest {

    @Before
    public void fresh() {
        BrowserSteps.freshSingletons();
    }

    private static WebTab openPage(BrowserActivity browser, String url) {
        type(browser, url);
        WebTab tab = (WebTab) browser.getCurrentTab();
        // The page counts as open once the shadow WebView's last loaded URL is the typed one.
        Waits.until(() -> url.equals(shadowOf(tab.webView).getLastLoadedUrl()));
        return tab;
    }

    private static String tabCount(BrowserActivity browser) {
        // -2 picks the second to last tool button, the tab counter, whose number view shows the
        // count as text.
        return ((ToolButton_Tabs) tool(browser, -2)).numberView.getText().toString();
    }

    private static TabsDialog overview(BrowserActivity browser) {
        click(tool(browser, -2));
        TabsDialog overview = (TabsDialog) dialog();
        assertTrue(overview.isShowing());
        return overview;
    }

    private static void assertShown(BrowserActivity browser, Tab tab) {
        assertSame(tab, browser.getCurrentTab());
        // A tab is shown when its view is the container's first child.
        assertSame(tab.getView(), ((ViewGroup) browser.findViewById(R.id.home_tab_container)).getChildAt(0));
    }

    @Test
    public void tabCounterOpensTheOverviewWhereTabsAreAddedSwitchedAndClosed() {
        MainActivity browser = BrowserSteps.startBrowser();
        WebTab page = openPage(browser, "https://files.example/a.html");
        assertEquals("1", tabCount(browser));

        click(overview(browser).findViewById(R.id.tabs_btn_new));
        Tab added = browser.getCurrentTab();
        assertTrue(added instanceof HomePage);
        assertShown(browser, added);
        assertEquals("2", tabCount(browser));

        TabsDialog overview = overview(browser);
        // The first row is the page, titled with the WebView's title.
        assertEquals(page.webView.getTitle(), texts(overview.list, R.id.album_title).get(0));
        assertEquals(2, overview.adapter.getItemCount());
        // Tapping the row's first child switches to the page and closes the dialog.
        click(((ViewGroup) rows(overview.list).get(0)).getChildAt(0));
        assertFalse(overview.isShowing());
        assertShown(browser, page);

        // Swiping the page's row away closes it, and the page stops with it.
        overview = overview(browser);
        // The swipe callback is invoked directly for row 0, the page, instead of a touch gesture.
        overview.new SwipeCallback().onSwiped(overview.list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        assertTrue(shadowOf(page.webView).wasDestroyCalled());
        click(overview.findViewById(R.id.tabs_btn_back));
        // Closing the page leaves the added home tab showing and the count at 1.
        assertShown(browser, added);
        assertEquals("1", tabCount(browser));

        // Cleaning closes them all and leaves a fresh home tab.
        click(overview(browser).findViewById(R.id.tabs_btn_clean));
        assertTrue(browser.getCurrentTab() instanceof HomePage);
        assertShown(browser, browser.getTabManager().getTab(0));
        // The home tab left after cleaning is a new object at index 0, not the one added before.
        assertNotSame(added, browser.getCurrentTab());
    }

    /** With the setting on, as it starts; SettingsJobsTest turns it off on the settings screen. */
    @Test
    public void tabsComeBackOnTheNextStartWhenTheSettingSaysSo() {
        MainActivity browser = BrowserSteps.startBrowser();
        openPage(browser, "https://files.example/a.html");
        click(overview(browser).findViewById(R.id.tabs_btn_new));

        // restart reopens the browser, and its tab manager rebuilds both tabs: the page at index 0
        // loads its URL again, and the home tab opened last is current.
        MainActivity next = BrowserSteps.restart();
        assertEquals(2, next.getTabManager().getTabCount());
        WebTab restored = (WebTab) next.getTabManager().getTab(0);
        assertEquals("https://files.example/a.html", shadowOf(restored.webView).getLastLoadedUrl());
        assertTrue(next.getCurrentTab() instanceof HomePage);
    }

    @Test
    public void viewIntentOpensItsUrlInANewTab() {
        BrowserSteps.startBrowser();
        Application app = RuntimeEnvironment.getApplication();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://files.example/shared.html"));
        // The component is the activity the package manager resolves for a VIEW intent, so the
        // test follows the manifest's intent filter.
        view.setComponent(new ComponentName(app, app.getPackageManager().resolveActivity(view, 0).activityInfo.name));

        MainActivity browser = (MainActivity) BrowserSteps.start(view);
        WebTab tab = (WebTab) browser.getCurrentTab();
        assertEquals("http://files.example/shared.html", shadowOf(tab.webView).getLastLoadedUrl());
    }

    @Test
    public void privateModeOpensIncognitoActivityWhoseTabsRecordNoHistory() {
        MainActivity browser = BrowserSteps.startBrowser();
        menu(browser, R.string.private_mode);
        IncognitoActivity incognito = (IncognitoActivity) BrowserSteps.follow(browser);

        String url = "https://files.example/secret.html";
        // Incognito comes first: if the browser ran first, the URL would already be in history
        // when the incognito check runs.
        for (BrowserActivity activity : new BrowserActivity[] {incognito, browser}) {
            WebTab tab = openPage(activity, url);
            // The shadow WebView loads nothing, so the page-finished callback that records history
            // is invoked by hand.
            shadowOf(tab.webView).getWebViewClient().onPageFinished(tab.webView, url);
            assertEquals(activity == browser, HistoryDatabase.getInstance().findByUrl(url) != null);
        }
    }

    @Test
    public void scanButtonStartsTheScannerAndAScannedUrlOpensInATab() {
        MainActivity browser = BrowserSteps.startBrowser();
        ShadowActivity shadow = shadowOf(browser);
        SearchBoxView box = browser.getCurrentTab().getView().findViewById(R.id.home_search);

        // The search box's first end button starts the scanner for a result.
        click(box.getEndButton1());
        Intent scan = shadow.getNextStartedActivityForResult().intent;
        assertEquals(PortraitCaptureActivity.class.getName(), scan.getComponent().getClassName());
        // A cancelled scan opens nothing.
        shadow.receiveResult(scan, Activity.RESULT_CANCELED, null);
        idle(100);
        assertTrue(browser.getCurrentTab() instanceof HomePage);

        click(box.getEndButton1());
        scan = shadow.getNextStartedActivityForResult().intent;
        // The scanner's result is passed in the SCAN_RESULT extra, with its format in
        // SCAN_RESULT_FORMAT.
        shadow.receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "https://files.example/qr.html")
                .putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        idle(100);
        WebTab tab = (WebTab) browser.getCurrentTab();
        assertEquals("https://files.example/qr.html", shadowOf(tab.webView).getLastLoadedUrl());
    }

    @Test
    public void menuExitAsksThenLeavesWithTheCleanUpsTheSettingsAskFor() {
        // Set before start so the browser reads them as it begins.
        AppSettings.getInstance().setExitConfirm(true);
        AppSettings.getInstance().setCleanHistoryOnExit(true);
        AppSettings.getInstance().setCleanCookiesOnExit(true);
        MainActivity browser = BrowserSteps.startBrowser();
        String url = "https://files.example/a.html";
        WebTab tab = openPage(browser, url);
        // Recorded by hand as above, so the history has an entry for the exit to clear.
        shadowOf(tab.webView).getWebViewClient().onPageFinished(tab.webView, url);
        assertNotNull(HistoryDatabase.getInstance().findByUrl(url));
        CookieManager.getInstance().setCookie(url, "seen=1");

        menu(browser, R.string.exit);
        WarningDialog confirm = (WarningDialog) dialog();
        assertEquals(browser.getString(R.string.warning_exit),
                ((TextView) confirm.findViewById(R.id.dialog_warning_message)).getText().toString());
        // Nothing finishes until the dialog is confirmed; then the history entry and the cookie
        // are both gone.
        assertFalse(browser.isFinishing());
        ok(confirm);
        assertTrue(browser.isFinishing());
        assertNull(HistoryDatabase.getInstance().findByUrl(url));
        assertNull(CookieManager.getInstance().getCookie(url));
    }

    @Test
    public void twoBackPressesWithinTwoSecondsLeave() {
        MainActivity browser = BrowserSteps.startBrowser();
        browser.onBackPressed();
        // The first back only warns.
        assertEquals(browser.getString(R.string.exit_warning), ShadowToast.getTextOfLatestToast());
        idle(2500);
        // 2.5 s have passed, longer than the two-second window, so this press only warns again.
        browser.onBackPressed();
        assertFalse(browser.isFinishing());
        idle(1500);
        // This press comes 1.5 s after the previous one, inside the window, so the browser
        // finishes.
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
    }
}
