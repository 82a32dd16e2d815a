// Part of a plain stand-in for Google ARCore (the device's AR runtime), used because no registry serves it.
package com.google.ar.core;

public final class Config {
    public enum UpdateMode {
        BLOCKING,
        LATEST_CAMERA_IMAGE
    }

    public enum FocusMode {
        FIXED,
        AUTO
    }

    public enum PlaneFindingMode {
        DISABLED,
        HORIZONTAL,
        VERTICAL,
        HORIZONTAL_AND_VERTICAL
    }

    public enum LightEstimationMode {
        DISABLED,
        AMBIENT_INTENSITY
    }

    UpdateMode updateMode = UpdateMode.BLOCKING;
    FocusMode focusMode = FocusMode.FIXED;
    PlaneFindingMode planeFindingMode = PlaneFindingMode.HORIZONTAL;
    LightEstimationMode lightEstimationMode = LightEstimationMode.AMBIENT_INTENSITY;
    AugmentedImageDatabase augmentedImageDatabase;

    public Config(Session session) {
    }

    Config(Config other) {
        updateMode = other.updateMode;
        focusMode = other.focusMode;
        planeFindingMode = other.planeFindingMode;
        lightEstimationMode = other.lightEstimationMode;
        augmentedImageDatabase = other.augmentedImageDatabase;
    }

    /**
     * These setters return void, while ARCore's Config setters return the Config for chaining, so
     * chained calls build only against ARCore.
     */
    public void setUpdateMode(UpdateMode updateMode) {
        this.updateMode = updateMode;
    }

    public void setFocusMode(FocusMode focusMode) {
        this.focusMode = focusMode;
    }

    public void setPlaneFindingMode(PlaneFindingMode planeFindingMode) {
        this.planeFindingMode = planeFindingMode;
    }

    public void setLightEstimationMode(LightEstimationMode lightEstimationMode) {
        this.lightEstimationMode = lightEstimationMode;
    }

    public void setAugmentedImageDatabase(AugmentedImageDatabase augmentedImageDatabase) {
        this.augmentedImageDatabase = augmentedImageDatabase;
    }
}
