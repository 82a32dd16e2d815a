package com.altelix.android.cvengine.managers.webview.client;

import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.altelix.android.altelix.debug.Debug;

/**
 * The page's WebViewClient. When the page's renderer process is gone, the crash runnable takes the
 * page away, and the crash is reported as handled so the app keeps running.
 */
public final class CVNativeClient extends WebViewClient {
    private final Runnable onRendererGone;

    public CVNativeClient(final Runnable onRendererGone) {
        this.onRendererGone = onRendererGone;
    }

    @Override
    public boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail) {
        Debug.LogError("CVNativeClient - onRenderProcessGone - the page renderer has gone.");

        if (onRendererGone != null) {
            onRendererGone.run();
        }

        return true;
    }
}
