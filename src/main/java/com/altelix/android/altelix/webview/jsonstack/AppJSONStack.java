package com.altelix.android.altelix.webview.jsonstack;

import com.altelix.android.altelix.json.AltelixBase64;
import com.altelix.android.altelix.webview.interfaces.AltelixWebView;
import com.altelix.android.altelix.webview.jsonstack.interfaces.JSONStack;
import com.altelix.android.altelix.webview.jsonstack.interfaces.JSONStackDeployer;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's outbox to the page. Deployed events wait in a queue until update() hands them out as
 * one Base64 JSON array. Queues are guarded, because the bridge and the render thread read them.
 */
public final class AppJSONStack implements JSONStack, JSONStackDeployer
{
    private final AltelixWebView webView;
    private final List<String> events = new ArrayList<>();
    private final List<String> criticalEvents = new ArrayList<>();

    public AppJSONStack(final AltelixWebView webView)
    {
        this.webView = webView;
    }

    @Override
    public AppEventStack push(final String name)
    {
        return new AppEventStack(name);
    }

    @Override
    public void pushVar(final String name, final Object data, final AppEventStack event)
    {
        event.put(name, data);
    }

    @Override
    public void deploy(final AppEventStack event, final boolean critical)
    {
        final List<String> queue = critical ? criticalEvents : events;

        synchronized (queue)
        {
            queue.add(event.toString());
        }
    }

    /**
     * data is already a Base64 JSON array of events, such as the template command.
     */
    @Override
    public void deployDirect(final String data)
    {
        webView.callJs("window.brasaRenEventHandler", data);
    }

    @Override
    public String update()
    {
        return flush(events);
    }

    @Override
    public String updateCritical()
    {
        return flush(criticalEvents);
    }

    // null when nothing is queued
    private static String flush(final List<String> queue)
    {
        final String json;

        synchronized (queue)
        {
            if (queue.isEmpty())
            {
                return null;
            }

            json = "[" + String.join(",", queue) + "]";
            queue.clear();
        }

        return AltelixBase64.encode(json);
    }
}
