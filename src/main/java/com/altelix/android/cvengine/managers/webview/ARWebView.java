/*
 * Wraps the layout's content WebView as the link between the native AR tracking engine and a web
 * page. Tracker callbacks become calls on window.__PJS_Native_IN, with matrix, pose and light
 * values compressed and base64 encoded, and are run on the UI thread through evaluateJavascript.
 * Pages reach native code through the two injected JavaScript interfaces, and update drains queued
 * JSON events from the AppJSONStack into the page. After the renderer-gone handler destroys the
 * view, each method that uses mainView finds it null and does nothing.
 */
package com.altelix.android.cvengine.managers.webview;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altelix.android.R;
import com.altelix.android.cvengine.CompressedData;
import com.altelix.android.cvengine.CompressorUtil;
import com.altelix.android.cvengine.managers.interfaces.TrackerEngineEvent;
import com.altelix.android.cvengine.managers.util.FeatureFlags;
import com.altelix.android.cvengine.managers.util.ThreadManager;
import com.altelix.android.cvengine.managers.webview.bridge.CVDirectBridge;
import com.altelix.android.cvengine.managers.webview.client.CVNativeClient;
import com.altelix.android.cvengine.managers.webview.util.SystemUIController;
import com.altelix.android.cvengine.managers.webview.view.DrawView;
import com.altelix.android.altelix.events.AltelixWebEventExecutor;
import com.altelix.android.altelix.webview.bridge.InjectedNativeJavaBridge;
import com.altelix.android.altelix.webview.client.AltelixChromeClient;
import com.altelix.android.altelix.webview.interfaces.AltelixWebView;
import com.altelix.android.altelix.webview.jsonstack.AppJSONStack;

import org.joml.Matrix4f;

public final class ARWebView implements AltelixWebView, TrackerEngineEvent {
    private final static String onPlaneStartStr = "window.__PJS_Native_IN.onPlaneStart()";
    private final static String onPlaneClearStr = "window.__PJS_Native_IN.onPlaneClear()";
    private final static String onTriggerStartStr = "window.__PJS_Native_IN.onTriggerStart()";
    private final static String onTriggerClearStr = "window.__PJS_Native_IN.onTriggerClear()";

    private DrawView mainView;
    private final AltelixWebEventExecutor mainExecutor;
    private final AppJSONStack jsonStack;

    /**
     * Reused encode buffers, one per kind of value. Each caller turns its buffer into a base64
     * string before posting, so the posted script holds that string even if the next update
     * rewrites the buffer.
     */
    private final CompressedData _proj = CompressedData.getForMatrix4();
    private final CompressedData _planeData = CompressedData.getForPose();
    private final CompressedData _triggerData = CompressedData.getForPose();
    private final CompressedData _lightData = CompressedData.getForFloat();

    /**
     * URL of the last page loaded through loadUrl. A repeat request for the same URL is ignored;
     * refresh is the way to reload it.
     */
    private String lastURL = null;

    private final SystemUIController uiController;

    @SuppressLint("SetJavaScriptEnabled")
    public ARWebView(@NonNull final View parent, final @Nullable Runnable onRendererGone) {
        uiController = new SystemUIController();
        uiController.start();

        // setup the engines and attach necessary objects
        mainExecutor = new AltelixWebEventExecutor();
        jsonStack = new AppJSONStack(this);

        // get the content webview
        mainView = parent.findViewById(R.id.content_view);

        // enable WebSettings
        WebSettings settings = mainView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        // With caching off, each load fetches fresh content, while DOM storage and databases stay
        // on for the page's own data.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAppCacheEnabled(true);

        // apply a transparent background colour
        mainView.setBackgroundColor(Color.TRANSPARENT);

        // apply the client pipelines
        mainView.setWebViewClient(new CVNativeClient(() -> {
            ((ViewGroup) parent).removeView(mainView);
            mainView.destroy();
            mainView = null;

            if (onRendererGone != null) {
                onRendererGone.run();
            }
        }));

        mainView.setWebChromeClient(new AltelixChromeClient());

        // debug this content if we are on local
        if (FeatureFlags.getInstance().contains("nativedebug") || FeatureFlags.getInstance().contains("local"))
        {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // create our main JS interface
        InjectedNativeJavaBridge interfaceBridge = new InjectedNativeJavaBridge(mainExecutor, jsonStack);
        interfaceBridge.directDisable();

        // The page reaches these objects as window.altelixAndroid and window.plattarjs.
        mainView.addJavascriptInterface(interfaceBridge, "altelixAndroid");
        mainView.addJavascriptInterface(CVDirectBridge.getInstance(), "plattarjs");
    }

    @Override
    public void clearCache() {
        // Does nothing once the view has been destroyed; otherwise it clears history, form data
        // and the cache, including disk files.
        if (mainView == null) {
            return;
        }

        mainView.clearHistory();
        mainView.clearFormData();
        mainView.clearCache(true);
    }

    @Override
    public void loadUrl(@NonNull final String url) {
        // All WebView work, including reading and writing lastURL, happens inside this UI-thread
        // runnable, so loadUrl may be called from any thread.
        ThreadManager.runOnUiThread(() -> {
            // debug this content if we are on local
            if (FeatureFlags.getInstance().contains("nativedebug") || FeatureFlags.getInstance().contains("local"))
            {
                WebView.setWebContentsDebuggingEnabled(true);
            }

            if (mainView == null) {
                return;
            }

            // Loads when nothing has been loaded yet, or when the URL differs from the last one,
            // compared exactly and with case.
            if (lastURL == null) {
                mainView.loadUrl(url);
                lastURL = url;
            } else if (lastURL.compareTo(url) != 0) {
                mainView.loadUrl(url);
                lastURL = url;
            }
        });
    }

    @Override
    public void callJs(@NonNull final String method ) {
        // Runs a global function with no arguments through a javascript: URL; for example, method
        // "reset" becomes javascript:reset().
        final String toLoad = "javascript:" + method + "()";
        ThreadManager.runOnUiThread(() -> {
            if (mainView == null) {
                return;
            }

            mainView.loadUrl(toLoad);
        });
    }

    @Override
    public void callJs(@NonNull final String method, @NonNull final String parameter) {
        // The parameter is wrapped in single quotes as a string literal, so callJs("f", "abc")
        // evaluates f('abc').
        final String toLoad = method + "('" + parameter + "')";
        ThreadManager.runOnUiThread(() -> {
            if (mainView == null) {
                return;
            }

            mainView.evaluateJavascript(toLoad, null);
        });
    }

    @Override
    public void update() {
        String jsonOut = jsonStack.update();

        // Only a non-null result from the stack is forwarded, as a quoted string argument to
        // window.brasaRenEventHandler.
        if (jsonOut != null) {
            this.callJs("window.brasaRenEventHandler", jsonOut);
        }
    }

    @Override
    @NonNull
    public AltelixWebEventExecutor getMainEventExecutor() {
        return mainExecutor;
    }

    @Override
    @NonNull
    public AppJSONStack getJsonStack() {
        return jsonStack;
    }

    @Override
    public void refresh() {
        // Unlike loadUrl, this reloads the current page even when the URL is unchanged, and it
        // runs on the calling thread.
        if (mainView != null)
        {
            mainView.reload();
        }
    }

    @Override
    public void onUpdateProjectionMatrix(@NonNull final Matrix4f projection) {
        // report the new Projection Matrix from the AR engine

        // compress this data and base64 encode
        CompressorUtil.compressMatrix(projection, _proj);

        // The compressed bytes travel as base64 text and the page decodes them with atob.
        final String toLoad = "window.__PJS_Native_IN.onProj(atob('" + _proj.toBase64() + "'))";

        ThreadManager.runOnUiThread(() -> {
            if (mainView == null) {
                return;
            }

            mainView.evaluateJavascript(toLoad, null);
        });
    }

    @Override
    public void onUpdateViewport(@NonNull final Size size) {
        // report the camera viewport rendering size

        final String toLoad = "window.__PJS_Native_IN.onViewportUpdate(" + size.getWidth() + "," + size.getHeight() + ")";

        ThreadManager.runOnUiThread(() -> {
            if (mainView == null) {
                return;
            }

            mainView.evaluateJavascript(toLoad, null);
        });
    }

    @Override
    public void onPlaneStarted() {
        ThreadManager.runOnUiThread(() -> {
            if (mainView == null) {
                return;
            }

            // onPlaneStartStr and the other fixed scripts are built once as constants because they
            // take no arguments.
            mainView.evaluateJavascript(onPlaneStartStr, null);
        });
    }

    @Override
    public void onPlaneAdded(int planeId, @NonNull final float[] pos, @NonNull final float[] rot, final float w, final float h) {
        // An added plane is sent exactly like an update, so the page sees the same onPlaneUpdate
        // call for both.
        onPlaneUpdated(planeId, pos, rot, w, h);
    }

    @Override
    public void onPlaneUpdated(int planeId, @NonNull final float[] pos, @NonNull final float[] rot, final float w, final float h) {
        CompressorUtil.compressVector(pos, rot, _planeData);

        final String base64data = _planeData.toBase64();
        // The plane id is inserted as a number, and width and height as Java float text. For
        // example, plane 3 of 0.5 by 1.2 gives onPlaneUpdate(3,atob('...'),0.5,1.2).
        final String toLoad = "window.__PJS_Native_IN.onPlaneUpdate(" + planeId + ",atob('" + base64data + "')," + w + "," + h + ")";

        ThreadManager.runOnUiThread(() -> {
            if (mainView == null) {
                return;
            }

            mainView.evaluateJavascript(toLoad, null);
        });
    }

    @Override
    public void onPlaneGeometryUpdated(int planeId, @NonNull final float[] vertices, @NonNull final int[] indices) {
        // Geometry lengths vary per call, so fresh buffers sized to each array are made instead of
        // reusing shared ones.
        CompressedData vertexData = CompressedData.getFor32Array(vertices.length );
        CompressedData indicesData = CompressedData.getFor32Array(indices.length );

        CompressorUtil.compressArray(vertices, vertexData );
        CompressorUtil.compressArray(indices, indicesData );

        final String toLoad = "window.__PJS_Native_IN.onPlaneGeometry(" + planeId + ",atob('" + vertexData.toBase64() + "'),atob('" + indicesData.toBase64() + "'))";

        ThreadManager.runOnUiThread(() -> {
            if (mainView == null) {
                return;
            }

            mainView.evaluateJavascript(toLoad, null);
        });
    }

    @Override
    public void onPlaneRemoved(int planeId) {
        final String toLoad = "window.__PJS_Native_IN.onPlaneRemove(" + planeId + ")";

        ThreadManager.runOnUiThread(() -> {
            if (mainView == null) {
                return;
            }

            mainView.evaluateJavascript(toLoad, null);
        });
    }

    @Override
    public void onPlaneClear() {
        ThreadManager.runOnUiThread(() -> {
            if (mainView == null) {
                return;
            }

            mainView.evaluateJavascript(onPlaneClearStr, null);
        });
    }

    @Override
    public void onTriggerStarted() {
        ThreadManager.runOnUiThread(() -> {
            if (mainView == null) {
                return;
            }

            mainView.evaluateJavascript(onTriggerStartStr, null);
        });
    }

    @Override
    public void onTriggerAdded(@NonNull final String triggerId, @NonNull final float[] pos, @NonNull final float[] rot, final float w, final float h) {
        onTriggerUpdated(triggerId, pos, rot, w, h);
    }

    @Override
    public void onTriggerUpdated(@NonNull final String triggerId, @NonNull final float[] pos, @NonNull final float[] rot, final float w, final float h) {
        CompressorUtil.compressVector(pos, rot, _triggerData);

        final String base64data = _triggerData.toBase64();
        // Unlike plane ids, trigger ids are strings and are quoted in the script.
        final String toLoad = "window.__PJS_Native_IN.onTriggerUpdate('" + triggerId + "',atob('" + base64data + "')," + w + "," + h + ")";

        ThreadManager.runOnUiThread(() -> {
            if (mainView == null) {
                return;
            }

            mainView.evaluateJavascript(toLoad, null);
        });
    }

    @Override
    public void onTriggerRemoved(@NonNull final String triggerId) {
        final String toLoad = "window.__PJS_Native_IN.onTriggerRemove('" + triggerId + "')";

        ThreadManager.runOnUiThread(() -> {
            if (mainView == null) {
                return;
            }

            mainView.evaluateJavascript(toLoad, null);
        });
    }

    @Override
    public void onTriggerClear() {
        ThreadManager.runOnUiThread(() -> {
            if (mainView == null) {
                return;
            }

            mainView.evaluateJavascript(onTriggerClearStr, null);
        });
    }

    @Override
    public void onMarkerFound(@NonNull final String markerId) {
        // NOP
    }

    @Override
    public void onMarkerTracked(@NonNull final String markerId, @NonNull final Matrix4f poseMatrix, @NonNull final Matrix4f transformationMatrix) {
        // NOP
    }

    @Override
    public void onMarkerLost(@NonNull final String markerId) {
        // NOP
    }

    @Override
    public void onLightEstimate(float value) {
        // A single float is compressed and base64 encoded like the poses, so the page decodes
        // every value the same way.
        CompressorUtil.compressFloat(value, _lightData);

        final String base64data = _lightData.toBase64();
        final String toLoad = "window.__PJS_Native_IN.onLightEstimate(atob('" + base64data + "'))";

        ThreadManager.runOnUiThread(() -> {
            if (mainView == null) {
                return;
            }

            mainView.evaluateJavascript(toLoad, null);
        });
    }

    public void sendFeatureFlags(@NonNull String base64FlagsData) {
        // Expects base64 text, such as the output of FeatureFlags.toJson, which the page decodes
        // with atob before it handles the flag list.
        final String toLoad = "window.__PJS_Native_IN.onFeatureFlagsUpdate(atob('" + base64FlagsData + "'))";

        ThreadManager.runOnUiThread(() -> {
            if (mainView == null) {
                return;
            }

            mainView.evaluateJavascript(toLoad, null);
        });
    }
}
