package com.altelix.android.cvengine.managers.arcore;

import com.google.ar.core.Plane;
import com.google.ar.core.TrackingState;
import com.altelix.android.cvengine.managers.util.Tuple;

import java.nio.FloatBuffer;

// wrapper class for ARCore Plane
public final class ARPlane {
    private final float[] mPoseTranslation = new float[3];
    private final float[] mPoseRotation = new float[4];

    // stores the last obtained plane geometry, keyed by a copy of its polygon
    private Tuple<FloatBuffer, Tuple<float[], int[]>> lastGeometry = null;

    private Plane mAnchor;
    /**
     * Captured at construction so the ID stays fixed after disable clears the anchor; a null plane
     * gets -1.
     */
    private final int hash_code;

    public ARPlane (Plane plane) {
        mAnchor = plane;

        if (plane != null) {
            this.hash_code = plane.hashCode();
        } else {
            this.hash_code = -1;
        }
    }

    public final void disable ( ) {
        mAnchor = null;
        this.lastGeometry = null;
    }

    public final boolean isValid () {
        return (mAnchor != null);
    }

    public final boolean isTracking () {
        return mAnchor.getTrackingState() == TrackingState.TRACKING;
    }

    public final float[] getPosition () {
        mAnchor.getCenterPose().getTranslation(mPoseTranslation, 0);
        return mPoseTranslation;
    }

    public final float[] getOrientation () {
        mAnchor.getCenterPose().getRotationQuaternion(mPoseRotation, 0);
        return mPoseRotation;
    }

    /**
     * Turns the polygon's (x, z) pairs into (x, 0, z) vertices plus triangle-fan indices. The
     * result is cached by the polygon, so only an unchanged polygon returns the cached geometry.
     * Example: limit 10 gives 5 vertices, and (5 - 2) * 3 = 9 indices: triangles (0,1,2), (0,2,3)
     * and (0,3,4).
     */
    public final Tuple<float[], int[]> getGeometry () {
        FloatBuffer buffer = mAnchor.getPolygon();

        // if we fail to get the buffer try and return the last known one if possble
        if (buffer == null) {
            return (lastGeometry != null) ? lastGeometry.getLower() : null;
        }

        // Rewind the buffer to zero and if it still holds the last polygon, simply return it
        buffer.rewind();
        int limit = buffer.limit();

        if (this.lastGeometry != null && buffer.equals(this.lastGeometry.getUpper())) {
            return this.lastGeometry.getLower();
        }

        final FloatBuffer polygon = FloatBuffer.allocate(limit).put(buffer);
        polygon.rewind();
        buffer.rewind();

        final int VERTS_PER_BOUNDARY_VERT = 3;
        final int INDICES_PER_BOUNDARY_VERT = 3;

        // the polygon holds (x, z) pairs, each expanded to (x, 0, z)
        float[] boundary_vertices = new float[limit / 2 * VERTS_PER_BOUNDARY_VERT];
        int boundary_vertices_index = 0;
        while (buffer.hasRemaining()) {
            final float x = buffer.get();
            final  float z = buffer.get();

            boundary_vertices[boundary_vertices_index] = x;
            boundary_vertices[boundary_vertices_index + 1] = 0.f;
            boundary_vertices[boundary_vertices_index + 2] = z;

            boundary_vertices_index += VERTS_PER_BOUNDARY_VERT;
        }

        // Fewer than three vertices cannot form a triangle, so the last cached geometry (or null)
        // is returned and the cache is not updated.
        if (boundary_vertices_index < 9) {
            return (lastGeometry != null) ? lastGeometry.getLower() : null;
        }

        int indexCount = (boundary_vertices_index / VERTS_PER_BOUNDARY_VERT - 2) * INDICES_PER_BOUNDARY_VERT;

        int[] world_boundary_indices =
                new int[indexCount];

        // triangle fan around the first vertex
        int count = 1;
        for(int i = 0; i < indexCount; i += INDICES_PER_BOUNDARY_VERT) {
            world_boundary_indices[i] = 0;
            world_boundary_indices[i + 1] = count++;
            world_boundary_indices[i + 2] = count;
        }

        this.lastGeometry = new Tuple<>(polygon, new Tuple<>(boundary_vertices, world_boundary_indices));

        return this.lastGeometry.getLower();
    }

    /**
     * Returns null when the polygon is unavailable or unchanged, so callers send geometry only
     * when it changed.
     */
    public final Tuple<float[], int[]> getUpdatedGeometry () {
        FloatBuffer buffer = mAnchor.getPolygon();

        if (buffer == null) {
            return null;
        }

        buffer.rewind();

        if (this.lastGeometry != null && buffer.equals(this.lastGeometry.getUpper())) {
            return null;
        }

        return getGeometry();
    }

    public final float getWidth () {
        return mAnchor.getExtentX();
    }

    public final float getHeight () {
        return mAnchor.getExtentZ();
    }

    public final int getID () {
        return hash_code;
    }

    public final boolean isEqual ( Plane plane) {
        return mAnchor.equals(plane);
    }

    public final boolean isEqual ( ARPlane plane) {
        return mAnchor.equals(plane.mAnchor);
    }
}
