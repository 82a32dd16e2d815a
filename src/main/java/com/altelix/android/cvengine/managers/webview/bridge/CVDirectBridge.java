package com.altelix.android.cvengine.managers.webview.bridge;

import android.webkit.JavascriptInterface;

import com.altelix.android.cvengine.CompressedData;
import com.altelix.android.altelix.debug.Debug;

import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Singleton that pairs JavaScript calls from the web view with native calls through two-party
 * barriers, so that while locked each side waits for the other every frame.
 */
public final class CVDirectBridge {

    public static final int MAX_JS_WAIT_MS = 60;

    private static final CVDirectBridge _instance = new CVDirectBridge();

    // while locked, update and submit calls wait on each other through the barriers
    private volatile boolean isLocked = false;

    private final CompressedData _pose = CompressedData.getForPoseDt();
    /**
     * Two parties: onUpdate from JavaScript and waitUpdate from the client. The barrier trips only
     * when both have arrived.
     */
    private final CyclicBarrier _update = new CyclicBarrier(2);
    private final CyclicBarrier _submit = new CyclicBarrier(2);

    private CVDirectBridge() {

    }

    public static final CVDirectBridge getInstance() { return CVDirectBridge._instance; }

    public final void lock() {
        isLocked = true;
    }

    public final void unlock() {
        isLocked = false;
    }

    // client side counterpart of onUpdate
    public final void waitUpdate(int timeoutMS) {
        if (!isLocked) {
            return;
        }

        // A timeout or interrupt leaves the barrier broken. Reset it so the next frame can sync
        // again instead of failing at once.
        // under the lock, so that the other side does not reset it again and break this wait
        synchronized (_update) {
            if (_update.isBroken()) {
                _update.reset();
            }
        }

        try {
            _update.await(timeoutMS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | BrokenBarrierException | TimeoutException e) {
            // if it fails, this will cause a small glitch since previous pose will be re-used
            Debug.LogWarning("CVDirectBridge - Client Update - broke");
            if (e instanceof InterruptedException) {
                // keep the interrupt for the caller, who may have to stop
                Thread.currentThread().interrupt();
            }
        }
    }

    // client side counterpart of onLocalSubmit
    public final void waitSubmit(int timeoutMS) {
        if (!isLocked) {
            return;
        }

        // under the lock, so that the other side does not reset it again and break this wait
        synchronized (_submit) {
            if (_submit.isBroken()) {
                _submit.reset();
            }
        }

        try {
            _submit.await(timeoutMS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | BrokenBarrierException | TimeoutException e) {
            Debug.LogWarning("CVDirectBridge - Client Submit - broke");
            if (e instanceof InterruptedException) {
                // keep the interrupt for the caller, who may have to stop
                Thread.currentThread().interrupt();
            }
        }
    }

    public final CompressedData getPose() {
        return _pose;
    }

    // javascript methods

    @JavascriptInterface
    public final String postMessage(String message) {
        // this method is ignored
        return null;
    }

    @JavascriptInterface
    public final String onUpdate() {
        // When unlocked, the current pose is returned at once without waiting for the client.
        if (!isLocked) {
            return _pose.toBase64();
        }

        // under the lock, so that the other side does not reset it again and break this wait
        synchronized (_update) {
            if (_update.isBroken()) {
                _update.reset();
            }
        }

        try {
            // Waits at most MAX_JS_WAIT_MS (60 ms), so a client that never arrives holds the
            // JavaScript call for no longer than that.
            _update.await(CVDirectBridge.MAX_JS_WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | BrokenBarrierException | TimeoutException e) {
            // if it fails, this will cause a small glitch since previous pose will be re-used
            Debug.LogWarning("CVDirectBridge - Server Update - broke");
        }

        // Returned even when the wait failed, so JavaScript still gets a pose every call.
        return _pose.toBase64();
    }

    @JavascriptInterface
    public final void onSubmit() {
        // this method is ignored
    }


    // this method is meant to be internal and used by DrawView
    public final void onLocalSubmit() {
        if (!isLocked) {
            return;
        }

        // under the lock, so that the other side does not reset it again and break this wait
        synchronized (_submit) {
            if (_submit.isBroken()) {
                _submit.reset();
            }
        }

        try {
            // Pairs with waitSubmit. DrawView calls this after every foreground draw.
            _submit.await(CVDirectBridge.MAX_JS_WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | BrokenBarrierException | TimeoutException e) {
            Debug.LogWarning("CVDirectBridge - Server-Local Submit - broke");
        }
    }

}
