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
        for (long waited = 0; waited < timeoutMs; waited += STEP_MS) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(STEP_MS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        }
        return done.getAsBoolean();
    }

    static void runFor(long ms) throws InterruptedException {
        runUntil(() -> false, ms);
    }
}
