/*
 * Listener handed to CVCommon.init that receives tracking output. Markers are reported by name as
 * found, tracked with a projection and a transform matrix, or lost. Viewport size, projection
 * matrix and light intensity arrive through their own calls. Triggers and planes each get clear,
 * started, added, removed and updated events, and planes also receive mesh geometry.
 */
package com.altelix.android.cvengine.managers.interfaces;

import android.util.Size;

import org.joml.Matrix4f;

public interface TrackerEngineEvent {
    void onMarkerFound(final String markerName);
    void onMarkerTracked(final String markerName, final Matrix4f projection, final Matrix4f transform);
    void onMarkerLost(final String markerName);

    void onUpdateViewport(final Size size);
    void onUpdateProjectionMatrix(final Matrix4f projectionMatrix);
    void onLightEstimate(final float intensity);

    void onTriggerClear();
    void onTriggerStarted();
    /**
     * Triggers are keyed by marker name and planes by integer id; both report centre, rotation and
     * X/Z extents.
     */
    void onTriggerAdded(final String markerName, final float[] centre, final float[] rotation, final float extentX, final float extentZ);
    void onTriggerRemoved(final String markerName);
    void onTriggerUpdated(final String markerName, final float[] centre, final float[] rotation, final float extentX, final float extentZ);

    void onPlaneClear();
    void onPlaneStarted();
    void onPlaneAdded(final int id, final float[] centre, final float[] rotation, final float extentX, final float extentZ);
    void onPlaneRemoved(final int id);
    void onPlaneUpdated(final int id, final float[] centre, final float[] rotation, final float extentX, final float extentZ);
    /**
     * Vertices and triangle indices arrive as flat arrays whose layout this interface does not
     * fix.
     */
    void onPlaneGeometryUpdated(final int id, final float[] vertices, final int[] triangles);
}
