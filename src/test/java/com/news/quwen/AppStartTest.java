/*
 * Follows the app's start from the launcher. On a first start the splash finishes at once and
 * hands over to the consent screen, whose links open the texts they name; accepting leads on to
 * the browser with a home tab built from the fetched config, and refusing starts nothing. A later
 * launch goes straight to the browser, a missing config still reaches it, and the bottom menu
 * opens settings. Stub servers start once for the class and permissions are allowed before each
 * test.
 */
package com.news.quwen;

import static app.BrowserSteps.follow;
import static app.BrowserSteps.launch;
import static app.BrowserSteps.menu;
import static app.BrowserSteps.startBrowser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.BrowserSteps;
import app.channel.HomePage;
import app.prefs.SettingsFragment;

import androidx.preference.PreferenceScreen;

import com.news.quwen.home.MyChannelItemView;
import com.news.quwen.settings.SearcherPreference;
import com.news.quwen.settings.SettingsActivity;

import java.util.Arrays;
import java.util.Comparator;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StubServers;
import stub.Waits;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @BeforeClass
    public static void servers() throws Exception {
        // Started once, before any test of the class.
        StubServers.start();
    }

    @Before
    public void allowPermissions() {
        BrowserSteps.allowPermissions();
    }

    @Test
    public void firstStartAsksConsentThenOpensTheBrowserAndLaterStartsGoStraightThere() {
        Activity splash = launch();
        assertTrue(splash.isFinishing());
        // follow returns the activity that the given one started.
        ProtocolActivity consent = (ProtocolActivity) follow(splash);

        // Each link covers a whole 《title》 and opens the text that bears that title.
        TextView text = consent.findViewById(R.id.tv_protocol);
        Spanned spanned = (Spanned) text.getText();
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        // getSpans gives no order, so the links are sorted by their start in the text.
        Arrays.sort(links, Comparator.comparingInt(spanned::getSpanStart));
        assertEquals(2, links.length);
        for (ClickableSpan link : links) {
            String title = spanned.subSequence(spanned.getSpanStart(link), spanned.getSpanEnd(link)).toString();
            assertTrue(title, title.startsWith("《") && title.endsWith("》"));
            link.onClick(text);
            Activity page = follow(consent);
            String shown = ((TextView) page.findViewById(R.id.text_protocol)).getText().toString();
            // substring(1, length - 1) drops the 《 and 》, so the page must start with the bare
            // title and a newline.
            assertTrue(shown, shown.startsWith(title.substring(1, title.length() - 1) + "\n"));
        }

        consent.findViewById(R.id.bt_accept).performClick();
        assertTrue(consent.isFinishing());
        // Two hops: accepting starts one activity, and that one starts the browser.
        MainActivity browser = (MainActivity) follow(follow(consent));
        assertTrue(browser.getCurrentTab() instanceof HomePage);
        // The tab's view is the container's first child, so it is the one displayed.
        assertSame(browser.getCurrentTab().getView(),
                ((ViewGroup) browser.findViewById(R.id.home_tab_container)).getChildAt(0));
        // The splash kept the config first, so this first home tab shows what it switches on.
        View home = browser.getCurrentTab().getView();
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_flow_channel_bar).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_flexible_bar).getVisibility());
        LinearLayout channels = home.findViewById(R.id.home_flow_channels);
        // The channels load after the tab shows, so their number is awaited.
        Waits.until(() -> channels.getChildCount() == 6);
        assertEquals("推荐", ((MyChannelItemView) channels.getChildAt(0)).getTitle());

        // Consent is remembered, so a new launch leads directly to the browser.
        assertTrue(follow(launch()) instanceof MainActivity);
    }

    /** Without a config (the file host has none) the splash still goes on to the browser. */
    @Test
    public void aMissingConfigStillLeadsToTheBrowser() throws Exception {
        // Points the stub data at an empty folder; the property is cleared in finally so later
        // tests see the default data again.
        System.setProperty("stub.data", temp.newFolder().getPath());
        try {
            assertTrue(startBrowser().getCurrentTab() instanceof HomePage);
        } finally {
            System.clearProperty("stub.data");
        }
    }

    @Test
    public void refusingConsentClosesTheApp() {
        Activity consent = follow(launch());
        consent.findViewById(R.id.bt_refuse).performClick();
        assertTrue(consent.isFinishing());
        // Refusing starts no other activity.
        assertNull(shadowOf(consent).getNextStartedActivity());
    }

    @Test
    public void bottomMenuOpensSettingsWithItsPreferences() {
        MainActivity browser = startBrowser();
        // The home tab's last tool button is "more", which opens the bottom menu.
        menu(browser, R.string.settings);
        SettingsActivity settings = (SettingsActivity) follow(browser);

        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager()
                .findFragmentById(R.id.settings_container);
        PreferenceScreen screen = fragment.getPreferenceScreen();
        assertTrue(fragment.findPreference(settings.getString(R.string.pk_searcher_id)) instanceof SearcherPreference);
        // One list row per preference of the screen.
        assertEquals(screen.getPreferenceCount(), fragment.getListView().getAdapter().getItemCount());
    }
}
