/*
 * Runs DownloadManager2 against stub servers and watches it through its broadcasts. Each
 * broadcast's extras become a Download appended to events, and the tests read event codes,
 * progress and the running list from there. Helpers start a download and wait for it to show in
 * the list, or pause one once its progress passes 10%. With these the tests check full downloads,
 * resuming from a paused temp file, deleting and a dropped connection. Files the stub serves are
 * read from its data directory to compare bytes.
 */
package app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;

import com.news.quwen.R;
import com.news.quwen.download.Download;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServers;
import stub.Waits;

@RunWith(RobolectricTestRunner.class)
public class DownloadManager2Test {

    private DownloadManager2 manager;
    /** The downloads sent with each broadcast event, in order. */
    private final List<Download> events = new ArrayList<>();

    @BeforeClass
    public static void startServers() throws Exception {
        // The servers start once for the class, before any test starts a download.
        StubServers.start();
    }

    @Before
    public void setUp() {
        // Drops the static instance left by an earlier test before the manager is built.
        DownloadDatabase.instance = null;
        manager = new DownloadManager2();
        Context app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs for every download event, so events grows in the order the broadcasts
                // arrive.
                events.add(new Download(intent.getExtras()));
            }
        }, new IntentFilter(app.getString(R.string.broadcast_download_event)), Context.RECEIVER_NOT_EXPORTED);
    }

    private static byte[] served(String name) throws Exception {
        return Files.readAllBytes(new File(StubServers.dataDir(), "files.example/" + name).toPath());
    }

    /** Starts a download and returns it as the list shows it while it runs. */
    private Download start(String url) throws Exception {
        Download download = new Download();
        download.setUrl(url);
        manager.start(download);
        Waits.until(() -> !list().isEmpty());
        // Returns the first entry, so callers must run only one download at a time.
        return list().get(0);
    }

    private List<Download> list() {
        try {
            // Wraps the checked RemoteException so list() can be called inside the wait lambdas.
            return manager.getDownloadList(100);
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    private boolean hasEvent(int event) {
        for (Download d : events) {
            if (d.getVolatileEvent() == event) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the progress of events with code 5 from index from onward. Passing the event count
     * taken before a resume leaves out the progress of the first run.
     */
    private List<Integer> progressAfter(int from) {
        List<Integer> progress = new ArrayList<>();
        for (Download d : events.subList(from, events.size())) {
            if (d.getVolatileEvent() == 5) {
                progress.add(d.getProgress());
            }
        }
        return progress;
    }

    /**
     * Pauses a download once it has passed 10% and returns it as the list shows it once its thread
     * has ended.
     */
    private Download pauseHalfWay(Download running) throws Exception {
        // Uses the last progress seen, so the pause comes after at least one update above 10.
        Waits.until(() -> !progressAfter(0).isEmpty() && progressAfter(0).get(progressAfter(0).size() - 1) > 10);
        manager.cancel(running);
        Waits.until(() -> hasEvent(0));
        // The paused entry is expected to stay in the list with volatile state 3.
        assertEquals(3, list().get(0).getVolatileState());
        return list().get(0);
    }

    @Test
    public void downloadsAFileWithProgress() throws Exception {
        Download download = new Download();
        download.setUrl("https://files.example/squares.csv");
        manager.start(download);
        // The test treats event 10 as the end: the file is read after it, and the stored status is
        // also expected to be 10.
        Waits.until(() -> hasEvent(10));

        Download done = events.get(events.size() - 1);
        assertArrayEquals(served("squares.csv"), Files.readAllBytes(new File(done.getDownloadedPath()).toPath()));
        assertEquals(10, DownloadDatabase.getInstance().getDownload(done.getId()).getStatus());
        List<Integer> progress = progressAfter(0);
        assertFalse(progress.isEmpty());
        assertTrue(progress.toString(), progress.get(progress.size() - 1) <= 100);
        // The finished download is no longer in the running list.
        assertTrue(list().isEmpty());
    }

    /** The resumed download appends to the paused part: bytes changed there stay in the file. */
    @Test
    public void pausedDownloadResumesFromTheByteItStoppedAt() throws Exception {
        // The slow path leaves time to pause before the file completes.
        Download paused = pauseHalfWay(start("https://files.example/slow/squares.csv"));
        File temp = new File(paused.getTempPath());
        int kept = (int) temp.length();
        byte[] data = served("squares.csv");
        assertTrue(kept > 0 && kept < data.length);
        byte[] marked = new byte[kept];
        Arrays.fill(marked, (byte) 'x');
        // Overwrites the kept part with 'x' bytes of the same length. A resume that started from
        // byte zero would write the served bytes over them and fail the compare.
        Files.write(temp.toPath(), marked);

        int resumedAt = events.size();
        manager.resume(paused);
        Waits.until(() -> hasEvent(10));

        byte[] expected = data.clone();
        // Expected content is the marked prefix followed by the served bytes from offset kept
        // onward.
        System.arraycopy(marked, 0, expected, 0, kept);
        Download done = events.get(events.size() - 1);
        assertArrayEquals(expected, Files.readAllBytes(new File(done.getDownloadedPath()).toPath()));
        for (int p : progressAfter(resumedAt)) {
            // After a resume, progress cannot fall below the kept share; for example, 400 of 1000
            // bytes kept gives at least 40. The 100L keeps kept times 100 in long arithmetic.
            assertTrue(p + " of " + progressAfter(resumedAt), p >= kept * 100L / data.length && p <= 100);
        }
    }

    @Test
    public void deletingAPausedDownloadRemovesItFromListDatabaseAndDisk() throws Exception {
        Download paused = pauseHalfWay(start("https://files.example/slow/squares.csv"));

        manager.delete(paused);

        assertTrue(list().isEmpty());
        // The row is gone from the database as well as from the list, and the temp file is gone
        // from disk.
        assertNull(DownloadDatabase.getInstance().getDownload(paused.getId()));
        assertFalse(new File(paused.getTempPath()).exists());
    }

    @Test
    public void droppedConnectionMarksTheDownloadFailed() throws Exception {
        start("https://files.example/broken/squares.csv");

        Waits.until(() -> hasEvent(0));
        List<Download> list = list();
        assertEquals(1, list.size());
        // A dropped connection leaves the entry in the list with volatile state 4.
        assertEquals(4, list.get(0).getVolatileState());
    }
}
