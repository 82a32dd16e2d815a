/*
 * Writes library log messages at three levels to Android's logcat under tags that start with
 * "ALTELIX", and while enabled also hands each message to every registered DebugListener on the
 * caller's thread. All state is static: an enabled flag, which nothing here sets back to true once
 * disable() clears it, and a shared listener list that only grows. The Map and float array
 * overloads turn their input into one string and pass it to the String Log, so it reaches
 * listeners by the same path. The Map overload returns before logging anything when disabled,
 * unlike the others.
 */
package com.altelix.android.altelix.debug;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Returns all debug messages if you add a listener using Debug.addListener(listener);
 */
public final class Debug {
    /**
     * The level is given by which method is called; each receives the raw message text.
     */
    public interface DebugListener {
        void onDebug(final String message);
        void onDebugWarning(final String message);
        void onDebugError(final String message);
    }

    /**
     * when true, listeners receive debug messages; true until disable() is called
     */
    private static boolean isEnabled = true;

    public static final boolean isEnabled() {
        return isEnabled;
    }

    /**
     * disables notifying the listeners
     */
    public static final void disable() {
        isEnabled = false;
    }

    private final static String TAG = "ALTELIX";
    private final static String TAG_ERROR = TAG + ":ERROR";
    private final static String TAG_NORMAL = TAG + ":GENERAL";
    private final static String TAG_WARNING = TAG + ":WARNING";

    /**
     * A plain ArrayList with no synchronization and no duplicate check, so a listener added twice
     * is called twice for each message.
     */
    private final static List<DebugListener> _LISTENERS = new ArrayList<>();

    /**
     * call this function to get collect all internal Altelix debug messages
     * @param listener receive notification when enabled
     */
    public static final void addListener(final DebugListener listener) {
        // Null listeners are dropped here, so the null skips in the loops below only guard entries
        // added some other way.
        if (listener == null)
            return;

        _LISTENERS.add(listener);
    }

    public static final void Log(final Map<String, String> mapPrintable) {
        if (!isEnabled)
            return;

        StringBuilder builder = new StringBuilder();
        // For a map holding a=1 the result is "Map(Key) = (Value) = [KEY=a VALUE=1 ]", with
        // entries in the map's own iteration order.
        builder.append("Map(Key) = (Value) = [");

        for (Map.Entry<String, String> entry: mapPrintable.entrySet()) {
            builder.append("KEY="); builder.append(entry.getKey());
            builder.append(" VALUE="); builder.append(entry.getValue());
            builder.append(" ");
        }

        builder.append("]");

        Debug.Log(builder.toString());
    }

    public static final void Log(final float[] array) {
        StringBuilder builder = new StringBuilder();
        builder.append("Float["); builder.append(array.length); builder.append("] = [");

        for (int i = 0; i < array.length; i++) {
            builder.append(array[i]);

            // The comma goes only between elements: {1.0, 2.5} gives "Float[2] = [1.0,2.5]", and
            // an empty array gives "Float[0] = []".
            if (i < (array.length - 1))
            {
                builder.append(",");
            }
        }

        builder.append("]");

        Debug.Log(builder.toString());
    }

    public static final void Log(final String message) {
        // this will always log
        Log.i(TAG_NORMAL, message);

        if (!isEnabled)
            return;

        // The loop would do nothing on an empty list anyway; this just returns early.
        if (_LISTENERS.isEmpty())
            return;

        for (DebugListener listener : _LISTENERS) {
            if (listener == null)
                continue;

            listener.onDebug(message);
        }
    }

    /**
     * Same path as Log(String), but logcat gets the warning tag and listeners get onDebugWarning.
     */
    public static final void LogWarning(final String message) {
        // this will always log
        Log.i(TAG_WARNING, message);

        if (!isEnabled)
            return;

        if (_LISTENERS.isEmpty())
            return;

        for (DebugListener listener : _LISTENERS) {
            if (listener == null)
                continue;

            listener.onDebugWarning(message);
        }
    }

    /**
     * Errors are still written at info level; only the tag marks them as errors.
     */
    public static final void LogError(final String message) {
        // this will always log
        Log.i(TAG_ERROR, message);

        if (!isEnabled)
            return;

        if (_LISTENERS.isEmpty())
            return;

        for (DebugListener listener : _LISTENERS) {
            if (listener == null)
                continue;

            listener.onDebugError(message);
        }
    }

}
