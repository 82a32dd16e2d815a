/*
 * A Volley POST request that sends a bitmap as a form field. When Volley first asks for the body,
 * getParams compresses the image to JPEG, Base64-encodes it under the key "file" and merges in the
 * extra fields added through addParam. Building the body calls recycle() to drop the bitmap and
 * the extras, and caches the map so later calls return it unchanged. The listener gets the
 * response string or the error message, and a null listener is ignored.
 */
package com.altelix.android.http.post;

import android.graphics.Bitmap;

import com.android.volley.AuthFailureError;
import com.android.volley.toolbox.StringRequest;
import com.altelix.android.http.HttpBaseMethod;
import com.altelix.android.altelix.debug.Debug;
import com.altelix.android.altelix.json.AltelixBase64;
import com.altelix.android.util.ScreenshotManager;
import com.altelix.android.util.Timer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Converts and sends image data over http
 */
public final class HttpImagePost extends StringRequest implements HttpBaseMethod {

    /**
     * Not final because recycle() sets it to null once the body is built.
     */
    private Bitmap image;
    private final Map<String, String> _params = new HashMap<>();
    /**
     * The form once built. Volley asks for the body again on each retry, after recycle has run.
     */
    private Map<String, String> body = null;

    public HttpImagePost(String url, Bitmap image ,final HttpPost.OnPostListener listener) {
        super(Method.POST, url,  response -> {
            if (listener == null) {
                return;
            }

            listener.onFinished(response);
        },
        error -> {
                if (listener == null) {
                    return;
                }

                listener.onError(error.getMessage());
        });

        Debug.Log("HttpImagePost::Constructor::Primary Object Status = " + ((image == null) ? "null" : "set" ));
        this.image = image;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // A repeat call, such as a retry's, reuses the first body rather than rebuilding it from
        // fields that are now cleared.
        if (this.body != null) {
            return this.body;
        }

        Map<String, String> pParams = super.getParams();

        // An empty parent map, which may be immutable, is replaced by a new HashMap so the puts
        // below can work; equals matches any empty map.
        if ((pParams == null) || pParams.equals(Collections.emptyMap())) {
            pParams = new HashMap<>();
        }

        pParams.putAll(this._params); // copy _params to pParams

        Debug.Log(pParams);

        // With no image the body holds only the extra fields.
        if (this.image == null) {
            this.recycle();
            Debug.LogWarning("HttpImagePost::getParams::Expected variable image is NULL.");

            this.body = pParams;
            return pParams;
        }

        Debug.LogWarning("HttpImagePost::getParams::Generating Params.");

        Debug.LogWarning("Width: " + this.image.getWidth() + " Height: " + this.image.getHeight());

        // compress the image to JPEG
        Timer.start("getParamsStartHttpWebP");
        final byte[] imageJPEG = ScreenshotManager.toJPEG(this.image, 20);

        Debug.LogWarning("ImageToBaseWebP: " + Timer.stop("getParamsStartHttpWebP"));

        Timer.start("getParamsStartHttpBase64");
        // Written after the extras are copied in, so an extra field named "file" is overwritten by
        // the image.
        pParams.put("file", AltelixBase64.encode(imageJPEG));
        Debug.LogWarning("WebPToBase64: " + Timer.stop("getParamsStartHttpBase64"));

        Debug.LogWarning("HttpImagePost::getParams::Finished Generating Params.");

        // recycle this object
        this.recycle();

        // Image and extra params are now cleared, so any later call to getParams, such as a
        // retry's, returns the form built here.
        this.body = pParams;
        return pParams;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> pHeaders = super.getHeaders();

        // Same empty-map handling as getParams; no headers are added.
        if ((pHeaders == null) || pHeaders.equals(Collections.emptyMap())) {
            pHeaders = new HashMap<>();
        }

        return pHeaders;
    }

    @Override
    public void recycle() {
        this.image = null;
        // Clearing _params leaves the built body intact, because putAll copied the entries.
        this._params.clear();
    }

    @Override
    public void addParam(final String key, final String value) {
        // Fields added after getParams has run never reach the request, since the cached body is
        // returned.
        this._params.put(key, value);
    }

    @Override
    public void addParam(final Map<String, String> params) {
        if (params == null)
            return;

        this._params.putAll(params);
    }
}
