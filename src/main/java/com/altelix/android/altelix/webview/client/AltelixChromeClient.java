package com.altelix.android.altelix.webview.client;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.altelix.android.AltelixMain;
import com.altelix.android.altelix.debug.Debug;

/**
 * The page's WebChromeClient. A file chooser the page opens is started for a result; the Activity
 * forwards that result to onActivityResult, which hands it back to the page.
 */
public final class AltelixChromeClient extends WebChromeClient
{
    private static final int FILE_CHOOSER_REQUEST = 1000;

    // the page's callback for the chooser that is open
    private static ValueCallback<Uri[]> filePathCallback = null;

    @Override
    public boolean onShowFileChooser(final WebView webView, final ValueCallback<Uri[]> callback, final FileChooserParams params)
    {
        // a chooser still open is answered with nothing before the new one takes its place
        if (filePathCallback != null)
        {
            filePathCallback.onReceiveValue(null);
        }

        filePathCallback = callback;

        try
        {
            AltelixMain.getActivity().startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST);
        }
        catch (ActivityNotFoundException e)
        {
            Debug.LogError("AltelixChromeClient - onShowFileChooser - no chooser: " + e.getMessage());
            filePathCallback = null;
            return false;
        }

        return true;
    }

    /**
     * called by the Activity when an activity result is returned
     */
    public static void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        if (requestCode != FILE_CHOOSER_REQUEST || filePathCallback == null)
        {
            return;
        }

        Uri[] result = null;

        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null)
        {
            result = new Uri[] { data.getData() };
        }

        filePathCallback.onReceiveValue(result);
        filePathCallback = null;
    }
}
