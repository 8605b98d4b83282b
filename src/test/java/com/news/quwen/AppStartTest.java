package com.news.quwen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.BottomMenuDialog;
import app.ads.config.FeatureKeys;
import app.BottomMenuItem;
import app.channel.HomePage;
import app.prefs.SettingsFragment;
import app.util.AppConfig;

import androidx.preference.PreferenceScreen;

import com.news.quwen.settings.SearcherPreference;
import com.news.quwen.settings.SettingsActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stub.StubServers;
import stub.Waits;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @BeforeClass
    public static void servers() throws Exception {
        StubServers.start();
    }

    @Before
    public void allowPermissions() {
        // The user allows what the browser asks for at its first start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Starts the manifest's launcher activity, as the home screen does. */
    static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the activity that the given one asked for last. */
    static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started by " + from, next);
        return start(next);
    }

    @Test
    public void firstStartAsksConsentThenOpensTheBrowserAndLaterStartsGoStraightThere() {
        Activity splash = launch();
        assertTrue(splash.isFinishing());
        ProtocolActivity consent = (ProtocolActivity) follow(splash);

        // Each link covers a whole 《title》 and opens the text that bears that title.
        TextView text = consent.findViewById(R.id.tv_protocol);
        Spanned spanned = (Spanned) text.getText();
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        Arrays.sort(links, Comparator.comparingInt(spanned::getSpanStart));
        assertEquals(2, links.length);
        for (ClickableSpan link : links) {
            String title = spanned.subSequence(spanned.getSpanStart(link), spanned.getSpanEnd(link)).toString();
            assertTrue(title, title.startsWith("《") && title.endsWith("》"));
            link.onClick(text);
            Activity page = follow(consent);
            String shown = ((TextView) page.findViewById(R.id.text_protocol)).getText().toString();
            assertTrue(shown, shown.startsWith(title.substring(1, title.length() - 1) + "\n"));
        }

        consent.findViewById(R.id.bt_accept).performClick();
        assertTrue(consent.isFinishing());
        MainActivity browser = (MainActivity) follow(follow(consent));
        assertTrue(browser.getCurrentTab() instanceof HomePage);
        assertSame(browser.getCurrentTab().getView(),
                ((ViewGroup) browser.findViewById(R.id.home_tab_container)).getChildAt(0));
        // The start also fetched the feature switches that the next start's home tab reads.
        Waits.until(() -> AppConfig.getInt(FeatureKeys.NEWS_KEY) == 1);

        assertTrue(follow(launch()) instanceof MainActivity);
    }

    @Test
    public void refusingConsentClosesTheApp() {
        Activity consent = follow(launch());
        consent.findViewById(R.id.bt_refuse).performClick();
        assertTrue(consent.isFinishing());
        assertNull(shadowOf(consent).getNextStartedActivity());
    }

    @Test
    public void bottomMenuOpensSettingsWithItsPreferences() {
        Activity consent = follow(launch());
        consent.findViewById(R.id.bt_accept).performClick();
        MainActivity browser = (MainActivity) follow(follow(consent));

        // The home tab's last tool button is "more", which opens the bottom menu.
        LinearLayout bar = browser.findViewById(R.id.toolbar_button_bar);
        bar.getChildAt(bar.getChildCount() - 1).findViewById(1002).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu instanceof BottomMenuDialog);
        assertTrue(menu.isShowing());

        View settingsItem = findMenuItem(menu.getWindow().getDecorView(), browser.getString(R.string.settings));
        assertNotNull(settingsItem);
        settingsItem.performClick();
        SettingsActivity settings = (SettingsActivity) follow(browser);

        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager()
                .findFragmentById(R.id.settings_container);
        PreferenceScreen screen = fragment.getPreferenceScreen();
        assertTrue(fragment.findPreference(settings.getString(R.string.pk_searcher_id)) instanceof SearcherPreference);
        assertEquals(screen.getPreferenceCount(), fragment.getListView().getAdapter().getItemCount());
    }

    private static View findMenuItem(View view, String label) {
        if (view.getTag() instanceof BottomMenuItem
                && label.equals(((BottomMenuItem) view.getTag()).menuButton.getLabel())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findMenuItem(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
