/*
 * Checks three preference stores. AppSettings gives its defaults and writes under the key strings.
 * DeviceIds keeps a uid and an imei and throttles by time. PrefStore writes either at once or in a
 * batch that waits for a commit.
 */
package app.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.news.quwen.MainApplication;
import com.news.quwen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoresTest {

    @Test
    public void appSettingsReadTheDefaultsAndWhatIsWrittenUnderTheKeys() {
        AppSettings settings = new AppSettings();
        // With nothing stored, the defaults are searcher 1, ad blocking on, last tabs on and exit
        // confirmation off.
        assertEquals(1, settings.getSearcherId());
        assertTrue(settings.isAdblockOn());
        assertTrue(settings.isStartWithLastTabs());
        assertFalse(settings.isExitConfirm());

        settings.setSearcherId(3);
        settings.setCookiesOn(false);
        settings.setSearcherCustom("https://s.example/?q=");
        // Stored in the default preferences under the key strings, ints as text.
        Context app = MainApplication.getInstance();
        assertEquals("3", PreferenceManager.getDefaultSharedPreferences(app)
                .getString(app.getString(R.string.pk_searcher_id), null));
        assertEquals(3, settings.getSearcherId());
        assertFalse(settings.isCookiesOn());
        assertEquals("https://s.example/?q=", settings.getSearcherCustom());
    }

    @Test
    public void deviceIdsKeepOneUidAndThrottleByTime() {
        Context app = MainApplication.getInstance();
        String uid = DeviceIds.getOrCreateUid(app);
        // A uid is 32 lowercase hex characters, and later calls return the one already stored.
        assertTrue(uid.matches("[0-9a-f]{32}"));
        assertEquals(uid, DeviceIds.getOrCreateUid(app));

        DeviceIds.setImei(app, "860000000000001");
        assertEquals("860000000000001", DeviceIds.getImei(app));

        // With no time stored the check passes. Storing the current time makes a 60000 ms interval
        // not yet elapsed.
        assertTrue(DeviceIds.checkInterval(app, "check", 60000));
        DeviceIds.putLong3(app, "check", System.currentTimeMillis());
        assertFalse(DeviceIds.checkInterval(app, "check", 60000));
    }

    @Test
    public void prefStoreWritesAtOnceOrInOneBatch() {
        Context app = MainApplication.getInstance();
        PrefStore store = new PrefStore(app, "readings", Context.MODE_PRIVATE);
        store.putInt("font_size", 24);
        store.putString2("theme", "dark");
        // A second store on the same file sees the immediate writes.
        PrefStore again = new PrefStore(app, "readings", Context.MODE_PRIVATE);
        assertEquals(24, again.getInt("font_size", 20));
        assertEquals("dark", again.getString5("theme", null));

        store.startEdit();
        store.putInt("brightness", 80);
        // Between startEdit and commitEdit, writes are held back from other readers of the file.
        assertEquals(-1, again.getInt("brightness", -1));
        store.commitEdit();
        assertEquals(80, again.getInt("brightness", -1));

        assertTrue(store.isIntervalElapsed("nqt", 0));
        // A time 60000 ms ahead means even a zero interval has not yet elapsed.
        store.putTimeFromNow("nqt", 60000);
        assertFalse(store.isIntervalElapsed("nqt", 0));
    }
}
