/*
 * Keeps process-wide static timing state: named stopwatches in a map, a frame delta measured by a
 * startDt and stopDt pair, and a phase value stepped once per stopDt. start and stop bracket a
 * tagged interval measured with System.nanoTime and report it in whole milliseconds. None of this
 * state is synchronized, and all callers share one set of values.
 */
package com.altelix.android.util;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"UnusedReturnValue", "WeakerAccess"})
public final class Timer {
    private static final float TOCK_PERIOD = 2.0f * (float)Math.PI;
    private static final float TOCK_RATE = 0.021991149F;

    // dt is the last measured delta in milliseconds; dta sums every dt and is never reset, so as
    // an int it overflows after about 2^31 ms, roughly 24.8 days, of accumulated time.
    private static int dt = 0, dta = 0;
    private static float tockTimer = 0.0f;
    private static long dt_lasttime = 0; // last update time
    private static final Map<String, TimeContainer> timers = new HashMap<>();

    // Restarting an existing tag overwrites its start time and leaves stopTime alone; a new tag
    // gets a fresh container.
    public static final void start(String tag) {
        if (timers.containsKey(tag)) {
            TimeContainer container = timers.get(tag);
            container.startTime = System.nanoTime();
            return;
        }

        TimeContainer container = TimeContainer.newInstance();
        container.startTime = System.nanoTime();

        timers.put(tag, container);
    }

    // Returns the elapsed whole milliseconds for tag and resets its container, or 0 if start was
    // never called for that tag.
    public static final long stop(String tag) {
        long time = System.nanoTime();

        if (timers.containsKey(tag)) {
            TimeContainer container = timers.get(tag);
            container.stopTime = time;

            return container.finalTimeInMs();
        }

        return 0;
    }

    public static final void startDt() {
        // Capture current time
        dt_lasttime = System.nanoTime();
    }

    // Measures from dt_lasttime, which each call moves to now, so consecutive stopDt calls measure
    // frame to frame after one startDt. Integer division truncates, e.g. 16.9 ms gives dt 16.
    // tockTimer gains a fixed TOCK_RATE per call regardless of elapsed time, about 286 steps per
    // period; the wrapping call subtracts the period instead of stepping.
    public static final void stopDt() {
        long time_now = System.nanoTime();
        long diff_time = time_now - dt_lasttime;
        dt_lasttime = time_now;

        dt = (int)(diff_time / 1000000);
        dta += dt;

        // Advance tockTimer by TOCK_RATE, wrapping once it passes TOCK_PERIOD (2*PI)
        tockTimer = (tockTimer > (TOCK_PERIOD)) ? (tockTimer - TOCK_PERIOD) : (tockTimer + TOCK_RATE);
    }

    /**
     * Time between the last startDt/stopDt cycle, truncated to whole milliseconds
     * @return time in milliseconds
     */
    public static final int dt() {
        return dt;
    }

    public static final int dta() {
        return dta;
    }

    public static final float tockn() {
        return tockTimer;
    }

    private static class TimeContainer {
        public long startTime;
        public long stopTime;

        public static final TimeContainer newInstance() {
            return new TimeContainer();
        }

        /**
         * Returns elapsed whole milliseconds and then zeroes both fields, so each start and stop
         * pair is read once.
         */
        public final long finalTimeInMs() {
            long time = stopTime - startTime;

            // reset
            startTime = 0;
            stopTime = 0;

            return time / 1000000;
        }
    }
}
