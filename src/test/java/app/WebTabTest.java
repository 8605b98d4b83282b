/*
 * Drives the browser's web tab under Robolectric: typing addresses and search words, moving
 * through history, long-pressing page elements and answering a page's file chooser. Each test
 * checks the URLs the WebView is asked to load and the intents and clipboard contents the actions
 * produce. Every test starts from fresh singletons and a newly started MainActivity. openPage
 * types into the box, waits for the shadow WebView to record a load, and pushes that URL onto the
 * shadow history so back and forward have entries. ShadowPressedWebView, installed for the whole
 * class, lets longPress choose what the WebView reports for a pressed node, and chooseFile opens
 * the chooser dialog and taps one of its options.
 */
package app;

import static app.BrowserSteps.click;
import static app.BrowserSteps.tool;
import static app.BrowserSteps.type;
import static app.BrowserSteps.withText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stub.Waits.idle;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;

import app.prefs.AppSettings;

import com.news.quwen.MainActivity;
import com.news.quwen.R;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import stub.Waits;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebTabTest.ShadowPressedWebView.class)
public class WebTabTest {

    /**
     * Answers requestFocusNodeHref as the WebView does after a long press: the message gets the
     * pressed node's link ("url", "title") and image ("src") and goes to its handler.
     */
    @Implements(WebView.class)
    public static class ShadowPressedWebView extends ShadowWebView {
        /**
         * Static, so it is shared by every shadow WebView in the test. longPress swaps in a new
         * Bundle before each press; a message sent before any press carries this empty one and so
         * no keys.
         */
        static Bundle pressedNode = new Bundle();

        @Implementation
        protected void requestFocusNodeHref(Message msg) {
            // putAll copies the pressed node's keys into the message's own data. sendToTarget then
            // hands the message to the handler it was obtained for, which runs on the looper, so
            // callers must idle before reading the outcome.
            msg.getData().putAll(pressedNode);
            msg.sendToTarget();
        }
    }

    /**
     * Replaced in start before every test, and again when a test needs the current activity.
     */
    private MainActivity browser;

    @Before
    public void start() {
        // Reset before the activity starts, so it builds on reset state rather than on singletons
        // an earlier test changed.
        BrowserSteps.freshSingletons();
        browser = BrowserSteps.startBrowser();
    }

    /**
     * Types into the search box and returns the tab it loads in. The shadow WebView only moves
     * back and forward through entries pushed onto its history, so the loaded URL is pushed here
     * once the load is recorded.
     */
    private WebTab openPage(String typed) {
        type(browser, typed);
        WebTab tab = (WebTab) browser.getCurrentTab();
        // The load is not recorded at once, so this polls until the shadow reports a URL.
        Waits.until(() -> shadowOf(tab.webView).getLastLoadedUrl() != null);
        shadowOf(tab.webView).pushEntryToHistory(tab.webView.getUrl());
        return tab;
    }

    @Test
    public void typedAddressOpensAWebTabWordsSearchTheChosenEngineAndBackAndForwardMoveThroughThem() {
        WebTab tab = openPage("files.example/a.html");
        assertEquals("http://files.example/a.html", tab.webView.getUrl());

        // Searcher id 2 picks the engine whose query URL is checked below. The words "weather
        // today" become "q=weather+today", with the space encoded as "+", and they load in the
        // same tab.
        AppSettings.getInstance().setSearcherId(2);
        type(browser, "weather today");
        assertSame(tab, browser.getCurrentTab());
        assertEquals("https://www.google.com/search?ie=UTF-8&oe=UTF-8&q=weather+today", tab.webView.getUrl());
        // Without this second entry the history holds only the first page, and forward would have
        // nowhere to go.
        shadowOf(tab.webView).pushEntryToHistory(tab.webView.getUrl());

        // Toolbar button 0 goes back and button 1 goes forward. The system back press after that
        // also steps back in the page history and does not close the tab.
        click(tool(browser, 0));
        assertEquals("http://files.example/a.html", tab.webView.getUrl());
        click(tool(browser, 1));
        assertEquals("https://www.google.com/search?ie=UTF-8&oe=UTF-8&q=weather+today", tab.webView.getUrl());
        browser.onBackPressed();
        assertEquals("http://files.example/a.html", tab.webView.getUrl());
    }

    @Test
    public void anEmptySearchBoxLoadsNothing() {
        type(browser, "");
        // Allows a second for any asynchronous load before checking that no URL was ever loaded.
        idle(1000);
        assertNull(shadowOf(((WebTab) browser.getCurrentTab()).webView).getLastLoadedUrl());
    }

    @Test
    public void typingListsSuggestionsAndATapSearchesIt() throws Exception {
        AutoCompleteTextView input = browser.getCurrentTab().getView().findViewById(R.id.searchbox_input);
        input.requestFocus();
        input.setText("天气");
        // The suggestion adapter fills asynchronously after the text changes, so the test waits
        // for exactly three entries, with "天气预报" at position 1.
        Waits.until(() -> input.getAdapter().getCount() == 3);
        assertEquals("天气预报", input.getAdapter().getItem(1));

        input.showDropDown();
        idle(100);
        // Tapping row 1 of the latest list popup searches that suggestion with the default engine.
        // Only the URL's start and its final "wd=" parameter are checked, with the words
        // URL-encoded as UTF-8, so other parameters may sit between them.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().performItemClick(1);
        WebTab tab = (WebTab) browser.getCurrentTab();
        String url = shadowOf(tab.webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://www.baidu.com/s?")
                && url.endsWith("wd=" + URLEncoder.encode("天气预报", "UTF-8")));
    }

    /**
     * Sets what the shadow reports for the pressed node and what getHitTestResult returns, then
     * fires the long-click listener set on the WebView. The hit type decides which actions the
     * menu offers. It returns the content of the latest popup window even when this press opened
     * none, which the final check of the image-link test relies on.
     */
    private View longPress(WebTab tab, int type, String url, String src) {
        // A new Bundle each time. Passing null to putString still stores the key, so reusing one
        // Bundle would carry keys over between presses.
        ShadowPressedWebView.pressedNode = new Bundle();
        ShadowPressedWebView.pressedNode.putString("url", url);
        ShadowPressedWebView.pressedNode.putString("title", "pic");
        ShadowPressedWebView.pressedNode.putString("src", src);
        shadowOf(tab.webView).setHitTestResult(ShadowWebView.createHitTestResult(type, src));
        // The WebView hands a long press to the listener set on it.
        shadowOf(tab.webView).getOnLongClickListener().onLongClick(tab.webView);
        idle(100);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    @Test
    public void longPressOnAnImageLinkOffersItsActions() {
        WebTab tab = openPage("https://files.example/a.html");
        String link = "https://files.example/b.html";
        String image = "https://files.example/b.png";
        int type = WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE;
        ShadowActivity shadow = shadowOf(browser);

        // Each action is reached through its own long press, with the menu item found by its
        // string resource text.
        click(withText(longPress(tab, type, link, image), browser.getString(R.string.action_copy_link)));
        ClipboardManager clipboard = (ClipboardManager) browser.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copying stores the link as a URI clip item, not as plain text.
        assertEquals(Uri.parse(link), clipboard.getPrimaryClip().getItemAt(0).getUri());

        click(withText(longPress(tab, type, link, image), browser.getString(R.string.action_share_link)));
        // The shared intent is read from the started intent's EXTRA_INTENT, which means the send
        // intent is wrapped in a chooser.
        Intent shared = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(link, shared.getStringExtra(Intent.EXTRA_TEXT));

        click(withText(longPress(tab, type, link, image), browser.getString(R.string.action_share_image)));
        shared = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Sharing the image sends its URL as EXTRA_STREAM.
        assertEquals(Uri.parse(image), shared.getParcelableExtra(Intent.EXTRA_STREAM));

        click(withText(longPress(tab, type, link, image), browser.getString(R.string.action_open_new_bg)));
        assertSame(tab, browser.getCurrentTab());
        // Opening in the background adds a second tab and keeps the current one in front.
        assertEquals(2, browser.getTabManager().getTabCount());

        click(withText(longPress(tab, type, link, image), browser.getString(R.string.action_view_image)));
        // Viewing the image loads its URL in the same tab.
        assertEquals(image, shadowOf(tab.webView).getLastLoadedUrl());

        click(withText(longPress(tab, type, link, image), browser.getString(R.string.action_open_new)));
        WebTab opened = (WebTab) browser.getCurrentTab();
        assertEquals(link, shadowOf(opened.webView).getLastLoadedUrl());
        // Opening in a new tab brings that tab to the front, so the count reaches 3.
        assertEquals(3, browser.getTabManager().getTabCount());
        // A long press on plain text offers nothing.
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Same popup content as after the last press, so the unknown-type press opened no new
        // menu.
        assertSame(menu, longPress(opened, WebView.HitTestResult.UNKNOWN_TYPE, null, null));
    }

    @Test
    public void fileChooserOffersGalleryAndCameraAndHandsThePickedFileBack() throws Exception {
        WebTab tab = openPage("https://files.example/form.html");
        // The page's callback appends each answer, so answers.get(n) is the n-th answer: the
        // gallery's at 0, the camera's at 1 and the cancelled one at 2.
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> page = answers::add;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                return MODE_OPEN;
            }

            @Override
            public String[] getAcceptTypes() {
                return new String[] {"image/*"};
            }

            @Override
            public boolean isCaptureEnabled() {
                return false;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                return null;
            }
        };

        chooseFile(tab, page, params, R.string.action_open_gallery);
        ShadowActivity.IntentForResult gallery = shadowOf(browser).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        assertEquals("image/*", gallery.intent.getType());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Returning RESULT_OK with a data URI hands exactly that one URI back to the page.
        shadowOf(browser).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, answers.get(0));

        // The camera writes its photo where it was told and returns no intent.
        chooseFile(tab, page, params, R.string.action_open_camera);
        ShadowActivity.IntentForResult camera = shadowOf(browser).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera is given an output URI in EXTRA_OUTPUT. Three bytes are written at that path
        // under external storage so a non-empty photo exists before the result arrives.
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The provider names its external storage folder after the folder itself.
        Files.write(new File(Environment.getExternalStorageDirectory(), photo.getPath()).toPath(), new byte[] {1, 2, 3});
        shadowOf(browser).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // Even with a null result intent, the page gets the output URI it gave the camera.
        assertArrayEquals(new Uri[] {photo}, answers.get(1));

        // Closing the chooser without a choice answers the page with nothing.
        assertTrue(shadowOf(tab.webView).getWebChromeClient().onShowFileChooser(tab.webView, page, params));
        idle(100);
        ShadowDialog.getLatestDialog().cancel();
        idle(100);
        assertArrayEquals(new Uri[0], answers.get(2));
    }

    /**
     * onShowFileChooser must return true, which tells the WebView the app took the request and
     * will answer the callback. The option dialog appears after idling, and the choice is tapped
     * by its string resource text.
     */
    private void chooseFile(WebTab tab, ValueCallback<Uri[]> page, WebChromeClient.FileChooserParams params, int choice) {
        assertTrue(shadowOf(tab.webView).getWebChromeClient().onShowFileChooser(tab.webView, page, params));
        idle(100);
        click(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), browser.getString(choice)));
    }
}
