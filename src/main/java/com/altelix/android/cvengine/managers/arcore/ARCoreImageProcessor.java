package com.altelix.android.cvengine.managers.arcore;

import com.google.ar.core.AugmentedImage;
import com.google.ar.core.Camera;
import com.google.ar.core.Frame;
import com.google.ar.core.Pose;
import com.altelix.android.cvengine.managers.interfaces.TrackerEngineEvent;
import com.altelix.android.cvengine.managers.triggers.AltelixTriggerList;
import com.altelix.android.cvengine.managers.util.ThreadManager;
import com.altelix.android.altelix.debug.Debug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.joml.Matrix4f;
import org.joml.Vector2f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Our ARCore Image Processing Engine / Manager
 * This is where we look for any ARCore Trackables
 * and register them as 'Triggers' as well as
 * other image specific tasks
 *
 */
public final class ARCoreImageProcessor {
    /**
     * Period of the update runner. Each tick sends at most one trigger update.
     */
    private final static int HANDLER_TIMER_MS = 250;

    /**
     * Scratch buffers reused on every frame. updateImages and updateViewport write them, and
     * snapMarker reads them.
     */
    private final float[] proj_matrix = new float[16];
    private final float[] view_matrix = new float[16];
    private final float[] cam_pos = new float[3];
    private final float[] cam_rot = new float[4];
    private final int[] viewport = new int[4];

    // our engine event
    private final TrackerEngineEvent event;

    private final List<ARImage> all_images;
    /**
     * IDs of images that are already registered and were reported as tracking again. addTrigger
     * keeps each ID in here at most once.
     */
    private final Queue<String> _mainQueue;
    private boolean isDestroyed = false;

    private final Runnable _runner = new Runnable() {
        @Override
        public void run() {

            // Only one ID is handled per tick. With 4 IDs queued, each one gets an update about
            // every second (4 x 250 ms).
            if (_mainQueue.size() > 0) {
                String imageId = _mainQueue.poll();
                ARImage arImage = search(imageId);

                // A stale or non-tracking ID is dropped, and the next tick runs after 25 ms
                // instead of 250 so the rest of the queue drains faster.
                if (arImage == null || !arImage.isValid() || !arImage.isTracking()) {
                    ThreadManager.runOnUiThread(this, 25);
                    return;
                }

                if (event != null) {
                    if (AltelixTriggerList.getInstance().isFullMarkerTrackingSupported()) {
                        event.onTriggerUpdated(arImage.getID(), arImage.getPosition(), arImage.getOrientation(), arImage.getWidth(), arImage.getHeight());
                    }
                }
            }

            // The chain of ticks only stops once destroy() has been called.
            if (!isDestroyed) {
                ThreadManager.runOnUiThread(this, HANDLER_TIMER_MS);
            }
        }
    };

    ARCoreImageProcessor(final TrackerEngineEvent event) {
        this.event = event;
        this.all_images     = new ArrayList<>();
        // the render thread offers IDs while the UI-thread runner polls them
        this._mainQueue     = new ConcurrentLinkedQueue<>();

        // Polling starts when the object is built, so the first tick runs 250 ms later.
        ThreadManager.runOnUiThread(this._runner, HANDLER_TIMER_MS);
    }

    /**
     * Search for our custom list of arcore images
     * and return our internal image
     *
     * @param image - the ARCore image to search
     * @return - our internal representation of the image
     */
    private final ARImage search(final AugmentedImage image) {
        if (image == null) {
            return null;
        }

        // The list is also changed by add and remove. Both lock on the list as well.
        synchronized (all_images) {
            for (final ARImage ai : all_images) {
                if (ai == null || !ai.isValid()) {
                    continue;
                }

                if (ai.isEqual(image)) {
                    return ai;
                }
            }
        }

        return null;
    }

    /**
     * Search our custom list of images
     * for specific ID
     *
     * @param id - the search id
     * @return - the first instance of this ID found
     */
    private final ARImage search(final String id) {
        synchronized (all_images) {
            for (final ARImage ai : all_images) {
                if (ai == null || !ai.isValid()) {
                    continue;
                }

                if (ai.getID().compareTo(id) == 0) {
                    return ai;
                }
            }
        }

        return null;
    }

    /**
     * Destroy our image processor
     * this cannot be used after the destroy
     */
    public final void destroy() {
        isDestroyed = true;
        clear();
    }

    /**
     * This clears all previously registered
     * images from ARCore
     */
    public final void clear() {
        all_images.clear();
        _mainQueue.clear();

        this.event.onTriggerClear();
    }

    /**
     * Add a trigger with a specific id
     * to our internal list of triggers
     *
     * This calls onTriggerAdded and reports
     * this back to our user with the details
     * of the trigger including pose, width
     * and height
     *
     * @param arcore_image - the marker to add as a trigger
     */
    private final void addTrigger(final AugmentedImage arcore_image) {
        // The first TRACKING update for an image registers it and reports it as added. Later
        // TRACKING updates only queue its ID for the throttled update runner.
        ARImage arImage = search(arcore_image);

        if (arImage == null) {
            /*
             Origin = X - Left / Right, Y - Up / Down, Z - Forward / Backwards
             in world space.

             Rotation = X - Pitch, Y - Yaw, Z - Roll in world space but is applied in local
                        space.

             Scale = X - Width, Y - Height, Z - 1 in world space.
             */

            final ARImage ai = new ARImage(arcore_image);
            synchronized (all_images) {
                all_images.add(ai);
            }

            if (AltelixTriggerList.getInstance().isFullMarkerTrackingSupported()) {
                // call back to the main engine that we have added a trigger
                event.onTriggerAdded(ai.getID(), ai.getPosition(), ai.getOrientation(), ai.getWidth(), ai.getHeight());
            }
        } else {
            // contains() stops an image that updates every frame from filling the queue with
            // repeats.
            if (!_mainQueue.contains(arImage.getID())) {
                _mainQueue.offer(arImage.getID());
            }
        }
    }

    /**
     * Remove a trigger from our internal
     * list of triggers
     *
     * This calls onTriggerRemoved and reports
     * this back with the specific trigger id
     *
     * @param image - the ARCore marker trigger to remove
     */
    private final void removeTrigger(final AugmentedImage image) {
        ARImage arImage = search(image);

        if (arImage != null) {
            synchronized (all_images) {
                all_images.remove(arImage);
            }

            if (AltelixTriggerList.getInstance().isFullMarkerTrackingSupported()) {
                // call back to the main engine and report that we have removed a trigger
                event.onTriggerRemoved(arImage.getID());
            }

            // The ID is reported before disable() is called on the image.
            arImage.disable();
        }
    }

    /**
     * On each main AR render pulse, we
     * call this to look for any new changes in
     * the tracked images
     *
     * @param frame - the frame instance
     */
    public void updateImages(final Frame frame) {
        // check all trackables for ap AugmentedImage type and add to our helper list
        final Collection<AugmentedImage> updatedAugmentedImages = frame.getUpdatedTrackables(AugmentedImage.class);

        for (AugmentedImage img : updatedAugmentedImages) {
            // Other states, such as PAUSED, leave a registered trigger as it is and report
            // nothing.
            switch (img.getTrackingState()) {
                case TRACKING:
                    addTrigger(img);
                    break;
                case STOPPED:
                    removeTrigger(img);
                    break;
            }
        }

        Camera camera = frame.getCamera();

        // create the proj matrix for ray casting purposes
        // for determining which marker is in focus
        camera.getProjectionMatrix(proj_matrix, 0, 1.0f, 50000.0f);

        // The display-oriented pose matches the screen rotation. Its matrix maps camera space to
        // world space, and snapMarker inverts it to get the view matrix.
        Pose pose = camera.getDisplayOrientedPose();
        pose.toMatrix(view_matrix, 0);

        // Cached for the facing test and the distance comparison in snapMarker.
        cam_pos[0] = pose.tx();
        cam_pos[1] = pose.ty();
        cam_pos[2] = pose.tz();

        // Stored as x, y, z, w, which is the order calc_forward expects.
        cam_rot[0] = pose.qx();
        cam_rot[1] = pose.qy();
        cam_rot[2] = pose.qz();
        cam_rot[3] = pose.qw();
    }

    /**
     * Casting truncates toward zero, matching ARCoreDisplayOrientation.
     */
    public void updateViewport(final float width, final float height) {
        updateViewport((int)width, (int)height);
    }

    /**
     * Update the current viewport for any
     * image processing tasks
     *
     * @param width - viewport width
     * @param height - viewport height
     */
    private void updateViewport(final int width, final int height) {
        // The origin is always 0,0. Only entries 2 and 3 (width and height) are used.
        viewport[0] = 0;
        viewport[1] = 0;
        viewport[2] = width;
        viewport[3] = height;

        Debug.Log("ARCoreImageProcessor - Setting Viewport (" + width + " - " + height + ")");
    }

    /**
     * Based on the calculation,
     * find the snapped Trigger Marker
     * ID from the selection of triggers
     * based on our current viewport
     * and return it to the engine
     *
     * @return snapped trigger id
     */
    public final String snapMarker() {
        // A zero size means updateViewport has not been called yet. Projecting into a zero-sized
        // viewport would give meaningless results.
        if (viewport[2] == 0 || viewport[3] == 0) {
            Debug.LogWarning("ARCoreImageProcessor::snapMarker::Viewport is 0.");
            return null;
        }

        if (all_images.isEmpty()) {
            Debug.LogWarning("ARCoreImageProcessor::snapMarker::Image Collection Size is 0.");
            return null;
        }

        AugmentedImage snap_image = null;
        final Matrix4f proj = new Matrix4f().set(proj_matrix);
        // Inverting the camera-to-world pose gives the world-to-camera view matrix.
        final Matrix4f view = new Matrix4f().set(view_matrix).invert();
        // JOML's mul changes proj in place, so pv and proj are the same object.
        final Matrix4f pv = proj.mul(view);
        final Vector3f pos = new Vector3f();
        final Vector3f campos = new Vector3f(cam_pos[0], cam_pos[1], cam_pos[2]);

        Debug.Log("ARCoreImageProcessor - Performing Loop Check");

        for (final ARImage ai : all_images) {
            final AugmentedImage img = ai.getAugmentedImage();

            if (img == null) {
                continue;
            }

            final Pose img_pose = img.getCenterPose();
            final float[] image_pos = new float[] { img_pose.tx(), img_pose.ty(), img_pose.tz() };

            // do a backwards check to ensure that we're not looking in the
            // same direction of the model
            final float forward_check = is_behind(cam_pos, cam_rot, image_pos[0], image_pos[1], image_pos[2]);
            // Requires a dot product below -0.15. The marker must lie at least 0.15 units in front
            // along the view axis, which rejects markers beside or behind the camera.
            final float allowance = 0.15f;

            // convert the world point to coordinate space
            Vector2f proj_image_pos = world_to_screen(pv, viewport, image_pos[0], image_pos[1], image_pos[2]);
            Debug.Log("Projection - (" + proj_image_pos.x + " " + proj_image_pos.y + ") Viewport - (" + viewport[2] + " " + viewport[3] + ") Angle - " + (forward_check + allowance));
            // The projected centre must lie in the inner three fifths of the viewport on both
            // axes.
            boolean check = is_within(proj_image_pos, viewport);

            // answer is yes if things are a bit different from the front
            if (forward_check + allowance < 0 && check) {
                // default one found
                if (snap_image == null) {
                    snap_image = img;
                    continue;
                }

                // compare this image with the proposed one (snap_image)
                // and see which is nearer the camera, lets get their
                // positions in world space
                final Pose current_delta = img.getCenterPose();
                final Pose snapped_delta = snap_image.getCenterPose();

                // calc the distance_squared (much more computationally fast)
                // for 99% of calculations
                pos.set(current_delta.tx(), current_delta.ty(), current_delta.tz());
                // Squared distances keep the same ordering as real distances, so no square root is
                // needed.
                final float current_dist = pos.distanceSquared(campos);

                pos.set(snapped_delta.tx(), snapped_delta.ty(), snapped_delta.tz());
                final float snapped_dist = pos.distanceSquared(campos);

                // this image is nearer the camera than the proposed one
                // so we use this one as the new proposal
                if (snapped_dist > current_dist) {
                    snap_image = img;
                }
            }
        }

        Debug.Log("ARCoreImageProcessor - Loop Check Complete");

        if (snap_image == null) {
            return null;
        }

        // Returns the ARCore image name, not the ARImage ID.
        return snap_image.getName();
    }

    /**
     * Determines whether or not an
     * object is actually behind the
     * current camera, note the + and -
     * of this result holds some significance
     *
     * > 0 then its in front of us
     * == 0 then its at the same location as us
     * < 0 then its behind us
     *
     * @param cam_pos - the camera world space position
     * @param cam_dir - the camera world space direction
     * @param obj_x - the object x world space position
     * @param obj_y - the object y world space position
     * @param obj_z - the object z world space position
     * @return returns the dot product
     */
    private final float is_behind(final float[] cam_pos, final float[] cam_dir, final float obj_x, final float obj_y, final float obj_z) {
        final Vector3f forward = calc_forward(cam_dir);
        final Vector3f cam_pos_vector = new Vector3f(cam_pos[0], cam_pos[1], cam_pos[2]);
        final Vector3f obj_pos_vector = new Vector3f(obj_x, obj_y, obj_z);
        final Vector3f to_object = obj_pos_vector.sub(cam_pos_vector);

        return to_object.dot(forward);
    }

    /**
     * Helper function to generate the noarmalized left
     * vector based on the input rotation quart
     *
     * @param cam_rot - the quart containing camera rotation (world space)
     * @return - left vector (normalized)
     */
    private final Vector3f calc_left(final float[] cam_rot) {
        final float X2 = cam_rot[0];
        final float Y2 = cam_rot[1];
        final float Z2 = cam_rot[2];
        final float W2 = cam_rot[3];

        final Vector3f left = new Vector3f(1 - 2 * (Y2 * Y2 + Z2 * Z2), 2 * (X2 * Y2 + W2 * Z2), 2 * (X2 * Z2 - W2 * Y2));
        return left.normalize();
    }

    /**
     * Helper function to generate the normalized forward
     * vector based on the input rotation quaternion
     *
     * @param cam_rot - the quart containing the cam rotation (world space)
     * @return - forward vector (normalized)
     */
    private final Vector3f calc_forward(final float[] cam_rot) {
        final float X2 = cam_rot[0];
        final float Y2 = cam_rot[1];
        final float Z2 = cam_rot[2];
        final float W2 = cam_rot[3];

        // This is the third column of the rotation matrix built from the quaternion, i.e. the
        // local +Z axis in world space. For example, the identity quaternion (0,0,0,1) gives
        // (0,0,1).
        final Vector3f forward = new Vector3f(2 * (X2 * Z2 + W2 * Y2), 2 * (Y2 * Z2 - W2 * X2), 1 - 2 * (X2 * X2 + Y2 * Y2));
        return forward.normalize();
    }

    /**
     * Project a world point to a coordinate point
     * based on the viewport and projection view
     * matrices provided
     *
     * @param pv - The projection, view matrices
     * @param viewport - the viewport
     * @param obj_x - the object x location
     * @param obj_y - the object y location
     * @param obj_z - the obejct z location
     * @return returns the screen space position
     */
    private final Vector2f world_to_screen(final Matrix4f pv, final int[] viewport, final float obj_x, final float obj_y, final float obj_z) {
        // JOML's Vector4f.mul(Matrix4f) computes pv * point, which gives clip-space coordinates.
        // Dividing by w gives normalized device coordinates, -1..1 at any depth.
        final Vector4f worldPoint = new Vector4f(obj_x, obj_y, obj_z, 1).mul(pv);
        worldPoint.div(worldPoint.w());
        float half_width = viewport[2] / 2f;
        float half_height = viewport[3] / 2f;

        // Maps x from -1..1 to 0..width. With a width of 1080, x = 0.5 gives 540 * 0.5 + 540 =
        // 810.
        int x = (int)(worldPoint.x() * half_width + half_width);
        // y is flipped so that +1 maps to 0 at the top of the screen and -1 maps to the height at
        // the bottom.
        int y = (int)(-(worldPoint.y() * half_height) + half_height);

        return new Vector2f(x, y);
    }

    /**
     * Checks to see whether or not a specific
     * screen point fits within a viewport. If
     * the coordinate point is outside of the
     * selected viewport dimensions the answer
     * is returned as false
     *
     * @param coord - specific coordinate point
     * @param vp - viewport
     * @return - fit result
     */
    private final boolean is_within(final Vector2f coord, final int[] vp) {
        // The margin is one fifth of each dimension. For a width of 1080 the margin is 216, so x
        // must lie strictly between 216 and 864.
        final int op_width = vp[2] / 5;
        final int op_height = vp[3] / 5;

        if (coord.x - op_width > 0 && coord.x + op_width < vp[2]) {
            if (coord.y - op_height > 0 && coord.y + op_height < vp[3]) {
                return true;
            }
        }

        return false;
    }
}
