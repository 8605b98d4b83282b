/*
 * Checks that FaviconCache keys icons by site. Any page or query on the same host gets the icon
 * back from memory, and another host gets null. A second cache, with an empty memory, loads the
 * icon from the file the first one wrote.
 */
package app.favicon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaviconCacheTest {

    @Test
    public void keepsAnIconPerSiteInMemoryAndOnDisk() {
        Bitmap icon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        FaviconCache cache = new FaviconCache();
        cache.cacheIcon("https://site.example/page?x=1", icon);
        // Every page of the site shares the icon.
        assertSame(icon, cache.fetchIcon("https://site.example/other"));
        assertNull(cache.fetchIcon("https://other.example/"));

        // A fresh cache, with an empty memory, reads it back from its file.
        Bitmap fromFile = new FaviconCache().fetchIcon("http://site.example/");
        assertNotNull(fromFile);
        // The width shows that the bitmap decoded from the file keeps its 16-pixel size.
        assertEquals(16, fromFile.getWidth());
    }
}
