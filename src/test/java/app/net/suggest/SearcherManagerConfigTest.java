/*
 * Checks that the config fetched when the app starts replaces the built-in search addresses. The
 * SearcherManager singleton is reset, the app's onCreate runs, and the test waits until the served
 * URLs for ids 1 and 3 are kept before building searches.
 */
package app.net.suggest;

import static org.junit.Assert.assertEquals;

import app.prefs.AppSettings;

import com.news.quwen.MainApplication;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServers;
import stub.Waits;

@RunWith(RobolectricTestRunner.class)
public class SearcherManagerConfigTest {

    @BeforeClass
    public static void startServers() throws Exception {
        StubServers.start();
    }

    /** The app's start fetches the search-URL config; its URLs replace the built-in ones. */
    @Test
    public void startAppliesTheServedSearchUrls() throws Exception {
        // The field is private, so reflection clears it; getInstance then builds a manager that
        // the fetch started in onCreate fills.
        Field instance = SearcherManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ((MainApplication) RuntimeEnvironment.getApplication()).onCreate();
        SearcherManager manager = SearcherManager.getInstance();
        // the URLs are kept one by one on the network thread
        Waits.until(() -> manager.getSavedUrl(1) != null && manager.getSavedUrl(3) != null);

        AppSettings.getInstance().setSearcherId(1);
        // The keyword is sent as its UTF-8 percent-encoding.
        assertEquals("https://www.baidu.com/s?ie=utf-8&wd=%E6%96%B0%E9%97%BB", manager.buildSearchUrl("新闻"));
        AppSettings.getInstance().setSearcherId(3);
        assertEquals("https://cn.bing.com/search?q=news", manager.buildSearchUrl("news"));
        AppSettings.getInstance().setSearcherId(2);
        // Id 2 gets no served URL here and keeps its built-in address.
        assertEquals("https://www.google.com/search?ie=UTF-8&oe=UTF-8&q=news", manager.buildSearchUrl("news"));
    }
}
