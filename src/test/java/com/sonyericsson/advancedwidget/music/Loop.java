package com.sonyericsson.advancedwidget.music;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the main looper while the worker and album-art threads answer, its clock moving on with
 * the real one, which the widget's own classes read.
 */
public final class Loop {
    private Loop() {
    }

    /** Runs the main looper, calling each frame, until the condition holds; fails after 5 s. */
    public static void until(BooleanSupplier condition, Runnable frame) {
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            step(frame);
        }
    }

    public static void until(BooleanSupplier condition) {
        until(condition, () -> { });
    }

    /** Runs the main looper for a while, for checks that nothing arrives. */
    public static void settle() {
        for (int i = 0; i < 30; i++) {
            step(() -> { });
        }
    }

    private static void step(Runnable frame) {
        long start = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idle();
        frame.run();
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper())
                .idleFor(Duration.ofMillis(System.currentTimeMillis() - start));
    }
}
