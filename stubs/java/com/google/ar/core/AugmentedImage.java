// Part of a plain stand-in for Google ARCore (the device's AR runtime), used because no registry serves it.
package com.google.ar.core;

public final class AugmentedImage extends WorldTrackable {
    private final String name;
    private final Pose centerPose;
    private final float extentX;
    private final float extentZ;

    AugmentedImage(String name, Pose centerPose, float extentX, float extentZ) {
        this.name = name;
        this.centerPose = centerPose;
        this.extentX = extentX;
        this.extentZ = extentZ;
    }

    public String getName() {
        return name;
    }

    public Pose getCenterPose() {
        return centerPose;
    }

    public float getExtentX() {
        return extentX;
    }

    public float getExtentZ() {
        return extentZ;
    }

    @Override
    boolean isFoundWith(Config config) {
        return config.augmentedImageDatabase != null && config.augmentedImageDatabase.contains(name);
    }
}
