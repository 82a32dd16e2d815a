// Part of a plain stand-in for Google ARCore (the device's AR runtime), used because no registry serves it.
package com.google.ar.core;

public final class LightEstimate {
    public enum State {
        NOT_VALID,
        VALID
    }

    private final State state;
    private final float pixelIntensity;

    LightEstimate(State state, float pixelIntensity) {
        this.state = state;
        this.pixelIntensity = pixelIntensity;
    }

    public State getState() {
        return state;
    }

    public float getPixelIntensity() {
        return pixelIntensity;
    }
}
