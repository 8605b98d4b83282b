/*
 * Drives the browser through BrowserSteps. Each test starts the browser with fresh singletons,
 * opens the settings screen from the menu and taps preference rows by key. It then checks what
 * changed in the stored preferences, in AppSettings, in dialogs, and on the next page or the next
 * start. Taps go through the real list rows, so a switch flips as it would for a user and an
 * action row shows its confirmation dialog. Web requests go straight to the tab's WebViewClient to
 * check ad blocking.
 */
package app.prefs;

import static app.BrowserSteps.click;
import static app.BrowserSteps.dialog;
import static app.BrowserSteps.menu;
import static app.BrowserSteps.ok;
import static app.BrowserSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stub.Waits.idle;

import android.app.Application;
import android.app.Dialog;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.BrowserSteps;
import app.OptionsDialog;
import app.WebTab;
import app.channel.HomePage;
import app.history.HistoryDatabase;
import app.net.suggest.SearcherManager;

import com.news.quwen.MainActivity;
import com.news.quwen.R;
import com.news.quwen.settings.SettingsActivity;

import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    private static final String PAGE = "https://files.example/hello.txt";

    private MainActivity browser;
    private SettingsActivity settings;
    private SettingsFragment fragment;
    private Application app;

    @Before
    public void setUp() {
        // Each test gets new singletons, so settings written in one test don't carry into the
        // next.
        BrowserSteps.freshSingletons();
        app = RuntimeEnvironment.getApplication();
    }

    private void openSettings() {
        // Opens the settings activity from the browser menu and looks up its fragment in its
        // container; tap and the checks need both.
        menu(browser, R.string.settings);
        settings = (SettingsActivity) BrowserSteps.follow(browser);
        fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    /** Scrolls the settings list to the preference with the given key and taps its row. */
    private void tap(int key) {
        RecyclerView list = fragment.getListView();
        // The adapter is asked for the row position of the key string.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter())
                .getPreferenceAdapterPosition(app.getString(key));
        list.scrollToPosition(position);
        // Lets the list lay out after the scroll; without a laid-out row,
        // findViewHolderForAdapterPosition returns null.
        idle(100);
        click(list.findViewHolderForAdapterPosition(position).itemView);
    }

    private boolean stored(int key) {
        // A missing key reads as false.
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(key), false);
    }

    private String message(Dialog dialog) {
        // Reads the warning text from the dialog's message view.
        return ((TextView) dialog.findViewById(R.id.dialog_warning_message)).getText().toString();
    }

    /** The exit confirmation kept here acts as BrowserTabsTest's menu exit shows. */
    @Test
    public void pageSwitchesAreKeptAndApplyToTheNextPage() {
        browser = BrowserSteps.startBrowser();
        openSettings();
        // Each tap flips a switch from its current value: block images goes on, saving passwords
        // goes off and exit confirmation goes on.
        tap(R.string.pk_block_img);
        tap(R.string.pk_save_passwords_on);
        tap(R.string.pk_exit_confirm);
        assertTrue(((SwitchPreferenceCompat) fragment.findPreference(app.getString(R.string.pk_block_img))).isChecked());
        assertTrue(stored(R.string.pk_block_img));
        assertFalse(AppSettings.getInstance().isSavePasswordsOn());
        assertTrue(AppSettings.getInstance().isExitConfirm());
        // Going back closes the settings screen.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());

        type(browser, PAGE);
        // The page opened after the change has network images blocked.
        assertTrue(((WebTab) browser.getCurrentTab()).webView.getSettings().getBlockNetworkImage());
    }

    @Test
    public void startSwitchesApplyAtTheNextStart() {
        browser = BrowserSteps.startBrowser();
        type(browser, PAGE);
        WebView web = ((WebTab) browser.getCurrentTab()).webView;
        // Marks the page as started, so the browser has an open page, not only the home page, when
        // it restarts.
        shadowOf(web).getWebViewClient().onPageStarted(web, PAGE, null);
        openSettings();
        tap(R.string.pk_cookies_on);
        tap(R.string.pk_start_with_last_tabs);
        // Both switches were on, so after one tap neither is stored as true.
        assertFalse(stored(R.string.pk_cookies_on) || stored(R.string.pk_start_with_last_tabs));
        settings.onBackPressed();

        MainActivity again = BrowserSteps.restart();
        assertFalse(CookieManager.getInstance().acceptCookie());
        // With last tabs off, the restart shows a single home page instead of the typed page.
        assertTrue(again.getCurrentTab() instanceof HomePage);
        assertEquals(1, again.getTabManager().getTabCount());
    }

    @Test
    public void theChosenSearchEngineSearchesWhatIsNoAddress() {
        browser = BrowserSteps.startBrowser();
        openSettings();
        tap(R.string.pk_searcher_id);
        // Tapping the searcher row opens an options dialog of radio buttons.
        OptionsDialog options = (OptionsDialog) dialog();
        click(BrowserSteps.withText(options.optionGroup, app.getString(R.string.searcher_bing)));
        assertTrue(((RadioButton) BrowserSteps.withText(options.optionGroup, app.getString(R.string.searcher_bing))).isChecked());
        ok(options);
        assertEquals(app.getString(R.string.searcher_bing),
                fragment.findPreference(app.getString(R.string.pk_searcher_id)).getSummary().toString());
        settings.onBackPressed();

        // Text that is not an address is sent to the chosen engine as a search, with the words
        // joined by +.
        type(browser, "quiet river");
        // The search address the config of the searchers gives for this engine.
        assertEquals(SearcherManager.getInstance().getSearcher(3).getSearchUrl() + "quiet+river",
                ((WebTab) browser.getCurrentTab()).getCurrentUrl());
        // The id 3 searcher matches the Bing choice, so the address is on bing.com.
        assertTrue(((WebTab) browser.getCurrentTab()).getCurrentUrl().contains("bing.com/"));
    }

    @Test
    public void cleaningAsksFirstThenClearsHistoryAndCookies() {
        browser = BrowserSteps.startBrowser();
        // A history row and a cookie for the page exist before cleaning, so their removal can be
        // seen.
        HistoryDatabase.getInstance().saveHistory("hello", PAGE);
        CookieManager.getInstance().setCookie(PAGE, "seen=1");
        openSettings();

        tap(R.string.pk_clean_history);
        assertEquals(app.getString(R.string.warning_clean_history), message(dialog()));
        // Cancelling the confirmation leaves the history in place.
        dialog().cancel();
        assertTrue(HistoryDatabase.getInstance().findByUrl(PAGE) != null);
        tap(R.string.pk_clean_history);
        // Only the confirmed second tap clears it.
        ok(dialog());
        assertNull(HistoryDatabase.getInstance().findByUrl(PAGE));

        tap(R.string.pk_clean_cookies);
        assertEquals(app.getString(R.string.warning_clean_cookie), message(dialog()));
        ok(dialog());
        // After the confirmed clean, no cookie is left for the page.
        assertNull(CookieManager.getInstance().getCookie(PAGE));

        tap(R.string.pk_clean_cache);
        assertEquals(app.getString(R.string.warning_clean_cache), message(dialog()));
        ok(dialog());
        // For cache and web storage, only the confirmation and the closing of its dialog are
        // checked.
        assertFalse(dialog().isShowing());
        tap(R.string.pk_clean_webstorage);
        assertEquals(app.getString(R.string.warning_clean_web_storage), message(dialog()));
        ok(dialog());
        assertFalse(dialog().isShowing());
    }

    private static WebResourceRequest request(String url) {
        // A sub-resource GET request with no headers, not for the main frame and not from a
        // gesture or redirect.
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return false;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    /** The page's requests, as the WebView puts them to the tab before loading them. */
    @Test
    public void adBlockingGivesListedHostsAnEmptyAnswerWhileItIsOn() throws Exception {
        browser = BrowserSteps.startBrowser();
        type(browser, PAGE);
        WebView web = ((WebTab) browser.getCurrentTab()).webView;
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A listed host gets an empty response, whose stream ends at once with -1.
        WebResourceResponse blocked = client.shouldInterceptRequest(web, request("https://ads.example.com/banner.js"));
        assertEquals(-1, blocked.getData().read());
        // A null result lets the WebView load an unlisted host as usual.
        assertNull(client.shouldInterceptRequest(web, request("https://files.example/squares.csv")));

        openSettings();
        // Ad blocking is on by default, so this tap turns it off.
        tap(R.string.pk_adblock_on);
        settings.onBackPressed();
        // The same client now passes the host through, so the setting is read on each request.
        assertNull(client.shouldInterceptRequest(web, request("https://ads.example.com/banner.js")));
    }

    @Test
    public void resetPutsEverySettingBackAfterAConfirmation() {
        browser = BrowserSteps.startBrowser();
        openSettings();
        // Block images goes on and ad blocking goes off before the reset.
        tap(R.string.pk_block_img);
        tap(R.string.pk_adblock_on);
        tap(R.string.pk_reset_settings);
        assertEquals(app.getString(R.string.warning_reset_settings), message(dialog()));
        // The reset runs only after the confirmation is accepted.
        ok(dialog());

        // Both settings are back at their defaults: images are not blocked and ad blocking is on.
        assertFalse(AppSettings.getInstance().isBlockImg());
        assertTrue(AppSettings.getInstance().isAdblockOn());
        assertFalse(((SwitchPreferenceCompat) fragment.findPreference(app.getString(R.string.pk_block_img))).isChecked());
        // The switches on screen show the reset values too.
        assertTrue(((SwitchPreferenceCompat) fragment.findPreference(app.getString(R.string.pk_adblock_on))).isChecked());
        // The rebuilt screen's actions still work.
        tap(R.string.pk_clean_cache);
        assertEquals(app.getString(R.string.warning_clean_cache), message(dialog()));
    }
}
