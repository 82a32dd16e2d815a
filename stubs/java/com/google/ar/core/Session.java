// Part of a plain stand-in for Google ARCore (the device's AR runtime), used because no registry serves it.
package com.google.ar.core;

import android.content.Context;

import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;

import java.util.ArrayList;
import java.util.List;

/**
 * A session on the stand-in device. The static device-play members set up the world its camera
 * sees; every session sees the same world.
 */
public final class Session {
    private static final long FRAME_NANOS = 33_333_333L;
    // frame times count from the device's boot, and a phone is often up for hours
    private static final long UPTIME_NANOS = 10 * 3600 * 1_000_000_000L;

    private static final List<WorldTrackable> WORLD = new ArrayList<>();
    private static Float lightIntensity;
    private static long stopCount;

    private Config config = new Config(this);
    private boolean resumed;
    private long timestamp = UPTIME_NANOS;
    private long seenStops;
    private int rotation;
    private int width;
    private int height;
    private boolean displayGeometryChanged = true;

    public Session(Context context) throws UnavailableArcoreNotInstalledException, UnavailableApkTooOldException,
            UnavailableSdkTooOldException, UnavailableDeviceNotCompatibleException {
        // Any availability other than installed throws UnavailableDeviceNotCompatibleException
        // here, whereas ARCore throws UnavailableArcoreNotInstalledException or
        // UnavailableApkTooOldException when ARCore is missing or outdated.
        if (ArCoreApk.deviceAvailability != ArCoreApk.Availability.SUPPORTED_INSTALLED) {
            throw new UnavailableDeviceNotCompatibleException();
        }

        synchronized (WORLD) {
            seenStops = stopCount;
        }
    }

    public synchronized void configure(Config config) {
        this.config = new Config(config);
    }

    public synchronized void pause() {
        resumed = false;
    }

    /**
     * Resume never fails here, whereas ARCore's resume throws CameraNotAvailableException when the
     * camera can't be opened.
     */
    public synchronized void resume() throws CameraNotAvailableException {
        resumed = true;
    }

    // the stand-in camera draws no picture into the app's texture
    public void setCameraTextureName(int textureName) {
    }

    public synchronized void setDisplayGeometry(int rotation, int width, int height) {
        if (rotation < 0 || rotation > 3) {
            throw new IllegalArgumentException("rotation must be a Surface.ROTATION_* value");
        }

        if (rotation != this.rotation || width != this.width || height != this.height) {
            this.rotation = rotation;
            this.width = width;
            this.height = height;
            displayGeometryChanged = true;
        }
    }

    public synchronized Frame update() throws CameraNotAvailableException {
        // For a paused session ARCore throws SessionPausedException, a subclass of
        // IllegalStateException, so a catch for that subclass misses this plain one.
        if (!resumed) {
            throw new IllegalStateException("session is not resumed");
        }

        // Returns at once even in BLOCKING mode, where ARCore waits for a new camera frame.
        timestamp += FRAME_NANOS;

        List<Trackable> updated = new ArrayList<>();
        LightEstimate light;

        synchronized (WORLD) {
            for (WorldTrackable trackable : WORLD) {
                boolean tracking = trackable.getTrackingState() == TrackingState.TRACKING;

                if ((tracking || trackable.stopNumber > seenStops) && trackable.isFoundWith(config)) {
                    updated.add(trackable);
                }
            }

            seenStops = stopCount;

            if (lightIntensity != null && config.lightEstimationMode != Config.LightEstimationMode.DISABLED) {
                light = new LightEstimate(LightEstimate.State.VALID, lightIntensity);
            } else {
                light = new LightEstimate(LightEstimate.State.NOT_VALID, 0f);
            }
        }

        Frame frame = new Frame(timestamp, new Camera(aspect()), light, displayGeometryChanged, rotation, updated);
        displayGeometryChanged = false;
        return frame;
    }

    private float aspect() {
        if (width <= 0 || height <= 0) {
            return 1f;
        }

        return (float) width / height;
    }

    // Device play: the world the stand-in camera sees.

    public static Plane placePlane(Pose centerPose, float extentX, float extentZ, float[] polygonXZ) {
        return place(new Plane(centerPose, extentX, extentZ, polygonXZ));
    }

    public static void reshape(Plane plane, float[] polygonXZ) {
        plane.setPolygon(polygonXZ);
    }

    public static void subsume(Plane plane, Plane by) {
        plane.setSubsumedBy(by);
        takeAway(plane);
    }

    public static AugmentedImage placeImage(String name, Pose centerPose, float extentX, float extentZ) {
        return place(new AugmentedImage(name, centerPose, extentX, extentZ));
    }

    public static void takeAway(Trackable trackable) {
        synchronized (WORLD) {
            if (trackable.getTrackingState() != TrackingState.STOPPED) {
                ((WorldTrackable) trackable).stop(++stopCount);
            }
        }
    }

    public static void setLightIntensity(float intensity) {
        synchronized (WORLD) {
            lightIntensity = intensity;
        }
    }

    public static void resetWorld() {
        synchronized (WORLD) {
            WORLD.clear();
            lightIntensity = null;
        }
    }

    private static <T extends WorldTrackable> T place(T trackable) {
        synchronized (WORLD) {
            WORLD.add(trackable);
        }

        return trackable;
    }
}
