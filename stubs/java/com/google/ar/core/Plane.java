// Part of a plain stand-in for Google ARCore (the device's AR runtime), used because no registry serves it.
package com.google.ar.core;

import java.nio.FloatBuffer;

public final class Plane extends WorldTrackable {
    private final Pose centerPose;
    private final float extentX;
    private final float extentZ;
    private volatile float[] polygon;
    private final boolean horizontal;
    private volatile Plane subsumedBy;

    Plane(Pose centerPose, float extentX, float extentZ, float[] polygon) {
        if (polygon.length % 2 != 0) {
            throw new IllegalArgumentException("polygon needs (x, z) pairs");
        }

        this.centerPose = centerPose;
        this.extentX = extentX;
        this.extentZ = extentZ;
        this.polygon = polygon.clone();
        // The stub judges a plane horizontal from the pose's Y axis lying within 60 degrees of
        // straight up or down. It has no getType, which ARCore's Plane offers.
        this.horizontal = Math.abs(centerPose.getYAxis()[1]) >= 0.5f;
    }

    public Plane getSubsumedBy() {
        return subsumedBy;
    }

    public Pose getCenterPose() {
        return centerPose;
    }

    public FloatBuffer getPolygon() {
        return FloatBuffer.wrap(polygon).asReadOnlyBuffer();
    }

    public float getExtentX() {
        return extentX;
    }

    public float getExtentZ() {
        return extentZ;
    }

    void setPolygon(float[] polygonXZ) {
        polygon = polygonXZ.clone();
    }

    void setSubsumedBy(Plane plane) {
        subsumedBy = plane;
    }

    @Override
    boolean isFoundWith(Config config) {
        switch (config.planeFindingMode) {
            case HORIZONTAL:
                return horizontal;
            case VERTICAL:
                return !horizontal;
            case HORIZONTAL_AND_VERTICAL:
                return true;
            default:
                return false;
        }
    }
}
