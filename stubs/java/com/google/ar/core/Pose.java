// Part of a plain stand-in for Google ARCore (the device's AR runtime), used because no registry serves it.
package com.google.ar.core;

public final class Pose {
    public static final Pose IDENTITY = new Pose(new float[] { 0f, 0f, 0f }, new float[] { 0f, 0f, 0f, 1f });

    private final float tx;
    private final float ty;
    private final float tz;
    private final float qx;
    private final float qy;
    private final float qz;
    private final float qw;

    public Pose(float[] translation, float[] rotationQuaternionXYZW) {
        tx = translation[0];
        ty = translation[1];
        tz = translation[2];
        qx = rotationQuaternionXYZW[0];
        qy = rotationQuaternionXYZW[1];
        qz = rotationQuaternionXYZW[2];
        qw = rotationQuaternionXYZW[3];
    }

    public float tx() {
        return tx;
    }

    public float ty() {
        return ty;
    }

    public float tz() {
        return tz;
    }

    public float qx() {
        return qx;
    }

    public float qy() {
        return qy;
    }

    public float qz() {
        return qz;
    }

    public float qw() {
        return qw;
    }

    public void getTranslation(float[] dest, int offset) {
        dest[offset] = tx;
        dest[offset + 1] = ty;
        dest[offset + 2] = tz;
    }

    public void getRotationQuaternion(float[] dest, int offset) {
        dest[offset] = qx;
        dest[offset + 1] = qy;
        dest[offset + 2] = qz;
        dest[offset + 3] = qw;
    }

    /**
     * Column-major rigid transform. Dividing by the squared norm keeps a quaternion that is not
     * quite unit length a pure rotation.
     */
    public void toMatrix(float[] dest, int offset) {
        float s = scale();

        dest[offset] = 1f - s * (qy * qy + qz * qz);
        dest[offset + 1] = s * (qx * qy + qw * qz);
        dest[offset + 2] = s * (qx * qz - qw * qy);
        dest[offset + 3] = 0f;

        dest[offset + 4] = s * (qx * qy - qw * qz);
        dest[offset + 5] = 1f - s * (qx * qx + qz * qz);
        dest[offset + 6] = s * (qy * qz + qw * qx);
        dest[offset + 7] = 0f;

        dest[offset + 8] = s * (qx * qz + qw * qy);
        dest[offset + 9] = s * (qy * qz - qw * qx);
        dest[offset + 10] = 1f - s * (qx * qx + qy * qy);
        dest[offset + 11] = 0f;

        dest[offset + 12] = tx;
        dest[offset + 13] = ty;
        dest[offset + 14] = tz;
        dest[offset + 15] = 1f;
    }

    /**
     * The local Y axis in world space, the second column of toMatrix.
     */
    float[] getYAxis() {
        // getYAxis is package-private here, while ARCore's Pose offers it publicly along with
        // getXAxis, getZAxis, compose, inverse and transformPoint, none of which this stub has.
        float s = scale();
        return new float[] { s * (qx * qy - qw * qz), 1f - s * (qx * qx + qz * qz), s * (qy * qz + qw * qx) };
    }

    private float scale() {
        float norm = qx * qx + qy * qy + qz * qz + qw * qw;
        return norm > 0f ? 2f / norm : 0f;
    }
}
