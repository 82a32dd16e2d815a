/*
 * Wraps an ARCore AugmentedImage so its center pose, extents, name and tracking state can be read
 * through one object. Position and orientation are written into fixed per-instance arrays, so each
 * call overwrites the array returned by the previous call and callers must copy values they keep.
 * disable drops the image, after which isValid returns false.
 */
package com.altelix.android.cvengine.managers.arcore;

import com.google.ar.core.AugmentedImage;
import com.google.ar.core.TrackingState;

// wrapper class for ARCore AugmentedImage
public final class ARImage {
    private final float[] mPoseTranslation = new float[3];
    private final float[] mPoseRotation = new float[4];

    private AugmentedImage mAnchor;

    public ARImage (AugmentedImage augmentedimage) {
        mAnchor = augmentedimage;
    }

    public final AugmentedImage getAugmentedImage() { return mAnchor; }

    public final void disable ( ) {
        mAnchor = null;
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

    public final float getWidth () {
        return mAnchor.getExtentX();
    }

    /**
     * Height comes from the extent along the image's local Z axis, which pairs with the X extent
     * used as width.
     */
    public final float getHeight () {
        return mAnchor.getExtentZ();
    }

    public final String getID () {
        return mAnchor.getName();
    }

    public final boolean isEqual ( AugmentedImage image) {
        return mAnchor.equals(image);
    }

    public final boolean isEqual ( ARImage image) {
        return mAnchor.equals(image.mAnchor);
    }
}
