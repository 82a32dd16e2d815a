/*
 * Checks the mesh ARPlane builds from a plane's polygon and which trigger image
 * ARCoreImageProcessor picks. Both run against Session's static world, whose camera sits at the
 * origin looking down -Z. Each case clears that world first, so planes and images placed by other
 * tests don't show up.
 */
package com.altelix.android.cvengine.managers.arcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.altelix.android.cvengine.managers.interfaces.TrackerEngineEvent;
import com.altelix.android.cvengine.managers.util.Tuple;
import com.google.ar.core.AugmentedImageDatabase;
import com.google.ar.core.Config;
import com.google.ar.core.Frame;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;

/** Plane geometry and the rules that pick the trigger image in view. */
@RunWith(RobolectricTestRunner.class)
public class ArcoreRulesTest {
    private static final float[] FACING = {0, 0, 0, 1};

    @Test
    public void planeGeometryIsATriangleFanOfWholeTriangles() {
        Session.resetWorld();
        // Five (x, z) corners, each expected as vertex (x, 0, z). Corner 2 at (1, 1) is floats 6
        // to 8, and the fan from corner 0 gives 5 - 2 = 3 triangles.
        Plane tracked = Session.placePlane(Pose.IDENTITY, 1, 1, new float[] {0, 0, 1, 0, 1, 1, 0, 1, -1, 1});
        ARPlane plane = new ARPlane(tracked);
        Tuple<float[], int[]> geometry = plane.getUpdatedGeometry();
        assertArrayEquals(new float[] {1, 0, 1}, java.util.Arrays.copyOfRange(geometry.getUpper(), 6, 9), 0);
        assertArrayEquals(new int[] {0, 1, 2, 0, 2, 3, 0, 3, 4}, geometry.getLower());
        // Asked again with no change, it gives null.
        assertNull(plane.getUpdatedGeometry());

        // the plane grows, keeping its number of corners
        Session.reshape(tracked, new float[] {0, 0, 2, 0, 2, 2, 0, 2, -1, 1});
        assertArrayEquals(new float[] {2, 0, 2}, java.util.Arrays.copyOfRange(plane.getUpdatedGeometry().getUpper(), 6, 9), 0);
        assertNull(plane.getUpdatedGeometry());

        // Two corners make no triangle, so there is no geometry.
        assertNull(new ARPlane(Session.placePlane(Pose.IDENTITY, 1, 1, new float[] {0, 0, 1, 0})).getGeometry());
    }

    @Test
    public void snapPicksTheNearestImageInFrontAndOnScreen() throws Exception {
        // An image behind the camera, at positive z, is never picked.
        assertNull(snap(new float[] {0, 0, 1}));
        // The camera's projection scales x/depth by focal/aspect = (1/tan 30°)/(320/470), about
        // 1.732/0.681 = 2.54. So x = 0.5 at depth 1 lands at 1.27, off the [-1, 1] screen, while
        // at depth 3 it lands at 0.42.
        assertNull(snap(new float[] {0.5f, 0, -1}));
        // the same offset further away lies nearer the middle of the screen
        assertEquals("a", snap(new float[] {0.5f, 0, -3}));
        // The nearer image wins whichever name it has.
        assertEquals("b", snap(new float[] {0, 0, -3}, new float[] {0, 0, -1}));
        assertEquals("a", snap(new float[] {0, 0, -1}, new float[] {0, 0, -3}));
    }

    /** Places images named a and b before the stand-in camera and snaps. */
    private static String snap(float[]... positions) throws Exception {
        Session.resetWorld();
        Session session = new Session(RuntimeEnvironment.getApplication());
        AugmentedImageDatabase database = new AugmentedImageDatabase(session);
        Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        database.addImage("a", image);
        database.addImage("b", image);
        Config config = new Config(session);
        config.setAugmentedImageDatabase(database);
        session.configure(config);
        // Without resume, Session.update throws.
        session.resume();
        for (int i = 0; i < positions.length; i++) {
            Session.placeImage(i == 0 ? "a" : "b", new Pose(positions[i], FACING), 0.2f, 0.2f);
        }

        // A listener proxy whose every call does nothing and returns null.
        ARCoreImageProcessor processor = new ARCoreImageProcessor((TrackerEngineEvent) Proxy.newProxyInstance(
                ArcoreRulesTest.class.getClassLoader(), new Class<?>[] {TrackerEngineEvent.class}, (proxy, method, args) -> null));
        // Gives the frame's camera the aspect 320/470, matching the viewport passed next.
        session.setDisplayGeometry(0, 320, 470);
        processor.updateViewport(320f, 470f);
        Frame frame = session.update();
        processor.updateImages(frame);
        String snapped = processor.snapMarker();
        processor.destroy();
        return snapped;
    }
}
