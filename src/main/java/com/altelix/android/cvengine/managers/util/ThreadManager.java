/*
 * Provides one shared fixed-size worker pool for background tasks and a main-looper Handler for UI
 * work, both reached through static methods. Background work goes through run and results go back
 * through runOnUiThread. Each method ignores a null runnable.
 */
package com.altelix.android.cvengine.managers.util;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ThreadManager {
    private final static ThreadManager _instance = new ThreadManager();

    @NonNull
    private final ThreadPoolExecutor pool;
    @NonNull private final Handler handler;
    @NonNull private final BlockingQueue<Runnable> queue;

    private ThreadManager() {
        final int poolSize = Runtime.getRuntime().availableProcessors();

        this.queue = new LinkedBlockingQueue<>();
        // Core and maximum sizes both equal the processor count and the queue is unbounded, so
        // extra tasks wait in the queue instead of starting new threads. On an 8-core device at
        // most 8 tasks run at once.
        this.pool = new ThreadPoolExecutor(poolSize, poolSize, Integer.MAX_VALUE, TimeUnit.MINUTES, this.queue);
        this.handler = new Handler(Looper.getMainLooper());
    }

    public static void run(@NonNull final Runnable runnable) {
        if (runnable == null)
        {
            return;
        }

        _instance.pool.execute(runnable);
    }

    public static void runOnUiThread(@NonNull final Runnable runnable) {
        if (runnable == null)
        {
            return;
        }

        // process the runnable on the current thread if we're already on the
        // UI thread
        if (isMainThread())
        {
            runnable.run();
        }
        else
        {
            _instance.handler.post(runnable);
        }
    }

    public static void runCurrent(@NonNull final Runnable runOnUI, final boolean isUIRequired) {
        if (runOnUI == null) {
            return;
        }

        if (isUIRequired) {
            runOnUiThread(runOnUI);
        } else {
            runOnUI.run();
        }
    }

    public static void runOnUiThread(@NonNull final Runnable runnable, final long delayMs) {
        if (runnable == null)
        {
            return;
        }

        // This variant always posts, even from the main thread, so the runnable runs no sooner
        // than delayMs later.
        _instance.handler.postDelayed(runnable, delayMs);
    }

    public static boolean isMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }
}
