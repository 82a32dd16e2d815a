package com.altelix.android.cvengine.managers.arcore;

import android.hardware.display.DisplayManager;
import android.util.Size;
import android.view.Display;
import android.view.WindowManager;

import com.google.ar.core.Session;
import com.altelix.android.AltelixMain;
import com.altelix.android.altelix.debug.Debug;

/**
 * This class exists primarily because ARCore requires updating
 * of the ViewPort whenever the screen dimension change or if
 * the orientation changes
 *
 */
public final class ARCoreDisplayOrientation implements DisplayManager.DisplayListener {
    /**
     * Only the rotation is read from this display. The width and height sent to ARCore always come
     * from onSurfaceChanged.
     */
    private final Display mDisplay;
    private int mViewportWidth;
    private int mViewportHeight;
    /**
     * Set by a surface change or any display change. Cleared only after the session has been given
     * the new geometry.
     */
    private boolean mViewportChanged;

    /**
     * Generate a new instance of
     * ARCore Display Orientation
     *
     * This class looks for updated in the
     * main ARCore render loop and inserts
     * updated viewport parameters that
     * ARCore requires
     *
     */
    public ARCoreDisplayOrientation() {
        mDisplay = AltelixMain.getContext().getSystemService(WindowManager.class).getDefaultDisplay();
    }

    /**
     * This is called when the ARCore Engine is
     * resumed, this will start listening to
     * DisplayManager, this is used to check
     * if orientation changes between portrait
     * and landscape
     *
     */
    public void onResume() {
        // Must be paired with onPause, or the listener stays registered and keeps setting the
        // changed flag.
        AltelixMain.getContext().getSystemService(DisplayManager.class).registerDisplayListener(this, null);
    }

    /**
     * This is called when the ARCore Engine is
     * paused. This will stop able to monitor the
     * DisplayManager
     *
     */
    public void onPause() {
        AltelixMain.getContext().getSystemService(DisplayManager.class).unregisterDisplayListener(this);
    }

    /**
     * This is called when the OpenGL Surface is
     * changed. We take notice so we can update our
     * ARCore session with the latest view port
     * parameters
     *
     * @param viewportWidth - the new view port width
     * @param viewportHeight - the new viewport height
     */
    public void onSurfaceChanged(float viewportWidth, float viewportHeight) {
        // Casting truncates toward zero, so a width of 1079.9 becomes 1079.
        mViewportWidth = (int)viewportWidth;
        mViewportHeight = (int)viewportHeight;
        mViewportChanged = true;
    }

    /**
     * Returns the current view port width
     *
     * @return view port width
     */
    public int getWidth() {
        return mViewportWidth;
    }

    /**
     * Returns the current view port height
     *
     * @return view port height
     */
    public int getHeight() {
        return mViewportHeight;
    }

    /**
     * Returns the current surface dimensions
     *
     * @return viewport dimensions
     */
    public Size getViewport() {
        return new Size(getWidth(), getHeight());
    }

    /**
     * Update the session with the latest
     * parameters. Should be called in the
     * main render loop of ARCore
     *
     * @param session - the session instance
     */
    public void updateSessionIfNeeded(final Session session) {
        // The flag is cleared only after updateSession returns. If setDisplayGeometry throws, the
        // update is tried again on the next frame.
        if (mViewportChanged) {
            updateSession(session);
            mViewportChanged = false;
        }
    }

    /**
     * Update the ARCore session with the new
     * view dimensions
     *
     * @param session - the session instance
     */
    public void updateSession(final Session session) {
        // The rotation is read now, when the session is updated, not when the change was first
        // seen.
        session.setDisplayGeometry(getRotation(), mViewportWidth, mViewportHeight);
        Debug.LogWarning("ARCore -> Display -> Updated w = " + mViewportWidth + " h = " + mViewportHeight);
    }

    /**
     * Returns the current rotation
     *
     * @return - the current rotation type
     */
    public int getRotation() {
        return mDisplay.getRotation();
    }


    @Override
    public void onDisplayAdded(int displayId) {

    }

    @Override
    public void onDisplayRemoved(int displayId) {

    }

    @Override
    public void onDisplayChanged(int displayId) {
        // Any display change only marks the geometry as stale. This covers rotations that leave
        // the surface size the same, so no onSurfaceChanged call arrives for them.
        this.mViewportChanged = true;
    }
}
