package com.altelix.android.cvengine;

import com.altelix.android.altelix.json.AltelixBase64;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A fixed number of 32-bit little-endian values, sent to the page as Base64 that it reads back
 * with a Float32Array or Int32Array.
 */
public final class CompressedData {
    private final ByteBuffer buffer;

    private CompressedData(final int count) {
        buffer = ByteBuffer.allocate(count * 4).order(ByteOrder.LITTLE_ENDIAN);
    }

    public static CompressedData getForMatrix4() {
        return new CompressedData(16);
    }

    // position (3) and rotation (4)
    public static CompressedData getForPose() {
        return new CompressedData(7);
    }

    // position (3), rotation (4) and frame time (1)
    public static CompressedData getForPoseDt() {
        return new CompressedData(8);
    }

    public static CompressedData getForFloat() {
        return new CompressedData(1);
    }

    public static CompressedData getFor32Array(final int count) {
        return new CompressedData(count);
    }

    // writes from the start; the writer and the reader may be on different threads
    synchronized void put(final float... values) {
        buffer.clear();

        for (final float value : values) {
            buffer.putFloat(value);
        }
    }

    synchronized void put(final int[] values) {
        buffer.clear();

        for (final int value : values) {
            buffer.putInt(value);
        }
    }

    public synchronized String toBase64() {
        return AltelixBase64.encode(buffer.array());
    }
}
