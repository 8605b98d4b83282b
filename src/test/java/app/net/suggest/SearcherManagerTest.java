/*
 * Checks the search address built for each searcher id from one keyword. The keyword has spaces
 * around and inside it, plus an ampersand.
 */
package app.net.suggest;

import static org.junit.Assert.assertEquals;

import app.prefs.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearcherManagerTest {

    private static String urlFor(int searcherId) {
        // The id is written first, because the manager reads the chosen engine from AppSettings
        // when it builds the address.
        AppSettings.getInstance().setSearcherId(searcherId);
        return SearcherManager.getInstance().buildSearchUrl(" a b&c ");
    }

    @Test
    public void buildsTheSearchUrlOfTheChosenEngine() {
        AppSettings.getInstance().setSearcherCustom("https://find.example/?q=");
        // Id 0 uses the custom address; the keyword is trimmed, spaces become + and & becomes %26.
        assertEquals("https://find.example/?q=a+b%26c", urlFor(0));
        assertEquals("https://www.baidu.com/s?wd=a+b%26c", urlFor(1));
        assertEquals("https://www.google.com/search?ie=UTF-8&oe=UTF-8&q=a+b%26c", urlFor(2));
        assertEquals("https://www.bing.com/search?q=a+b%26c", urlFor(3));
        assertEquals("https://search.yahoo.com/search?p=a+b%26c", urlFor(4));
        // An unknown id falls back to the default engine.
        assertEquals("https://www.baidu.com/s?wd=a+b%26c", urlFor(9));
    }
}
