/*
 * Checks that AdHostList, built from the block list in the app's assets, flags listed hosts,
 * matches across ports and www-prefixed entries, and leaves unlisted hosts, the loopback address,
 * localhost and unparseable text unblocked.
 */
package app.ads.hosts;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdHostListTest {

    @Test
    public void answersFromTheAssetBlockList() {
        AdHostList list = new AdHostList();
        assertTrue(list.isAdHost("https://ads.example.com/banner.js"));
        // The port does not stop the host from matching.
        assertTrue(list.isAdHost("http://tracker.example.net:8080/p"));
        // "www.adserver.example" in the list also blocks the bare host.
        assertTrue(list.isAdHost("https://adserver.example/x"));
        assertFalse(list.isAdHost("https://news.example.com/"));
        // The address column and localhost are not hosts to block.
        assertFalse(list.isAdHost("http://127.0.0.1/"));
        assertFalse(list.isAdHost("http://localhost/"));
        // Text that is not a URL gives false rather than an exception.
        assertFalse(list.isAdHost("not a url"));
    }
}
