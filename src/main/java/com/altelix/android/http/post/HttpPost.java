/*
 * Entry points that build an HttpImagePost for a URL and a bitmap, optionally with extra form
 * fields, give it a retry policy and add it to the shared HttpQueue. Results come back later
 * through the OnPostListener. HttpQueue.setup() must have run first; if it has not, onError is
 * called at once and nothing is sent.
 */
package com.altelix.android.http.post;

import android.graphics.Bitmap;

import com.android.volley.DefaultRetryPolicy;
import com.altelix.android.http.HttpQueue;
import com.altelix.android.altelix.debug.Debug;

import java.util.Map;

/**
 * This Class handles the main POST function
 */
public final class HttpPost {

    public interface OnPostListener {
        void onFinished(final String data);
        void onError(final String error);
    }

    public static final void sendImageAsync(final String url, final Bitmap image, final OnPostListener listener) {
        Debug.Log("Performing POST Request = " + url);

        if (HttpQueue.getInstance() == null) {
            // The listener is called directly here, so it must be non-null on this path.
            listener.onError("HttpQueue::Instance has not been Setup. Call HttpQueue.setup() at least once!");
            return;
        }

        //create HttpRequest
        HttpImagePost request = new HttpImagePost(url, image, listener);
        //set whatever we want to setRetryPolicy
        request.setRetryPolicy(new DefaultRetryPolicy(120000, 2, 1.0f));
        //queue into the main volley
        HttpQueue.getInstance().queue(request);
    }

    /**
     * params goes through addParam(Map), which ignores null, so a null map sends just the image.
     */
    public static final void sendImageAsync(final String url, final Bitmap image,final Map<String, String> params, final OnPostListener listener) {
        Debug.Log("Performing POST Request = " + url);

        if (HttpQueue.getInstance() == null) {
            listener.onError("HttpQueue::Instance has not been Setup. Call HttpQueue.setup() at least once!");
            return;
        }

        //create HttpRequest
        HttpImagePost request = new HttpImagePost(url, image, listener);
        //set whatever we want to setRetryPolicy
        request.addParam(params);
        // Timeout of 120000 ms, at most 2 retries and a backoff multiplier of 1.0, so up to three
        // attempts, each with the same 120 s timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(120000, 2, 1.0f));
        //queue into the main volley
        HttpQueue.getInstance().queue(request);
    }
}
