package com.normelor.receive;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the paused main looper in step with real time, so that what the app's threads post is
 * handled and its clock moves as a phone's would.
 */
class Looping {
    static final int STEP_MS = 20;

    static boolean runUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        return loop(done, timeoutMs, STEP_MS);
    }

    /** Handles what the threads post while the app's clock stands still, so nothing delayed runs. */
    static boolean waitUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        return loop(done, timeoutMs, 0);
    }

    private static boolean loop(BooleanSupplier done, long timeoutMs, int clockStepMs) throws InterruptedException {
        for (long waited = 0; waited < timeoutMs; waited += STEP_MS) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(STEP_MS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clockStepMs));
        }
        return done.getAsBoolean();
    }

    static void runFor(long ms) throws InterruptedException {
        runUntil(() -> false, ms);
    }
}
