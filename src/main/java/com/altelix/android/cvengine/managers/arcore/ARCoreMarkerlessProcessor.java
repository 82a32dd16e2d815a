/*
 * Drives an ARCore session as a markerless tracker. The static isSupported checks whether ARCore
 * is available and may request its installation. init makes sure ARCore is installed, creates the
 * Session, and passes it to the trigger list's loadForARCore. The callback given to that call
 * configures the session and creates the plane, light and image helpers. Each update call advances
 * the session by one frame and feeds it to the projection step and to whichever helpers exist. The
 * lifecycle, viewport and texture methods keep the session and the display-orientation helper in
 * step with the host surface, and the shared callback receives every event.
 */
package com.altelix.android.cvengine.managers.arcore;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.Size;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Camera;
import com.google.ar.core.Config;
import com.google.ar.core.Frame;
import com.google.ar.core.Plane;
import com.google.ar.core.Session;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;
import com.altelix.android.AltelixMain;
import com.altelix.android.cvengine.managers.core.CVManager;
import com.altelix.android.cvengine.managers.interfaces.CVMarkerlessTracker;
import com.altelix.android.cvengine.managers.interfaces.TrackerEngineEvent;
import com.altelix.android.cvengine.managers.triggers.AltelixTriggerList;
import com.altelix.android.cvengine.managers.util.FeatureFlags;
import com.altelix.android.altelix.debug.Debug;
import com.altelix.android.ui.ErrorUI;
import com.altelix.android.ui.MarkerLoadingUI;

import org.joml.Matrix4f;

public final class ARCoreMarkerlessProcessor implements CVMarkerlessTracker<Frame> {
    /**
     * Null until init creates it, and set back to null on every init failure path; update, the
     * pause and resume handlers and setGLTextureID check it first.
     */
    private Session session;
    /**
     * The helpers are created only inside the loadForARCore callback of init and nulled by
     * destroy; update, onPause and onResume skip any helper that is null.
     */
    private ARCorePlaneProcessor planeProcessor;
    private ARCoreLightProcessor lightProcessor;
    private ARCoreImageProcessor imageProcessor;

    /**
     * start, stop and startPlacement use this without a null check, so they need a successful init
     * first.
     */
    private TrackerEngineEvent callback;

    private final Matrix4f projectionMatrix = new Matrix4f();
    private final Matrix4f uiOrientation = new Matrix4f();
    /**
     * Scratch array that Camera.getProjectionMatrix fills; it is copied into projectionMatrix
     * before that matrix is sent to the callback.
     */
    private final float[] projmtx = new float[16];

    /**
     * Name of the marker last reported as found; start, stop and startPlacement report it as lost
     * when it is non-null, and only stop resets it to null.
     */
    private String currentMarker = null;

    /**
     * Starts true so the first frame computes a projection matrix; setViewport and start set it
     * again, and updateProjectionMatrix clears it only after a successful read.
     */
    private boolean viewportChanged = true;

    /**
     * Starts undefined, so the first updateUIOrientationMatrix call with a portrait or landscape
     * configuration always writes uiOrientation.
     */
    private int lastOrientation = Configuration.ORIENTATION_UNDEFINED;

    /**
     * Holds surface size and display state; update lets it push pending changes into the session,
     * and its size and viewport feed the image helper and the callback.
     */
    private final ARCoreDisplayOrientation _display = new ARCoreDisplayOrientation();

    public ARCoreMarkerlessProcessor() {

    }

    /**
     * Maps ArCoreApk availability to a support status. Installed gives SUPPORTED. Not installed or
     * too old requests an install and gives INSTALLING, or UNSUPPORTED when the device is
     * incompatible or the user declines. Error, timeout and not-capable give UNSUPPORTED. Any
     * other value, such as a check still in progress, gives CHECKING.
     */
    public static CVManager.SupportStatus isSupported() {
        Activity a = AltelixMain.getActivity();

        ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(a);

        Debug.LogError("ARCore -> isSupported -> " + availability.toString());

        if (availability == ArCoreApk.Availability.SUPPORTED_INSTALLED) {
            return CVManager.SupportStatus.SUPPORTED;
        }

        if (availability == ArCoreApk.Availability.SUPPORTED_NOT_INSTALLED || availability == ArCoreApk.Availability.SUPPORTED_APK_TOO_OLD) {
            try {
                // Passing true lets ARCore prompt the user; the method reports INSTALLING at once
                // instead of waiting for the install to finish.
                ArCoreApk.getInstance().requestInstall(a, true);
            } catch (UnavailableDeviceNotCompatibleException | UnavailableUserDeclinedInstallationException ignored) {
                return CVManager.SupportStatus.UNSUPPORTED;
            }

            return CVManager.SupportStatus.INSTALLING;
        }

        if (availability == ArCoreApk.Availability.UNKNOWN_ERROR || availability == ArCoreApk.Availability.UNKNOWN_TIMED_OUT || availability == ArCoreApk.Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE) {
            return CVManager.SupportStatus.UNSUPPORTED;
        }

        return CVManager.SupportStatus.CHECKING;
    }

    /**
     * Full marker tracking needs both trigger support and the triggerimage feature flag; without
     * it, init falls back to plane finding.
     */
    private boolean isFullMarkerTrackingSupported() {
        return (AltelixTriggerList.getInstance().isSupported() && FeatureFlags.getInstance().contains("triggerimage"));
    }

    @Override
    public CVMarkerlessTracker init(final TrackerEngineEvent callback, String url) {
        Activity a = AltelixMain.getActivity();

        MarkerLoadingUI.getInstance().show();

        // Pauses any existing session and drops the old helpers so a repeated init starts clean;
        // the session object itself is kept and reused below.
        destroy();

        this.callback = callback;

        Debug.Log("ASRCore -> Init ARCoreMarkerlessProcessor");

        try {
            // Any status other than INSTALLED, such as INSTALL_REQUESTED after an install prompt,
            // aborts init with null so it can be retried later.
            if (ArCoreApk.getInstance().requestInstall(a, true) != ArCoreApk.InstallStatus.INSTALLED) {
                this.callback = null;
                this.session = null;
                return null;
            }
        } catch (UnavailableDeviceNotCompatibleException | UnavailableUserDeclinedInstallationException e) {
            this.callback = null;
            this.session = null;
            return null;
        }

        try {
            // A Session is created only when none exists, so a second init reuses the one that
            // destroy paused.
            if (this.session == null) {
                this.session = new Session(a);
            }
        } catch (UnavailableArcoreNotInstalledException ignored) {
            Debug.LogError("ARCoreMarkerlessProcessor - init - Please install ARCore");

            this.callback = null;
            this.session = null;

            return null;
        } catch (UnavailableDeviceNotCompatibleException ignored) {
            Debug.LogError("ARCoreMarkerlessProcessor - init - ARCore not supported");
            ErrorUI.getInstance().print("Uh Oh!", "Sorry your mobile device does not support this Augmented Reality experience. We are unable to launch the experience.");

            this.callback = null;
            this.session = null;

            return null;
        } catch (UnavailableApkTooOldException ignored) {
            Debug.LogError("ARCoreMarkerlessProcessor - init - Please update ARCore");
            ErrorUI.getInstance().print("Uh Oh!", "Your current version of ARCore is out of date. Please update ARCore.");

            this.callback = null;
            this.session = null;

            return null;
        } catch (UnavailableSdkTooOldException ignored) {
            Debug.LogError("ARCoreMarkerlessProcessor - init - Please update this app");
            this.callback = null;
            this.session = null;

            return null;
        } catch (Exception ignored) {
            Debug.LogError("ARCoreMarkerlessProcessor - init - ARCore is not supported");
            this.callback = null;
            this.session = null;
            return null;
        } catch (Throwable ignored) {
            Debug.LogError("ARCoreMarkerlessProcessor - init - ARCore is not supported -> fatal");
            this.callback = null;
            this.session = null;
            return null;
        }

        // The lambda gets the loaded augmented image database, or null if loading failed. It
        // builds and applies the whole session config and creates the helpers, so update feeds no
        // helper before it has run.
        AltelixTriggerList.getInstance().loadForARCore(this.session, database -> {
            // create the session config first
            Config config = new Config(session);
            // BLOCKING makes session.update wait for the next camera frame, so each update call
            // yields a fresh frame.
            config.setUpdateMode(Config.UpdateMode.BLOCKING);
            config.setFocusMode(Config.FocusMode.AUTO);

            if (database != null) {
                // the database is now available
                Debug.Log("ARCore - Loading Marker Database with images = " + database.getNumImages());

                config.setAugmentedImageDatabase(database);
            } else {
                Debug.LogWarning("ARCore - Failed loading Marker Database, possibly no marker tracking is supported.");
            }

            // Without full marker tracking, the two feature flags choose the plane orientations;
            // with neither flag set, horizontal planes are the default. The plane helper is
            // created only on this branch.
            if (!isFullMarkerTrackingSupported()) {
                // we have to use planes only
                boolean horizontal = FeatureFlags.getInstance().contains("horizontalplanes");
                boolean vertical = FeatureFlags.getInstance().contains("verticalplanes");

                if (horizontal && vertical) {
                    config.setPlaneFindingMode(Config.PlaneFindingMode.HORIZONTAL_AND_VERTICAL);
                } else if (horizontal) {
                    config.setPlaneFindingMode(Config.PlaneFindingMode.HORIZONTAL);
                } else if (vertical) {
                    config.setPlaneFindingMode(Config.PlaneFindingMode.VERTICAL);
                } else {
                    config.setPlaneFindingMode(Config.PlaneFindingMode.HORIZONTAL);
                }

                planeProcessor = new ARCorePlaneProcessor(callback);
            } else {
                // With full marker tracking, plane finding is off and no plane helper exists, so
                // update skips planes entirely.
                config.setPlaneFindingMode(Config.PlaneFindingMode.DISABLED);
            }

            config.setLightEstimationMode(Config.LightEstimationMode.AMBIENT_INTENSITY);
            // we process this all the time
            lightProcessor = new ARCoreLightProcessor(callback);

            // image tracking only when triggers are supported
            if (AltelixTriggerList.getInstance().isSupported()) {
                imageProcessor = new ARCoreImageProcessor(callback);
                // setViewport may have run before this helper existed, so it receives the current
                // display size here; later sizes arrive through setViewport.
                imageProcessor.updateViewport(_display.getWidth(), _display.getHeight());
            }

            // set the session now
            session.configure(config);

            // update the status to show all done
            MarkerLoadingUI.getInstance().fadeOut();
            Debug.LogWarning("ARCore - Marker Mode is " + ((AltelixTriggerList.getInstance().isSupported()) ? "Enabled" : "Disabled"));
        });

        return this;
    }

    /**
     * Reports a held marker as lost and forces a projection refresh on the next frame. It then
     * refreshes the UI orientation matrix and announces plane mode when the plane helper exists.
     * Finally, it reports currentMarker as found.
     */
    @Override
    public void start() {
        if (currentMarker != null) {
            callback.onMarkerLost(currentMarker);
        }

        viewportChanged = true;

        updateUIOrientationMatrix();

        if (planeProcessor != null) {
            callback.onPlaneStarted();
        }

        callback.onMarkerFound(this.currentMarker);
    }

    /**
     * Reports the current marker lost once and clears it, so a second stop call reports nothing.
     */
    @Override
    public void stop() {
        if (this.currentMarker != null) {
            callback.onMarkerLost(this.currentMarker);
        }

        this.currentMarker = null;
    }

    /**
     * Pauses the session rather than closing it, so init can reuse it. Each helper is destroyed
     * and nulled, and for planes this lets the UI-thread loop end.
     */
    @Override
    public void destroy() {
        if (this.session != null) {
            this.session.pause();
        }

        if (planeProcessor != null) {
            planeProcessor.destroy();
        }

        planeProcessor = null;

        if (lightProcessor != null) {
            lightProcessor.destroy();
        }

        lightProcessor = null;

        if (imageProcessor != null) {
            imageProcessor.destroy();
        }

        imageProcessor = null;
    }

    /**
     * Returns null before a successful init and after a failed one.
     */
    public final Session getSession() {
        return this.session;
    }

    @Override
    public void setViewport(Size size) {
        setViewport(size.getWidth(), size.getHeight());
    }

    /**
     * Forwards the new surface size to the display and image helpers and marks the projection
     * matrix for recomputation on the next update.
     */
    @Override
    public void setViewport(float width, float height) {
        _display.onSurfaceChanged(width, height);

        if (imageProcessor != null) {
            imageProcessor.updateViewport(width, height);
        }

        this.viewportChanged = true;
    }

    /**
     * Does nothing without a session; otherwise it also empties the plane and image helpers, and
     * for planes this sends onPlaneClear.
     */
    @Override
    public void onPause() {
        if (this.session != null) {
            this.session.pause();

            if (planeProcessor != null) {
                planeProcessor.clear();
            }

            if (imageProcessor != null) {
                imageProcessor.clear();
            }

            _display.onPause();
        }
    }

    /**
     * Resumes the session, restarts plane and trigger reporting from an empty state, and reapplies
     * display state. If the camera is unavailable, the later steps are skipped and only an error
     * dialog is shown.
     */
    @Override
    public void onResume() {
        if (this.session != null) {
            // restart the ar session
            try {
                this.session.resume();

                if (planeProcessor != null) {
                    planeProcessor.clear();

                    callback.onPlaneStarted();
                }

                if (imageProcessor != null) {
                    imageProcessor.clear();

                    callback.onTriggerStarted();
                }

                _display.onResume();
                _display.updateSession(session);
            } catch (CameraNotAvailableException ignored) {
                // the camera is not available because maybe it has been taken up by another app?
                ErrorUI.getInstance().print("Uh Oh!", "ARCore failed to start the camera. Is the camera open in another application?.");
            }
        }
    }

    /**
     * ARCore draws the camera image into the GL texture with this name; without a session the call
     * is only logged.
     */
    @Override
    public void setGLTextureID(int id) {
        if (session != null) {
            Debug.Log("ARCore -> Setting Shader Texture ID = " + id);
            session.setCameraTextureName(id);

            _display.updateSession(session);
        } else {
            Debug.LogError("ARCore -> Unable to set Texture ID = " + id);
        }
    }

    /**
     * Runs once per rendered frame: applies pending display changes, advances the session, then
     * passes the frame to the projection step and to each existing helper. It returns null when
     * there is no session, the update throws, or no frame comes back, so callers must skip that
     * frame.
     */
    @Override
    public Frame update() {
        if (this.session == null) {
            return null;
        }

        _display.updateSessionIfNeeded(session);

        Frame frame;

        try {
            // Any Throwable from the session update is swallowed and turned into null, so the
            // render loop keeps running.
            frame = this.session.update();
        } catch (Throwable ignored) {
            // fail silently
            return null;
        }

        // check for null
        if (frame == null) {
            return null;
        }

        updateProjectionMatrix(frame.getCamera());

        // get all the planes we received from ARCore
        if (planeProcessor != null) {
            // Only trackables that changed in this frame are passed on, so the plane helper sees a
            // plane again only when ARCore updated it.
            planeProcessor.updatePlanes(frame.getUpdatedTrackables(Plane.class));
        }

        // check the light
        if (lightProcessor != null) {
            lightProcessor.updateLight(frame.getLightEstimate());
        }

        if (imageProcessor != null) {
            imageProcessor.updateImages(frame);
        }

        return frame;
    }

    /**
     * Like start, but it first empties the plane helper so placement begins with no known planes;
     * currentMarker is reported lost but not cleared.
     */
    @Override
    public void startPlacement() {
        if (currentMarker != null) {
            callback.onMarkerLost(currentMarker);
        }

        updateUIOrientationMatrix();

        if (planeProcessor != null) {
            planeProcessor.clear();
            callback.onPlaneStarted();
        }
    }

    /**
     * Delegates to the image helper and returns null when image tracking is not active.
     */
    @Override
    public final String snapMarker() {
        if (imageProcessor != null) {
            return imageProcessor.snapMarker();
        }

        return null;
    }

    /**
     * Recomputes the projection only while viewportChanged is set, using near plane 1 and far
     * plane 50000, then sends the viewport and the matrix to the callback.
     */
    private void updateProjectionMatrix(Camera camera) {
        // if the viewport changed, update the projection matrix
        if (viewportChanged) {
            try {
                camera.getProjectionMatrix(projmtx, 0, 1f, 50000f);
            } catch (Exception ignored) {
                // simply ignore it and we will try again next loop!
                Debug.LogError("ARCoreMarkerlessProcessor -> updateProjectionMatrix -> Attempt to update projection matrix failed. Will try again in next loop!");
                return;
            }

            projectionMatrix.set(projmtx);

            // Cleared only after a successful read, so a failed read above is retried on the next
            // frame.
            viewportChanged = false;

            callback.onUpdateViewport(_display.getViewport());
            callback.onUpdateProjectionMatrix(projectionMatrix);
        }
    }

    /**
     * Rebuilds uiOrientation only when the activity's orientation differs from the last call.
     * Portrait and landscape both load an identity matrix, and any other value only updates
     * lastOrientation.
     */
    private void updateUIOrientationMatrix() {
        final Activity a = AltelixMain.getActivity();

        Configuration config = a.getResources().getConfiguration();

        if (this.lastOrientation == config.orientation) {
            // nothing to do here
            return;
        }

        this.lastOrientation = config.orientation;

        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            uiOrientation.set(1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f);
        } else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            uiOrientation.set(1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f);
        }
    }
}
