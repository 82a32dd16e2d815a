/*
 * Each helper flattens its arguments into one sequence and passes it to CompressedData.put, which
 * rewrites the buffer from its start. A value's slot therefore depends only on its position in the
 * call.
 */
package com.altelix.android.cvengine;

import org.joml.Matrix4f;

/**
 * Packs tracking data into CompressedData in the order each call names it.
 */
public final class CompressorUtil {
    // column-major, as JOML and ARCore lay it out
    public static void compressMatrix(final Matrix4f matrix, final CompressedData data) {
        // JOML's get fills the given 16-float array and returns it, so a fresh array each call
        // carries nothing from one frame to the next.
        data.put(matrix.get(new float[16]));
    }

    public static void compressVector(final float[] pos, final float[] rot, final CompressedData data) {
        data.put(pos[0], pos[1], pos[2], rot[0], rot[1], rot[2], rot[3]);
    }

    public static void compressVectorDt(final float[] pos, final float[] rot, final float time, final CompressedData data) {
        // Same slots as compressVector, with the frame time added as slot 7, filling the eight
        // floats of getForPoseDt.
        data.put(pos[0], pos[1], pos[2], rot[0], rot[1], rot[2], rot[3], time);
    }

    public static void compressArray(final float[] values, final CompressedData data) {
        data.put(values);
    }

    public static void compressArray(final int[] values, final CompressedData data) {
        data.put(values);
    }

    public static void compressFloat(final float value, final CompressedData data) {
        data.put(value);
    }
}
