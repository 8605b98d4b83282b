/*
 * Each wait steps Robolectric's paused main looper by its own clock. until interleaves those steps
 * with real sleeps, so threads outside the looper can finish and post back, and ends the test as
 * failed after 20 wall-clock seconds.
 */
package stub;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the main looper for the tests: for a while, or until work that the app hands to other
 * threads (and back to the main looper) has come to pass, e.g. while it talks to the stand-in
 * servers.
 */
public final class Waits {

    private Waits() {
    }

    /** Runs the main looper for the given time of its clock. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the main looper, its clock going on with the real one, until the condition holds, for
     * at most 20 seconds.
     */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Each round runs 20 ms of looper time, checks the condition, then sleeps 20 ms of
            // real time; the check comes before the deadline test, so a condition met just at the
            // deadline still passes.
            idle(20);
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
