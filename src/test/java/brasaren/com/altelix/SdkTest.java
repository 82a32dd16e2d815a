/*
 * Drives the SDK only through calls an embedding app would make: engine events, show and hide,
 * pause and resume against Session's static world, and standalone helpers for logging, HTTP posts,
 * JSON loading, image stitching and saving, screenshots and timers. Helpers that answer on a
 * callback write into a one-element array, which the test polls with phone.waitFor before
 * asserting.
 */
package brasaren.com.altelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.altelix.android.altelix.debug.Debug;
import com.altelix.android.altelix.events.AltelixWebEvent;
import com.altelix.android.altelix.json.jsonstate.JSON;
import com.altelix.android.altelix.json.jsonstate.interfaces.JSONValue;
import com.altelix.android.cvengine.managers.util.ImageSaver;
import com.altelix.android.cvengine.managers.util.ImageStitcher;
import com.altelix.android.http.post.HttpPost;
import com.altelix.android.util.ScreenshotManager;
import com.altelix.android.util.Timer;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The SDK as other code calls it. */
@RunWith(RobolectricTestRunner.class)
public class SdkTest {
    /**
     * JUnit makes a new instance for each test, so this starts null, and it stays null if building
     * the Phone throws; close checks for that.
     */
    private Phone phone;

    @After
    public void close() {
        if (phone != null) phone.close();
    }

    @Test
    public void theEngineIsShownHiddenPausedAndTellsOfEvents() {
        phone = Phone.engine(Phone.settings("altelix-plain"));
        List<String> opened = new ArrayList<>();
        // The list is checked right after post, without waiting, so the handler must have run by
        // the time post returns.
        phone.engine.registerForEventCallback(AltelixWebEvent.WebEvent.onSendAnalytics,
                (event, value) -> opened.add(value.getNode("data").getNode("name").getString()));
        phone.post("{\"eventName\":\"onSendAnalytics\",\"data\":{\"name\":\"opened\"}}");
        assertEquals(List.of("opened"), opened);

        phone.engine.hide();
        assertNull(phone.view(R.id.content_view));
        phone.engine.show();
        assertNotNull(phone.view(R.id.content_view));

        phone.ready();
        // A 1 by 1 triangle one metre below and two metres in front of the camera; its identity
        // rotation makes Plane count it as horizontal. Session's world is static, so this plane
        // stays for later tests that don't call Session.resetWorld.
        Session.placePlane(new Pose(new float[] {0, -1, -2}, new float[] {0, 0, 0, 1}), 1f, 1f, new float[] {0, 0, 1, 0, 1, 1});
        phone.engine.pause();
        // Two frames while paused must send no onPlaneUpdate script, and one frame after resume
        // must send exactly one.
        phone.frames(2);
        assertEquals(0, Phone.scripts("onPlaneUpdate").size());
        phone.engine.resume();
        phone.frames(1);
        assertEquals(1, Phone.scripts("onPlaneUpdate").size());
        phone.engine.destroy();
        assertNull(phone.view(R.id.camera_view));
    }

    @Test
    public void utilitiesWorkForOtherCode() {
        phone = Phone.engine(Phone.settings("altelix-plain"));
        List<String> errors = new ArrayList<>();
        Debug.addListener(new Debug.DebugListener() {
            public void onDebug(String message) {}
            public void onDebugWarning(String message) {}
            public void onDebugError(String message) { errors.add(message); }
        });
        Debug.LogError("from other code");
        assertEquals(List.of("from other code"), errors);

        Bitmap poster = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        poster.eraseColor(Color.rgb(0x1e, 0x50, 0xc8));
        // Anonymous classes and lambdas capture only effectively final locals, so each result goes
        // into the slot of a final one-element array.
        String[] found = {null};
        HttpPost.sendImageAsync("https://localhost:8443/api/v2/triggertext/find", poster, new HttpPost.OnPostListener() {
            public void onFinished(String data) { found[0] = data; }
            // An error also fills the slot, so the wait ends and the assertion shows "error".
            public void onError(String error) { found[0] = "error"; }
        });
        phone.waitFor(() -> found[0] != null);
        assertEquals("{\"id\":\"poster-blue\",\"type\":\"trigger\"}", found[0]);

        JSONValue[] app = {null};
        JSON.getFromURL("https://localhost:8443/api/v2/application/altelix-planes", node -> app[0] = node);
        phone.waitFor(() -> app[0] != null);
        // feature_flags holds JSON inside a string, so it is parsed a second time; the test
        // expects three entries.
        assertEquals(3, JSON.getNewReader().parse(app[0].getNode("data").getNode("attributes").getNode("feature_flags").getString()).length());

        Bitmap background = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        background.eraseColor(Color.RED);
        Bitmap foreground = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        Bitmap[] stitched = {null};
        // The foreground is never painted. The result must be 4 wide like the foreground, and its
        // corner pixel (3, 2) must show the background's red.
        ImageStitcher.stitch(background, foreground, new ImageStitcher.OnCompleteCallback() {
            public void onComplete(Bitmap bitmap) { stitched[0] = bitmap; }
            public void onError(String error) {}
        });
        phone.waitFor(() -> stitched[0] != null);
        assertEquals(4, stitched[0].getWidth());
        assertEquals(Color.RED, stitched[0].getPixel(3, 2));

        Uri[] saved = {null};
        ImageSaver.save(stitched[0], new ImageSaver.OnCompleteCallback() {
            public void onComplete(Uri uri) { saved[0] = uri; }
            public void onCompleteScanned(Uri uri) {}
            public void onError(String error) {}
        });
        phone.waitFor(() -> saved[0] != null);
        assertEquals("content", saved[0].getScheme());

        assertEquals(2, ScreenshotManager.crop(background, 1, 1, 2, 3).getWidth());
        // a capture whose page image can't be decoded fails, and the next one may start
        ScreenshotManager.capture(background, new StringBuilder("data:image/png;base64,bm90IGFuIGltYWdl"), false);
        phone.waitFor(() -> !ScreenshotManager.isTakingScreenshot());
        // Stopping a started label gives a non-negative elapsed value, and a label that was never
        // started gives 0.
        Timer.start("sdk");
        assertTrue(Timer.stop("sdk") >= 0);
        assertEquals(0, Timer.stop("never started"));
    }
}
