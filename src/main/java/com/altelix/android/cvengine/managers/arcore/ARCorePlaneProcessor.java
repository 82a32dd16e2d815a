/*
 * Keeps the ARCore planes seen so far and reports them through the shared event callback.
 * updatePlanes runs per frame. New planes are wrapped, stored in all_planes and announced at once,
 * and planes merged into another are disabled and reported removed. Known planes that change again
 * are queued by ID. A runnable on the UI thread takes one queued ID per run, looks the plane up
 * under the all_planes lock and sends its pose, size and any changed geometry. destroy stops that
 * runnable from rescheduling.
 */
package com.altelix.android.cvengine.managers.arcore;

import com.google.ar.core.Plane;
import com.altelix.android.cvengine.managers.interfaces.TrackerEngineEvent;
import com.altelix.android.cvengine.managers.util.FeatureFlags;
import com.altelix.android.cvengine.managers.util.ThreadManager;
import com.altelix.android.cvengine.managers.util.Tuple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class ARCorePlaneProcessor {
    /**
     * Volatile because destroy sets it on the caller's thread while the UI-thread runnable reads
     * it to decide whether to run again.
     */
    private volatile boolean isDestroyed = false;

    private static final int HANDLER_TIMER_MS = 1000;

    // stores the plane object
    private final List<ARPlane> all_planes;
    /**
     * Holds plane IDs, which are the wrapped plane's hashCode, waiting for a UI-thread update; the
     * contains checks keep each ID queued at most once at a time.
     */
    private final Queue<Integer> _mainQueue;
    private final TrackerEngineEvent event;

    /**
     * Starts the UI-thread loop immediately, so queued updates are handled as soon as the
     * processor exists.
     */
    ARCorePlaneProcessor (TrackerEngineEvent event) {
        this.event = event;
        all_planes = new ArrayList<>();
        // the frame thread offers IDs while the UI-thread loop polls them
        _mainQueue = new ConcurrentLinkedQueue<>();

        // start the loop that handles events passed to main thread
        ThreadManager.runOnUiThread(_runner, HANDLER_TIMER_MS);
    }

    /**
     * Unlike updatePlanes, this skips planes it already knows, queues each newly added plane, and
     * does not check for merged planes.
     */
    public final void update(Collection<Plane> list) {
        if (list == null || list.size() < 1) {
            return;
        }

        for (Plane plane : list) {
            // check if we already have seen this
            ARPlane p = search(plane);
            if (p != null) {
                continue;
            }

            // add this to list; the UI-thread loop searches it under the same lock
            p = new ARPlane(plane);
            synchronized (all_planes) {
                all_planes.add(p);
            }

            // A plane that is not tracking yet is stored without an onPlaneAdded event.
            if (p.isTracking()) {
                event.onPlaneAdded(p.getID(), p.getPosition(), p.getOrientation(), p.getWidth(), p.getHeight());

                if (FeatureFlags.getInstance().contains("planegeometry")) {
                    Tuple<float[], int[]> geometry = p.getUpdatedGeometry();
                    if (geometry != null) {
                        event.onPlaneGeometryUpdated(p.getID(), geometry.getUpper(), geometry.getLower());
                    }
                }
            }

            // queue the plane for periodic updates
            if (!_mainQueue.contains(p.getID())) {
                _mainQueue.offer(p.getID());
            }
        }
    }

    // occurs every frame
    final void updatePlanes (Collection<Plane> list) {
        if (list == null || list.size() < 1) {
            return;
        }

        for (Plane plane : list) {
            // A plane merged into a larger one has a non-null subsuming plane. Its wrapper is
            // disabled, so searches skip it, and its ID is reported removed, but the wrapper stays
            // in all_planes.
            Plane parentPlane = plane.getSubsumedBy();

            // The raw hashCode equals the ID stored by ARPlane, so it is the key the UI-thread
            // loop searches for.
            int hash = plane.hashCode();

            if (parentPlane != null) {
                ARPlane p = search(plane);
                if (p != null) {
                    p.disable();

                    // remove
                    event.onPlaneRemoved(p.getID());
                }

                continue;
            }

            ARPlane p = search(plane);
            // A new plane is announced immediately if tracking but not queued; only a later frame
            // that updates it again queues its ID.
            if (p == null) {
                p = new ARPlane(plane);
                synchronized (all_planes) {
                    all_planes.add(p);
                }

                if (p.isTracking()) {
                    event.onPlaneAdded(p.getID(), p.getPosition(), p.getOrientation(), p.getWidth(), p.getHeight());

                    if (FeatureFlags.getInstance().contains("planegeometry")) {
                        Tuple<float[], int[]> geometry = p.getUpdatedGeometry();
                        if (geometry != null) {
                            event.onPlaneGeometryUpdated(p.getID(), geometry.getUpper(), geometry.getLower());
                        }
                    }
                }
            } else if (!_mainQueue.contains(hash)) {
                _mainQueue.offer(hash);
            }
        }
    }

    /**
     * After this, the runnable stops rescheduling itself on its regular path, and all state is
     * emptied.
     */
    public final void destroy() {
        isDestroyed = true;
        clear();
    }

    /**
     * Also called on pause, resume and placement; it empties the list and the queue and tells
     * listeners to drop every plane.
     */
    final void clear () {
        all_planes.clear();
        _mainQueue.clear();
        event.onPlaneClear();
    }

    /**
     * Returns the stored wrapper equal to the given ARCore plane, skipping disabled ones, or null
     * for a null or unknown plane.
     */
    private final ARPlane search (Plane plane) {
        if (plane == null) {
            return null;
        }

        // find the index of the plane
        int index = _findPlaneIndex(plane);

        // try and get it from the list of known planes
        if (index < 0) {
            return null;
        }

        return all_planes.get(index);
    }

    /**
     * Linear scan under the list lock; disabled wrappers never match, so a removed plane receives
     * no further updates.
     */
    private final ARPlane search (int id) {
        ARPlane plane = null;

        // try and get it from the list of known planes
        synchronized (all_planes) {
            for (final ARPlane p : all_planes) {
                if (p != null && p.isValid() && p.getID() == id) {
                    plane = p;
                    break;
                }
            }
        }

        return plane;
    }

    /**
     * Handles at most one queued ID per run. If that plane is missing, disabled or not tracking,
     * the ID is dropped and the next run comes after 100 ms instead of the usual second.
     */
    private final Runnable _runner = new Runnable() {
        @Override
        public void run() {
            if (_mainQueue.size() > 0) {
                Integer id = _mainQueue.poll();

                ARPlane plane = search(id);

                if (plane == null || !plane.isValid() || !plane.isTracking()) {
                    // frame may not have been updated?
                    ThreadManager.runOnUiThread(this, 100);
                    return;
                }

                if (event != null) {
                    event.onPlaneUpdated(plane.getID(), plane.getPosition(), plane.getOrientation(), plane.getWidth(), plane.getHeight());

                    // Geometry is sent only when the polygon changed since the last build;
                    // getUpdatedGeometry returns null otherwise.
                    if (FeatureFlags.getInstance().contains("planegeometry")) {
                        Tuple<float[], int[]> geometry = plane.getUpdatedGeometry();
                        if (geometry != null) {
                            event.onPlaneGeometryUpdated(plane.getID(), geometry.getUpper(), geometry.getLower());
                        }
                    }
                }
            }

            // Once isDestroyed is set, this path stops rescheduling and the loop ends after the
            // current run.
            if (!ARCorePlaneProcessor.this.isDestroyed) {
                ThreadManager.runOnUiThread(this, HANDLER_TIMER_MS);
            }
        }
    };

    /**
     * Returns the index of the first valid wrapper whose plane equals the given one, or -1; the
     * lock guards the scan against adds from another thread.
     */
    private int _findPlaneIndex(Plane plane) {
        int index = -1;

        synchronized (all_planes) {
            for (int i = 0; i < all_planes.size(); i++) {
                ARPlane p = all_planes.get(i);

                if (p == null) {
                    continue;
                }

                if (!p.isValid()) {
                    continue;
                }

                if (p.isEqual(plane)) {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }
}
