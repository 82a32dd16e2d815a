// Part of a plain stand-in for Google ARCore (the device's AR runtime), used because no registry serves it.
package com.google.ar.core;

/**
 * A trackable placed in the stand-in world. stopNumber orders the moments trackables turned
 * STOPPED, so each session reports a stop once.
 */
abstract class WorldTrackable implements Trackable {
    private volatile TrackingState trackingState = TrackingState.TRACKING;
    long stopNumber;

    @Override
    public TrackingState getTrackingState() {
        return trackingState;
    }

    void stop(long number) {
        trackingState = TrackingState.STOPPED;
        stopNumber = number;
    }

    abstract boolean isFoundWith(Config config);
}
