/*
 * Checks AdLoader's network calls against servers that StubServers starts once for the class:
 * fetching a slot's ad, the fallback when no ad exists, and loading the feature-flag config into
 * AppConfig. AdLoader reports through a static callback, so each test installs one with
 * collectAnswers before calling it. The callback stores "tag|body" strings in answers. Tests poll
 * that list with Waits.until because responses arrive on other threads.
 */
package app.ads.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import app.util.AppConfig;
import app.util.JsonParser;

import com.news.quwen.ad.bdd.AdBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.StubServers;
import stub.Waits;

@RunWith(RobolectricTestRunner.class)
public class AdLoaderTest {

    /**
     * Written from the HTTP client's callback threads and read by the test thread, so writes lock
     * on it. JUnit makes a new instance for each test, so every test starts with an empty list.
     */
    private final List<String> answers = new ArrayList<>();

    @BeforeClass
    public static void startServers() throws Exception {
        StubServers.start();
    }

    /** Keeps each answer as "tag|body", as the app's callbacks read them. */
    private void collectAnswers() {
        // Replaces any callback an earlier test set, so answers land in this test's list.
        AdLoader.setCallback(new AdCallback() {
            @Override
            public void handleResponse(Response response, String host) {
                try {
                    // A response body can be read only once, so it is read into a string here and
                    // used for both the config load and the stored answer.
                    String body = response.body().string();
                    // "BDD_JSON" marks the config response. Loading it here is what makes its
                    // flags readable through AppConfig.getInt.
                    if ("BDD_JSON".equals(host)) {
                        AppConfig.load(body);
                    }
                    synchronized (answers) {
                        answers.add(host + "|" + body);
                    }
                } catch (IOException e) {
                    // handleResponse cannot throw IOException, so a failed read becomes an
                    // unchecked error.
                    throw new AssertionError(e);
                }
            }

            @Override
            public void handleFailure(IOException e) {
                synchronized (answers) {
                    // Failures are recorded too, so a waiting test wakes and its tag check fails
                    // with the exception text.
                    answers.add("failure|" + e);
                }
            }
        });
    }

    @Test
    public void fetchesTheFeedSlotsAdIntoTheCallback() {
        collectAnswers();
        // Slot "4" with tag "feed". The tag comes back as the callback's host argument and becomes
        // the part before "|".
        AdLoader.fetchAd(Robolectric.setupActivity(Activity.class), "4", "feed");
        Waits.until(() -> !answers.isEmpty());

        // The limit of 2 splits only at the first "|", so any "|" inside the JSON body stays in
        // answer[1].
        String[] answer = answers.get(0).split("\\|", 2);
        assertEquals("feed", answer[0]);
        AdBean ad = JsonParser.parse(answer[1], AdBean.class);
        assertTrue(ad.getUrl(), ad.getUrl().startsWith("http://ad.provider.example/media/feed-"));
        assertTrue(ad.getBack(), ad.getBack().startsWith("http://ad.provider.example/landing/"));
    }

    /** A slot the server has no ad for closes the calling screen and opens the browser. */
    @Test
    public void missingAdFinishesTheScreenAndOpensMainActivity() {
        collectAnswers();
        Activity activity = Robolectric.setupActivity(Activity.class);
        AdLoader.fetchAd(activity, "9", "");
        // For slot "9" the callback is never called. The test waits for the activity to finish
        // instead, then checks it launched MainActivity and that answers stayed empty.
        Waits.until(activity::isFinishing);

        assertEquals("com.news.quwen.MainActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(answers.isEmpty());
    }

    @Test
    public void featureFlagsFromTheConfigAreReadThroughAppConfig() {
        // The flag reads 0 before the fetch, so the 1s checked afterwards come from the loaded
        // body.
        assertEquals(0, AppConfig.getInt("NEWS_ENABLE"));
        collectAnswers();
        AdLoader.fetchConfigJson();
        Waits.until(() -> !answers.isEmpty());

        assertTrue(answers.get(0), answers.get(0).startsWith("BDD_JSON|"));
        assertEquals(1, AppConfig.getInt("ADS_ENABLE"));
        assertEquals(1, AppConfig.getInt("NOVEL_ENABLE"));
        assertEquals(1, AppConfig.getInt("NEWS_ENABLE"));
        assertEquals(1, AppConfig.getInt("BOOKS_ENABLE"));
    }
}
