// Part of a plain stand-in for Google ARCore (the device's AR runtime), used because no registry serves it.
package com.google.ar.core;

import java.util.Arrays;

/**
 * The stand-in camera stands at the origin looking down -Z with a fixed vertical field of view.
 */
public final class Camera {
    private static final double FIELD_OF_VIEW_Y_DEGREES = 60.0;

    private final float aspect;

    Camera(float aspect) {
        this.aspect = aspect;
    }

    /**
     * Column-major perspective matrix, laid out like android.opengl.Matrix.perspectiveM.
     */
    public void getProjectionMatrix(float[] dest, int offset, float near, float far) {
        float focal = (float) (1.0 / Math.tan(Math.toRadians(FIELD_OF_VIEW_Y_DEGREES) / 2.0));
        float rangeReciprocal = 1f / (near - far);

        Arrays.fill(dest, offset, offset + 16, 0f);
        dest[offset] = focal / aspect;
        dest[offset + 5] = focal;
        dest[offset + 10] = (far + near) * rangeReciprocal;
        dest[offset + 11] = -1f;
        dest[offset + 14] = 2f * far * near * rangeReciprocal;
    }

    public Pose getDisplayOrientedPose() {
        return Pose.IDENTITY;
    }
}
