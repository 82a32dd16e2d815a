package com.altelix.android.cvengine.managers.arcore;

import com.google.ar.core.LightEstimate;
import com.altelix.android.cvengine.managers.interfaces.TrackerEngineEvent;
import com.altelix.android.cvengine.managers.util.ThreadManager;

/**
 * This class helps engine and report the amount of light
 * the ARCore frame thinks is being used for correlation with
 * the amount of light AltelixCV thinks is being used
 *
 */
public final class ARCoreLightProcessor {
    private final static int HANDLER_TIMER_MS = 1000;
    /**
     * Written from the render loop and read by the runner on the UI thread, hence volatile. A
     * value of 1 means there is no valid estimate.
     */
    private volatile float lightEstimate = 1;
    private boolean isStarted = false;
    private volatile boolean isDestroyed = false;

    // our engine event
    private final TrackerEngineEvent event;

    private final Runnable _runner = new Runnable() {
        @Override
        public void run() {

            if (event != null) {
                // Reported once per second whether or not the value has changed.
                event.onLightEstimate(lightEstimate);
            }

            if (!isDestroyed) {
                ThreadManager.runOnUiThread(this, HANDLER_TIMER_MS);
            }
        }
    };

    ARCoreLightProcessor(final TrackerEngineEvent event) {
        this.event = event;
    }

    /**
     * Call this from within the ARCore render loop
     * the engine will do the rest from there on
     *
     * @param estimate - lighting estimate from ARCore Engine
     */
    public final void updateLight(final LightEstimate estimate) {

        // Polling starts on the first render-loop call rather than at construction, so nothing is
        // reported before ARCore produces a frame.
        if (!isStarted) {
            isStarted = true;
            ThreadManager.runOnUiThread(_runner, HANDLER_TIMER_MS);
        }

        if (estimate == null) {
            clear();
        } else {
            // An invalid estimate resets the value to 1 instead of keeping the last valid
            // intensity.
            if (estimate.getState() == LightEstimate.State.NOT_VALID) {
                clear();
            } else {
                lightEstimate = estimate.getPixelIntensity();
            }
        }
    }

    public final void destroy() {
        isDestroyed = true;
        clear();
    }

    /**
     * This resets the light estimate
     * back to its default value
     */
    final void clear() {
        lightEstimate = 1;
    }
}
