/*
 * Holds one Volley request queue for the app, built by setup() from AltelixMain's application
 * context. getInstance() returns null until setup() has run, and callers are expected to check for
 * that.
 */
package com.altelix.android.http;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.altelix.android.AltelixMain;

public final class HttpQueue {

    private final RequestQueue mainQueue = Volley.newRequestQueue(AltelixMain.getContext().getApplicationContext());

    private static HttpQueue instance = null;

    /**
     * Later calls return here, so only one queue is built; there is no synchronization, so two
     * threads calling at once could each build one.
     */
    public static final void setup() {
        if (HttpQueue.instance != null) {
            return;
        }

        HttpQueue.instance = new HttpQueue();
    }

    public static final HttpQueue getInstance() {
        return HttpQueue.instance;
    }

    private HttpQueue() {
        this.mainQueue.start();
    }

    public final void queue(StringRequest request) {
        this.mainQueue.add(request);
    }
}
