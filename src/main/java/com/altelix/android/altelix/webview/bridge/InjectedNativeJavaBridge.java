/*
 * Exposes the base bridge to WebView JavaScript: postMessage hands a Base64 message to update,
 * which dispatches its events to the executor and returns the stack's outgoing message, while the
 * other three methods forward to the base engine and GL hooks.
 */
package com.altelix.android.altelix.webview.bridge;

import android.webkit.JavascriptInterface;

import com.altelix.android.altelix.events.AltelixWebEventExecutor;
import com.altelix.android.altelix.webview.bridge.base.AltelixJSBridge;
import com.altelix.android.altelix.webview.jsonstack.interfaces.JSONStackDeployer;

// Injected bridge provides an access point for JavaScript. Its methods must be
// annotated to be accessible by JavaScript.
public final class InjectedNativeJavaBridge extends AltelixJSBridge {

    public InjectedNativeJavaBridge(AltelixWebEventExecutor executor, JSONStackDeployer stack) {
        super(executor, stack);
    }


    /**
     * WebView calls JavascriptInterface methods on a background thread, not the UI thread.
     */
    @JavascriptInterface
    public String postMessage(final String msg) {
        return update(msg);
    }


    @JavascriptInterface
    public void onStartConsuming() {
        onLockEngine();
    }


    @JavascriptInterface
    public void onStopConsuming() {
        onFreeEngine();
    }


    @JavascriptInterface
    public void flushGL() {
        onGLFlush();
    }
}
