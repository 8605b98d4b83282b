/*
 * Checks that LooperThread runs posted work in order on its own thread. Work posted before start
 * waits for the thread's Looper, plain posts run first in post order, and delayed work runs only
 * once Robolectric's clock is advanced past its delay. Two latches let the test wait on the worker
 * without sleeping, and quit followed by join must end the thread.
 */
package app.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class LooperThreadTest {

    @Test
    public void runsPostedWorkInOrderOnItsThread() throws Exception {
        LooperThread thread = new LooperThread();
        List<String> done = new CopyOnWriteArrayList<>();
        CountDownLatch started = new CountDownLatch(1);
        // started counts down when the immediate posts have run, latch when the last delayed post
        // has run.
        CountDownLatch latch = new CountDownLatch(1);
        // Work posted before the thread starts waits for its Looper.
        thread.postDelayed(() -> done.add("delayed"), 100);
        thread.post(() -> done.add("first"));
        thread.start();
        thread.post(() -> {
            done.add("second");
            started.countDown();
        });
        thread.postDelayed(() -> {
            done.add(Thread.currentThread() == thread ? "last" : "wrong thread");
            latch.countDown();
        }, 200);

        // The clock is only advanced after the immediate work has run, so the delayed work cannot
        // overtake it.
        assertTrue(started.await(5, TimeUnit.SECONDS));
        // Delays run on Robolectric's clock.
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("first", "second", "delayed", "last"), done);
        thread.quit();
        thread.join(5000);
        // TERMINATED shows quit let the thread's loop end within the join timeout.
        assertEquals(Thread.State.TERMINATED, thread.getState());
    }
}
