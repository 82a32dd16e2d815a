/*
 * A WebView that calls the shared CVDirectBridge's onLocalSubmit after each foreground draw, so
 * while the bridge is locked every frame waits up to 60 ms for the client's matching submit.
 */
package com.altelix.android.cvengine.managers.webview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.altelix.android.cvengine.managers.webview.bridge.CVDirectBridge;

public final class DrawView extends WebView {

    public DrawView(Context context) {
        super(context);
    }

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDrawForeground(Canvas canvas) {
        super.onDrawForeground(canvas);
        // Runs after super, so this frame's foreground is already drawn before the wait.
        CVDirectBridge.getInstance().onLocalSubmit();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
