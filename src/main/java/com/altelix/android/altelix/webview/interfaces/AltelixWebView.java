package com.altelix.android.altelix.webview.interfaces;

import com.altelix.android.altelix.events.interfaces.WebEventExecutor;
import com.altelix.android.altelix.webview.jsonstack.interfaces.JSONStack;

/**
 * The web view that shows the template page: loads it, calls into its JavaScript and delivers the
 * queued events.
 */
public interface AltelixWebView
{
    void clearCache();
    void loadUrl(String url);

    void callJs(String method);
    void callJs(String method, String parameter);

    // sends the queued events to the page
    void update();

    WebEventExecutor getMainEventExecutor();
    JSONStack getJsonStack();

    void refresh();
}
