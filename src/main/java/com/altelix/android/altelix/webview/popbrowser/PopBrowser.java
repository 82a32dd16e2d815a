/*
 * Shows web pages in an in-app overlay inflated from the popover_browser layout, and hands every
 * other link to the system with an ACTION_VIEW intent. The constructor enables JavaScript, sets
 * the title to the page title each time a page finishes loading, and wires the close button.
 * open() picks one of three paths from the URL's shape, and close() detaches the overlay. All view
 * changes are posted through ThreadManager.runOnUiThread, so both methods may be called from any
 * thread.
 */
package com.altelix.android.altelix.webview.popbrowser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.altelix.android.AltelixMain;
import com.altelix.android.R;
import com.altelix.android.cvengine.managers.util.ThreadManager;
import com.altelix.android.altelix.debug.Debug;

public class PopBrowser
{
    /**
     * Inflated with a null root, so the overlay is not attached to any window until open() adds it
     * to the activity's content.
     */
    private final View _parent = LayoutInflater.from(AltelixMain.getActivity().getApplicationContext()).inflate(R.layout.popover_browser, null);
    private final WebView web = _parent.findViewById(R.id.popup_webview);
    final TextView title = _parent.findViewById(R.id.popup_title);

    private final ImageButton close = _parent.findViewById(R.id.popup_close);

    @SuppressLint("SetJavaScriptEnabled")
    public PopBrowser()
    {
        this.web.getSettings().setJavaScriptEnabled(true);
        this.web.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                // onPageFinished may run off the UI thread here, so the title update is posted;
                // the text comes from the finished page and replaces the loading message.
                ThreadManager.runOnUiThread(() -> PopBrowser.this.title.setText(view.getTitle()));
            }
        });

        this.close.setOnClickListener(v -> close());
    }

    public void open(String url)
    {
        Debug.Log("Opening URL: " + url);
        Activity activity = AltelixMain.getActivity();

        if(url.endsWith(":external"))
        {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.substring(0, url.length() - ":external".length()))).setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT));
        }
        else if(url.startsWith("http://") || url.startsWith("https://"))
        {
            // Sets the loading title, starts the load, attaches the overlay only if it is
            // detached, and then raises it above other content.
            ThreadManager.runOnUiThread(() ->
                    {
                        PopBrowser.this.title.setText("Loading.. Please Wait!");
                        PopBrowser.this.web.loadUrl(url);
                        // an overlay still showing only loads the new page
                        if (PopBrowser.this._parent.getParent() == null)
                        {
                            activity.addContentView(PopBrowser.this._parent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        }
                        PopBrowser.this._parent.bringToFront();
                    }
            );
        }
        else
        {
            // Any other scheme, for example mailto: or tel:, falls through to the system handler
            // unchanged.
            Debug.Log("Opening Action Externally: " + url);
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT));
        }
    }

    public void close()
    {
        ThreadManager.runOnUiThread(() ->
                                    {
                                        // A detached overlay has no parent, so calling close()
                                        // repeatedly or before open() does nothing.
                                        ViewGroup parent = (ViewGroup) PopBrowser.this._parent.getParent();

                                        if(parent != null)
                                        {
                                            parent.removeView(PopBrowser.this._parent);
                                        }
                                    });
    }
}
