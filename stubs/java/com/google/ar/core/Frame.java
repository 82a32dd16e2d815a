// Part of a plain stand-in for Google ARCore (the device's AR runtime), used because no registry serves it.
package com.google.ar.core;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Frame {
    private final long timestamp;
    private final Camera camera;
    private final LightEstimate lightEstimate;
    private final boolean displayGeometryChanged;
    private final int rotation;
    private final List<Trackable> updatedTrackables;

    Frame(long timestamp, Camera camera, LightEstimate lightEstimate, boolean displayGeometryChanged, int rotation, List<Trackable> updatedTrackables) {
        this.timestamp = timestamp;
        this.camera = camera;
        this.lightEstimate = lightEstimate;
        this.displayGeometryChanged = displayGeometryChanged;
        this.rotation = rotation;
        this.updatedTrackables = updatedTrackables;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Camera getCamera() {
        return camera;
    }

    public LightEstimate getLightEstimate() {
        return lightEstimate;
    }

    public boolean hasDisplayGeometryChanged() {
        return displayGeometryChanged;
    }

    /**
     * Reads the (u, v) pairs from in's position to its limit without moving in. Each quarter turn
     * of the display maps (u, v) to (1 - v, u), a rotation about (0.5, 0.5). The result is written
     * to out from index 0, and out is left with position 0 and limit at the end of the result.
     */
    public void transformDisplayUvCoords(FloatBuffer in, FloatBuffer out) {
        int start = in.position();
        int count = in.remaining();

        if (count % 2 != 0 || out.capacity() < count) {
            throw new IllegalArgumentException("uv buffers must hold matching (u, v) pairs");
        }

        out.clear();
        for (int i = 0; i < count; i += 2) {
            float u = in.get(start + i);
            float v = in.get(start + i + 1);

            for (int turn = 0; turn < rotation; turn++) {
                float turned = 1f - v;
                v = u;
                u = turned;
            }

            out.put(i, u);
            out.put(i + 1, v);
        }
        out.limit(count);
    }

    public <T extends Trackable> Collection<T> getUpdatedTrackables(Class<T> type) {
        List<T> result = new ArrayList<>();

        for (Trackable trackable : updatedTrackables) {
            if (type.isInstance(trackable)) {
                result.add(type.cast(trackable));
            }
        }

        return result;
    }
}
