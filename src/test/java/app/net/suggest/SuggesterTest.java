/*
 * Asks the suggester of the chosen engine for completions served by the stub server and compares
 * them, in order, with the expected list.
 */
package app.net.suggest;

import static org.junit.Assert.assertEquals;

import app.prefs.AppSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StubServers;
import stub.Waits;

/** Suggestions for typed text, asked the way the search box's adapter asks (flags 0). */
@RunWith(RobolectricTestRunner.class)
public class SuggesterTest {

    @BeforeClass
    public static void startServers() throws Exception {
        StubServers.start();
    }

    private static List<String> suggest(String typed) {
        List<String> got = new ArrayList<>();
        // The success flag is ignored; only the keyword and the results are recorded.
        SearcherManager.getInstance().suggest(typed, (success, keyword, results) -> {
            // The keyword is added before the results, so each expected list starts with the typed
            // text.
            got.add(keyword);
            got.addAll(results);
        }, 0);
        // The answer arrives through the callback, and the wait ends as soon as it has added
        // anything.
        Waits.until(() -> !got.isEmpty());
        return got;
    }

    @Test
    public void baiduSuggestsTheWordsStartingWithTheTypedText() {
        AppSettings.getInstance().setSearcherId(1);
        assertEquals(Arrays.asList("天", "天气", "天气预报", "天气预报一周", "天安门", "天津", "天猫"), suggest("天"));
    }

    /** Google's suggester also serves Bing, Yahoo and the custom searcher. */
    @Test
    public void googleSuggestsTheWordsStartingWithTheTypedText() {
        AppSettings.getInstance().setSearcherId(3);
        assertEquals(Arrays.asList("app", "apple", "apple music", "application"), suggest("app"));
    }
}
