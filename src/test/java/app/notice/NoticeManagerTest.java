/*
 * Checks NoticeManager's badges. Views bound to paths stay hidden until a download event broadcast
 * adds a count, and a parent path shows while a child has one. The counts are saved, so a new
 * manager shows them, and clearing the child hides the parent again.
 */
package app.notice;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.news.quwen.MainApplication;
import com.news.quwen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NoticeManagerTest {

    @Test
    public void countsDownloadEventsAndKeepsTheBadges() {
        Context app = MainApplication.getInstance();
        NoticeManager manager = new NoticeManager();
        View more = new View(app);
        View download = new View(app);
        manager.bindView(more, NoticeManager.MORE_PATH);
        manager.bindView(download, NoticeManager.DOWNLOAD_PATH);
        // Nothing has been counted yet, so the parent starts hidden.
        assertEquals(View.GONE, more.getVisibility());

        app.sendBroadcast(new Intent(app.getString(R.string.broadcast_download_event)));
        // The broadcast is delivered on the main looper, so running the looper lets it arrive
        // before visibility is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, download.getVisibility());
        // A parent shows while a child has a count.
        assertEquals(View.VISIBLE, more.getVisibility());

        // The counts are kept on disk for the next start.
        View restored = new View(app);
        // Bound by the literal path "/more", which the test expects to show the count already
        // made.
        new NoticeManager().bindView(restored, "/more");
        assertEquals(View.VISIBLE, restored.getVisibility());

        manager.clearNode(NoticeManager.DOWNLOAD_PATH);
        // Clearing the only child count hides the parent as well.
        assertEquals(View.GONE, more.getVisibility());
    }
}
