package brasaren.com.altelix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.altelix.android.altelix.webview.bridge.InjectedNativeJavaBridge;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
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
        public static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());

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

    public ActivityController<AltelixARCoreMain> controller;
    public AltelixARCoreMain activity;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Grants what a user allows, creates and resumes the activity and waits for the page to load. */
    public static Phone launch(String... granted) {
        shadowOf(app()).grantPermissions(granted);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Phone phone = new Phone();
        phone.controller = Robolectric.buildActivity(AltelixARCoreMain.class).setup();
        phone.activity = phone.controller.get();
        return phone;
    }

    public static Phone launch() {
        Phone phone = launch(PERMISSIONS);
        phone.waitFor(() -> phone.pageUrl() != null);
        return phone;
    }

    public <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    public String pageUrl() {
        return shadowOf((WebView) view(R.id.content_view)).getLastLoadedUrl();
    }

    /** The page posts a message through altelixAndroid; returns the decoded reply (null for none). */
    public String post(String json) {
        InjectedNativeJavaBridge bridge = (InjectedNativeJavaBridge) shadowOf((WebView) view(R.id.content_view)).getJavascriptInterface("altelixAndroid");
        String reply = bridge.postMessage(Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        return reply == null ? null : decode(reply);
    }

    public static String decode(String base64) {
        return new String(Base64.decode(base64, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    /** The scripts the app ran in the page, with the Base64 events handed to brasaRenEventHandler decoded. */
    public static List<String> scripts() {
        List<String> out = new ArrayList<>();
        synchronized (PageShadow.scripts) {
            for (String s : PageShadow.scripts) {
                String prefix = "window.brasaRenEventHandler('";
                out.add(s.startsWith(prefix) ? "brasaRenEventHandler " + decode(s.substring(prefix.length(), s.length() - 2)) : s);
            }
        }
        return out;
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

    private boolean created;
}
