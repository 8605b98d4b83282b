/*
 * Checks ChannelRegistry against servers that StubServers starts once for the class. It covers the
 * default "my channels" taken from the served channel list, and the fetch of one channel's
 * articles when the saved API token is rejected. The registry is a singleton that answers through
 * callbacks on other threads, so each test resets sInst first and polls with Waits.until for the
 * results.
 */
package app.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServers;
import stub.Waits;

@RunWith(RobolectricTestRunner.class)
public class ChannelRegistryTest {

    @BeforeClass
    public static void startServers() throws Exception {
        StubServers.start();
    }

    @Before
    public void freshRegistry() {
        // Clears the singleton so each test builds a new registry with its own token version count
        // and cache.
        ChannelRegistry.sInst = null;
    }

    /** With no channels chosen yet, my channels are the default ones, named by the server's list. */
    @Test
    public void myChannelsAreTheDefaultsFromTheServedList() {
        List<String> got = new ArrayList<>();
        // The callback gets only my channels, here the six defaults. getCachedChannels holds all
        // eight channels that were served.
        ChannelRegistry.getInstance().getChannels(channels -> {
            for (Channel ch : channels) {
                got.add(ch.getId() + " " + ch.getName2());
            }
        }, true);
        Waits.until(() -> !got.isEmpty());

        assertEquals("[100 推荐, 179223212 娱乐, 169476544 体育, 26325229 科技, 835729 财经, 200 本地]", got.toString());
        assertEquals(8, ChannelRegistry.getInstance().getCachedChannels().size());
    }

    /** A token the API no longer takes is fetched again, once, and the request retried. */
    @Test
    public void expiredTokenIsFetchedAgainOnce() throws Exception {
        // The rejected token is stored with a synchronous commit before the registry is used, so
        // the first request carries it.
        RuntimeEnvironment.getApplication().getSharedPreferences("ucif", Context.MODE_PRIVATE).edit()
                .putString("token", "expired").commit();
        ChannelRegistry registry = ChannelRegistry.getInstance();
        List<CityChannel> feeds = new ArrayList<>();
        // A Channel built from JSON holding only its id is enough to ask for that channel's
        // articles.
        registry.fetchChannelDetailAsync(new Channel(new JSONObject("{\"id\":169476544}")), feeds::add);
        Waits.until(() -> !feeds.isEmpty());

        // One result of 20 items for the requested id shows that the retried request succeeded.
        assertEquals(20, feeds.get(0).getItemCount());
        assertEquals(169476544, feeds.get(0).getChannelId());
        // version 1 for the saved token, 2 for the one fetched instead
        assertEquals(2, registry.tokenVersion);
        // The token fetched instead replaced the stored one.
        assertNotEquals("expired", RuntimeEnvironment.getApplication().getSharedPreferences("ucif", Context.MODE_PRIVATE)
                .getString("token", null));
    }
}
