package brasaren.com.altelix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.altelix.android.AltelixMain;
import com.altelix.android.altelix.debug.Debug;
import com.altelix.android.altelix.interfaces.AltelixEngine;
import com.altelix.android.altelix.settings.AltelixSettings;
import com.altelix.android.altelix.webview.bridge.InjectedNativeJavaBridge;
import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Session;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import webapi.WebApiServer;

/** Plays the phone, its user and the template page around the app under Robolectric. */
public final class Phone {
    public static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** The page's WebView: records every script the app runs in it. */
    @Implements(WebView.class)
    public static class PageShadow extends ShadowWebView {
        static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** The system's media scanner: indexes a written file and answers with its URI. */
    @Implements(MediaScannerConnection.class)
    public static class MediaScanner {
        @Implementation
        protected static void scanFile(android.content.Context context, String[] paths, String[] types,
                                       MediaScannerConnection.OnScanCompletedListener listener) {
            for (String path : paths) {
                if (listener != null) listener.onScanCompleted(path, Uri.fromFile(new File(path)));
            }
        }
    }

    public static final WebApiServer api = WebApiServer.start();
    public static final List<String> log = Collections.synchronizedList(new ArrayList<>());

    static {
        Debug.addListener(new Debug.DebugListener() {
            public void onDebug(String message) { log.add(message); }
            public void onDebugWarning(String message) { log.add(message); }
            public void onDebugError(String message) { log.add(message); }
        });
    }

    public ActivityController<? extends Activity> controller;
    public Activity activity;
    public AltelixEngine engine;
    private final List<String> replies = new ArrayList<>();
    private boolean created;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A new phone: storage mounted, ARCore installed, nothing in front of the camera. */
    private static Phone phone(String... granted) {
        shadowOf(app()).grantPermissions(granted);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Session.resetWorld();
        PageShadow.scripts.clear();
        api.clear();
        log.clear();
        return new Phone();
    }

    /** The user starts the app, having allowed the given permissions. */
    public static Phone launch(String... granted) {
        Phone phone = phone(granted);
        phone.controller = Robolectric.buildActivity(AltelixARCoreMain.class).setup();
        phone.activity = phone.controller.get();
        return phone;
    }

    /** The user starts the app with every permission allowed; returns once the page has loaded. */
    public static Phone launch() {
        Phone phone = launch(PERMISSIONS);
        phone.waitFor(() -> phone.pageUrl() != null);
        return phone;
    }

    /** Other code hosts the engine on its own activity, with the given settings. */
    public static Phone engine(String settings) {
        Phone phone = phone(PERMISSIONS);
        phone.controller = Robolectric.buildActivity(Activity.class).setup();
        phone.activity = phone.controller.get();
        phone.engine = AltelixMain.init(phone.activity);
        phone.engine.setup(new AltelixSettings(settings));
        phone.engine.start();
        phone.waitFor(() -> phone.pageUrl() != null);
        return phone;
    }

    /** Settings for one of the web API's applications, in R.string.app_id's format. */
    public static String settings(String appId) {
        String command = base64("[{\"eventName\":\"loadApplication\",\"data\":{\"appID\":\"" + appId + "\",\"theme\":\"demo\"}}]");
        return base64("{\"baseUrl\":\"https://localhost:8443/templates/demo/index.html\",\"baseCommand\":\"" + command + "\"}");
    }

    public static String base64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decode(String base64) {
        return new String(Base64.decode(base64, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    public <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    public WebView page() {
        return view(R.id.content_view);
    }

    public String pageUrl() {
        return shadowOf(page()).getLastLoadedUrl();
    }

    /** The page posts a message through altelixAndroid; returns the decoded reply (null for none). */
    public String post(String json) {
        InjectedNativeJavaBridge bridge = (InjectedNativeJavaBridge) shadowOf(page()).getJavascriptInterface("altelixAndroid");
        String reply = bridge.postMessage(base64(json));
        idle(0);
        if (reply == null) return null;
        replies.add(reply);
        return decode(reply);
    }

    /** The user answers the app's last permission request. */
    public void answer(boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle(0);
    }

    /** The scripts the app ran in the page. */
    public static List<String> scripts() {
        synchronized (PageShadow.scripts) {
            return new ArrayList<>(PageShadow.scripts);
        }
    }

    /** Every event the page received, as call replies or through brasaRenEventHandler, in order. */
    public List<JSONObject> events() {
        List<String> batches = new ArrayList<>(replies);
        String prefix = "window.brasaRenEventHandler('";
        for (String script : scripts()) {
            if (script.startsWith(prefix)) batches.add(script.substring(prefix.length(), script.length() - 2));
        }
        List<JSONObject> events = new ArrayList<>();
        for (String batch : batches) {
            for (Object event : (JSONArray) JSONValue.parse(decode(batch))) events.add((JSONObject) event);
        }
        return events;
    }

    /** The data of the last event of that name the page received, or null. */
    public JSONObject event(String name) {
        JSONObject found = null;
        for (JSONObject event : events()) {
            if (name.equals(event.get("eventName"))) found = (JSONObject) event.get("data");
        }
        return found;
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds (background threads and the network run meanwhile). */
    public void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(20);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Plays GLSurfaceView's part: creates the surface once, sizes it and draws frames. */
    public void frames(int count) {
        GLSurfaceView surface = view(R.id.camera_view);
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(surface, "mRenderer");
        if (!created) {
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, surface.getWidth(), surface.getHeight());
            created = true;
        }
        for (int i = 0; i < count; i++) {
            renderer.onDrawFrame(null);
            idle(20);
        }
    }

    /** The page has loaded: it reports WebGL ready and starts the AR engine; the splash, if any, goes. */
    public void ready() {
        post("{\"eventName\":\"onWebGLReady\",\"data\":{}}");
        waitFor(() -> view(R.id.marker_loading_view).getVisibility() == View.GONE);
        post("{\"eventName\":\"onResumeAREngine\",\"data\":{}}");
        idle(1100);
    }

    /** Ends the visit: a splash still showing is let go, so its progress thread ends. */
    public void close() {
        if (view(R.id.content_view) != null && pageUrl() != null) {
            if (view(R.id.splashVideo) != null) post("{\"eventName\":\"onWebGLReady\",\"data\":{}}");
            waitFor(() -> view(R.id.marker_loading_view).getVisibility() == View.GONE);
        }
        idle(1100);
        controller.pause().stop().destroy();
        ArCoreApk.deviceAvailability = ArCoreApk.Availability.SUPPORTED_INSTALLED;
    }

    /** The scripts the app ran in the page that start with the given call. */
    public static List<String> scripts(String call) {
        List<String> found = new ArrayList<>();
        for (String script : scripts()) {
            if (script.startsWith("window.__PJS_Native_IN." + call + "(")) found.add(script);
        }
        return found;
    }

    /** The 32-bit little-endian floats of the first atob('...') in a script. */
    public static float[] floats(String script) {
        int start = script.indexOf("atob('") + 6;
        java.nio.ByteBuffer bytes = java.nio.ByteBuffer.wrap(Base64.decode(script.substring(start, script.indexOf('\'', start)), Base64.NO_WRAP))
                .order(java.nio.ByteOrder.LITTLE_ENDIAN);
        float[] values = new float[bytes.remaining() / 4];
        bytes.asFloatBuffer().get(values);
        return values;
    }
}
