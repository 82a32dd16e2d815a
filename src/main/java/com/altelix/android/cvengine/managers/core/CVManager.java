/*
 * Connects ARCore tracking, the camera renderer and a set of registered listeners. The renderer
 * calls back into CVManager on its GL thread: onCreated builds the camera background texture and
 * hands its id to the processor, onViewport passes the surface size, and onRender advances the
 * processor each frame, packs the camera pose into the CVDirectBridge pose buffer, waits on the
 * bridge, draws the background and ticks the ticker. The processor reports tracking events back
 * through the TrackerEngineEvent methods, which fan each event out to every listener in the
 * callbacks list. init must succeed before pause and resume do anything, and isRunning is the
 * shared switch that onRender reads.
 */
package com.altelix.android.cvengine.managers.core;

import android.app.Activity;
import android.util.Size;
import android.view.View;

import com.google.ar.core.Frame;
import com.google.ar.core.Pose;
import com.altelix.android.AltelixMain;
import com.altelix.android.cvengine.CompressorUtil;
import com.altelix.android.cvengine.managers.arcore.ARCoreMarkerlessProcessor;
import com.altelix.android.cvengine.managers.interfaces.CVTicker;
import com.altelix.android.cvengine.managers.interfaces.TrackerEngineEvent;
import com.altelix.android.cvengine.managers.renderer.CVScreenBuffer;
import com.altelix.android.cvengine.managers.renderer.CameraBackgroundRenderer;
import com.altelix.android.cvengine.managers.renderer.CameraRenderer;
import com.altelix.android.cvengine.managers.renderer.interfaces.CameraRendererCallback;
import com.altelix.android.cvengine.managers.util.ThreadManager;
import com.altelix.android.cvengine.managers.webview.bridge.CVDirectBridge;
import com.altelix.android.altelix.debug.Debug;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;

/**
 * Acts as the event sink for the processor, since init passes this to processor.init, and as the
 * render callback for the CameraRenderer, which receives this in the constructor.
 */
public final class CVManager implements TrackerEngineEvent, CameraRendererCallback {
    /**
     * Returned by isARCoreSupported, whose value comes straight from
     * ARCoreMarkerlessProcessor.isSupported.
     */
    public enum SupportStatus {
        SUPPORTED,
        UNSUPPORTED,
        INSTALLING,
        CHECKING
    }

    private final CameraRenderer cameraRenderer;
    private final CVTicker ticker;
    private final ARCoreMarkerlessProcessor processor;
    /**
     * Scratch arrays reused every frame by onRender: three translation components here and four
     * quaternion components in _poseOrientation, so no new arrays are allocated per frame.
     */
    private final float[] _posePosition = new float[3];
    private final float[] _poseOrientation = new float[4];
    // volatile: set on the UI thread and read by onRender on the render thread
    private volatile boolean isRunning = false;
    /**
     * Set only by init and never cleared, so once init has run, pause and resume are honoured for
     * the life of this object.
     */
    private boolean isInit = false;
    /**
     * The first frame's timestamp. Frame times are sent relative to it, so that they stay small
     * enough for a float to keep millisecond resolution after hours of device uptime.
     */
    private long firstTimestamp = -1;
    /**
     * Gates for plane and trigger events: the Started callbacks open them and the Clear callbacks
     * close them, and Added, Updated, GeometryUpdated and Removed events arriving while a gate is
     * closed are dropped before dispatch.
     */
    private boolean sendPlaneUpdates = false;
    private boolean sendTriggerUpdates = false;
    /**
     * Guarded by locking the list itself; every dispatch iterates while holding that lock, so an
     * add or remove from another thread waits until the current dispatch finishes.
     */
    private final List<TrackerEngineEvent> callbacks = new ArrayList<>();
    /**
     * Read when each event is dispatched and passed to ThreadManager.runCurrent, so a change takes
     * effect from the next event onward.
     */
    private volatile boolean callbacksOnMainThread = false;

    /**
     * ticker may be null; onRender checks for it before ticking.
     */
    public CVManager(View view, CVTicker ticker) {
        this.ticker = ticker;
        this.cameraRenderer = new CameraRenderer(view, this);
        this.processor = new ARCoreMarkerlessProcessor();
    }

    /**
     * Static, so support can be checked before a CVManager is built.
     */
    public static final SupportStatus isARCoreSupported() {
        Debug.LogError("CVManager -> Checking ARCore Support.");
        return ARCoreMarkerlessProcessor.isSupported();
    }

    public final void init() {
        init(null);
    }

    /**
     * cloudResourceAppKey may be null, as the no-argument overload shows. The call is refused
     * while running but accepted while paused, in which case the processor is initialised again.
     */
    public final void init(String cloudResourceAppKey) {
        Debug.Log("CVManager - init");

        if (isRunning) {
            Debug.Log("CVManager - Attempt to init while app is running, Init ignored.");
            return;
        }

        processor.init(this, cloudResourceAppKey);
        this.isInit = true;
    }

    // by default we don't send any callbacks on main thread
    public final void setCallbacksOnMainThread(boolean on_main_thread) {
        this.callbacksOnMainThread = on_main_thread;
    }

    public final View getRenderView() {
        return cameraRenderer.getRenderView();
    }

    /**
     * Null and duplicates, compared with equals through contains, are ignored, so adding the same
     * listener twice still gives a single notification per event.
     */
    public final void addCallback(TrackerEngineEvent callback) {
        if (callback == null) {
            // callback cannot be added - skip it
            return;
        }

        synchronized (callbacks) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }
    }

    /**
     * Removing a null or unregistered listener does nothing.
     */
    public final void removeCallback(TrackerEngineEvent callback) {
        if (callback == null) {
            // callback cannot be removed - skip it
            return;
        }

        synchronized (callbacks) {
            if (callbacks.contains(callback)) {
                callbacks.remove(callback);
            }
        }
    }

    /**
     * The isInit check happens on the calling thread; the rest is handed to
     * ThreadManager.runOnUiThread. The renderer is paused before the processor and isRunning is
     * cleared last, and the isRunning check makes repeated pause calls harmless.
     */
    public void pause() {
        if (!isInit) {
            Debug.LogError("CVManager - pause() - ignored because CV is not initiated, call init().");
            return;
        }

        ThreadManager.runOnUiThread(() -> {
            if (isRunning) {
                Debug.Log("CVManager - pause() - pausing CV and Rendering.");
                cameraRenderer.onPause();
                processor.onPause();
                isRunning = false;
            }
        });
    }

    /**
     * The processor resumes before the renderer, the reverse of pause, and isRunning is set only
     * after both, so onRender does not call processor.update on a processor that has not resumed.
     */
    public void resume() {
        if (!isInit) {
            Debug.LogError("CVManager - resume() - ignored because CV is not initiated, call init().");
            return;
        }

        ThreadManager.runOnUiThread(() -> {
            if (!isRunning) {
                Debug.Log("CVManager - resume() - resuming CV and Rendering.");
                processor.onResume();
                cameraRenderer.onResume();
                // The background texture is created in onCreated on the GL thread. Its id is
                // handed to the processor after the renderer has resumed, and again by onCreated
                // when that runs later.
                processor.setGLTextureID(bg.getTextureID());
                isRunning = true;
            }
        });
    }

    /**
     * Returns how many listeners were removed; 0 when the list was already empty.
     */
    public final int removeAllCallbacks() {
        int ret;
        synchronized (callbacks) {
            ret = callbacks.size();
            callbacks.clear();
        }
        return ret;
    }

    /**
     * Delegates to the processor and returns its result unchanged.
     */
    public final String snapMarker() {
        return this.processor.snapMarker();
    }

    // interface from ARCore
    @Override
    public void onMarkerFound(String markerId) {
        // Each tracking callback follows the same pattern: the work goes through
        // ThreadManager.runCurrent with the current callbacksOnMainThread flag, and inside it
        // every non-null listener is called in registration order while the callbacks lock is
        // held.
        ThreadManager.runCurrent(() -> {
            synchronized (callbacks) {
                for (final TrackerEngineEvent callback : callbacks) {
                    if (callback != null) callback.onMarkerFound(markerId);
                }
            }
        }, callbacksOnMainThread);
    }

    @Override
    public void onUpdateProjectionMatrix(final Matrix4f projection) {
        ThreadManager.runCurrent(() -> {
            synchronized (callbacks) {
                for (final TrackerEngineEvent callback : callbacks) {
                    if (callback != null) callback.onUpdateProjectionMatrix(projection);
                }
            }
        }, callbacksOnMainThread);
    }

    @Override
    public void onUpdateViewport(final Size viewport) {
        ThreadManager.runCurrent(() -> {
            synchronized (callbacks) {
                for (final TrackerEngineEvent callback : callbacks) {
                    if (callback != null) callback.onUpdateViewport(viewport);
                }
            }
        }, callbacksOnMainThread);
    }

    @Override
    public void onMarkerTracked(String markerId, Matrix4f model, Matrix4f view) {
        ThreadManager.runCurrent(() -> {
            synchronized (callbacks) {
                for (final TrackerEngineEvent callback : callbacks) {
                    if (callback != null) callback.onMarkerTracked(markerId, model, view);
                }
            }
        }, callbacksOnMainThread);
    }

    @Override
    public void onMarkerLost(String markerId) {
        ThreadManager.runCurrent(() -> {
            synchronized (callbacks) {
                for (final TrackerEngineEvent callback : callbacks) {
                    if (callback != null) callback.onMarkerLost(markerId);
                }
            }
        }, callbacksOnMainThread);
    }

    @Override
    public void onPlaneStarted() {
        // The gate opens before the dispatch is scheduled, so plane events that follow are
        // delivered even if listeners have not yet seen onPlaneStarted.
        sendPlaneUpdates = true;

        ThreadManager.runCurrent(() -> {
            synchronized (callbacks) {
                for (final TrackerEngineEvent callback : callbacks) {
                    if (callback != null) callback.onPlaneStarted();
                }
            }
        }, callbacksOnMainThread);
    }

    @Override
    public void onPlaneAdded(int planeId, float[] centre, float[] rotation, float extentX, float extentZ) {
        // Dropped before any dispatch while the plane gate is closed, for example after
        // onPlaneClear and before the next onPlaneStarted.
        if (!sendPlaneUpdates) return;

        ThreadManager.runCurrent(() -> {
            // The bridge lock is taken inside the dispatched task, before listeners run;
            // onPlaneClear releases it in the same way.
            CVDirectBridge.getInstance().lock();
            synchronized (callbacks) {
                for (final TrackerEngineEvent callback : callbacks) {
                    if (callback != null)
                        callback.onPlaneAdded(planeId, centre, rotation, extentX, extentZ);
                }
            }
        }, callbacksOnMainThread);
    }

    @Override
    public void onPlaneUpdated(int planeId, float[] centre, float[] rotation, float extentX, float extentZ) {
        if (!sendPlaneUpdates) return;

        ThreadManager.runCurrent(() -> {
            synchronized (callbacks) {
                for (final TrackerEngineEvent callback : callbacks) {
                    if (callback != null)
                        callback.onPlaneUpdated(planeId, centre, rotation, extentX, extentZ);
                }
            }
        }, callbacksOnMainThread);
    }

    @Override
    public void onPlaneGeometryUpdated(int planeId, float[] polygon, int[] triangles) {
        if (!sendPlaneUpdates) return;

        ThreadManager.runCurrent(() -> {
            synchronized (callbacks) {
                for (final TrackerEngineEvent callback : callbacks) {
                    if (callback != null)
                        callback.onPlaneGeometryUpdated(planeId, polygon, triangles);
                }
            }
        }, callbacksOnMainThread);
    }

    @Override
    public void onPlaneRemoved(int planeId) {
        if (!sendPlaneUpdates) return;

        ThreadManager.runCurrent(() -> {
            synchronized (callbacks) {
                for (final TrackerEngineEvent callback : callbacks) {
                    if (callback != null) callback.onPlaneRemoved(planeId);
                }
            }
        }, callbacksOnMainThread);
    }

    @Override
    public void onPlaneClear() {
        // The gate closes before the dispatch is scheduled, so plane events arriving after this
        // point are dropped.
        sendPlaneUpdates = false;

        ThreadManager.runCurrent(() -> {
            CVDirectBridge.getInstance().unlock();
            synchronized (callbacks) {
                for (final TrackerEngineEvent callback : callbacks) {
                    if (callback != null) callback.onPlaneClear();
                }
            }
        }, callbacksOnMainThread);
    }

    @Override
    public void onTriggerStarted() {
        // Trigger events mirror plane events: this opens the trigger gate, which onTriggerClear
        // closes.
        sendTriggerUpdates = true;

        ThreadManager.runCurrent(() -> {
            synchronized (callbacks) {
                for (final TrackerEngineEvent callback : callbacks) {
                    if (callback != null) callback.onTriggerStarted();
                }
            }
        }, callbacksOnMainThread);
    }

    @Override
    public void onTriggerAdded(String triggerId, float[] centre, float[] rotation, float extentX, float extentZ) {
        if (!sendTriggerUpdates) return;

        ThreadManager.runCurrent(() -> {
            // Paired with the unlock in onTriggerClear, as with the plane events.
            CVDirectBridge.getInstance().lock();
            synchronized (callbacks) {
                for (final TrackerEngineEvent callback : callbacks) {
                    if (callback != null)
                        callback.onTriggerAdded(triggerId, centre, rotation, extentX, extentZ);
                }
            }
        }, callbacksOnMainThread);
    }

    @Override
    public void onTriggerUpdated(String triggerId, float[] centre, float[] rotation, float extentX, float extentZ) {
        if (!sendTriggerUpdates) return;

        ThreadManager.runCurrent(() -> {
            synchronized (callbacks) {
                for (final TrackerEngineEvent callback : callbacks) {
                    if (callback != null)
                        callback.onTriggerUpdated(triggerId, centre, rotation, extentX, extentZ);
                }
            }
        }, callbacksOnMainThread);
    }

    @Override
    public void onTriggerRemoved(String triggerId) {
        if (!sendTriggerUpdates) return;

        ThreadManager.runCurrent(() -> {
            synchronized (callbacks) {
                for (final TrackerEngineEvent callback : callbacks) {
                    if (callback != null) callback.onTriggerRemoved(triggerId);
                }
            }
        }, callbacksOnMainThread);
    }

    @Override
    public void onTriggerClear() {
        // Closing the gate first means trigger updates reported after the clear are not forwarded.
        sendTriggerUpdates = false;

        ThreadManager.runCurrent(() -> {
            CVDirectBridge.getInstance().unlock();
            synchronized (callbacks) {
                for (final TrackerEngineEvent callback : callbacks) {
                    if (callback != null) callback.onTriggerClear();
                }
            }
        }, callbacksOnMainThread);
    }

    @Override
    public void onLightEstimate(float intensity) {
        // Light estimates are not gated and reach listeners whenever the processor reports them.
        ThreadManager.runCurrent(() -> {
            synchronized (callbacks) {
                for (final TrackerEngineEvent callback : callbacks) {
                    if (callback != null) callback.onLightEstimate(intensity);
                }
            }
        }, callbacksOnMainThread);
    }
    // end interface from ARCore

    public final void getScreenshot(CVScreenBuffer.CVScreenBufferCallback callback) {
        // Delegates to the renderer's capture buffer; the result arrives through callback.
        cameraRenderer.getCaptureBuffer().capture(callback);
    }

    // from CameraRendererCallback
    private final CameraBackgroundRenderer bg = new CameraBackgroundRenderer();

    /**
     * Called by the CameraRenderer when its GL context is created; bg is a field initialiser, so
     * it already exists when this runs. The texture must exist before its id can be given to the
     * processor.
     */
    @Override
    public void onCreated() {
        Debug.Log("ARCore -> Created rendering context");
        // The background renderer is created with the activity supplied by AltelixMain.
        Activity activity = AltelixMain.getActivity();

        // For background camera rendering
        bg.createOnGlThread(activity);
        processor.setGLTextureID(bg.getTextureID());
    }

    @Override
    public void onViewport(int width, int height) {
        Debug.Log("ARCore -> onViewport -> width = " + width + " height = " + height);
        // Passes the surface size on so the processor can match its output to the view.
        processor.setViewport(width, height);
    }

    @Override
    public void onRender() {
        // While paused this does nothing at all, so neither the processor nor the ticker advances.
        if (isRunning) {
            // process the ARCore and get the frame
            final Frame frame = processor.update();
            // A null frame skips the pose and background draw, but the ticker below still runs.
            // The frame timestamp is in nanoseconds since the first frame and is scaled to
            // milliseconds in double before narrowing to float; for example, 2,500,000,000 ns gives
            // 2500.0.
            if (frame != null) {
                // Latched from the first non-null frame only and never reset, so after a pause and
                // resume the times keep counting from that first frame.
                if (firstTimestamp < 0) {
                    firstTimestamp = frame.getTimestamp();
                }

                // estimate timestamp of frame
                final float timestamp = (float) ((frame.getTimestamp() - firstTimestamp) * 0.000001);

                // get and compress pose matrix
                final Pose pose = frame.getCamera().getDisplayOrientedPose();
                // Fills the reused scratch arrays in place at offset 0 rather than allocating.
                pose.getTranslation(_posePosition, 0);
                pose.getRotationQuaternion(_poseOrientation, 0);
                // Packs position, orientation and the relative time into the pose buffer held by
                // the CVDirectBridge singleton.
                CompressorUtil.compressVectorDt(_posePosition, _poseOrientation, timestamp, CVDirectBridge.getInstance().getPose());

                // wait on the bridge before drawing the next frame
                CVDirectBridge.getInstance().waitUpdate(CVDirectBridge.MAX_JS_WAIT_MS);
                // The update wait and the submit wait each have their own MAX_JS_WAIT_MS limit, so
                // one frame can block for up to twice that value before the background is drawn.
                CVDirectBridge.getInstance().waitSubmit(CVDirectBridge.MAX_JS_WAIT_MS);

                // Draw background.
                bg.draw(frame);
            }

            // Ticks on every running frame, including ones where processor.update returned null.
            if (ticker != null) ticker.onTick();
        }
    }
    // end from CameraRendererCallback
}
