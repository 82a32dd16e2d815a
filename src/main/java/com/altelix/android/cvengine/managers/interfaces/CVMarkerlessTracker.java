/*
 * Tracker contract whose init returns the tracker itself; adds startPlacement and snapMarker.
 */
package com.altelix.android.cvengine.managers.interfaces;

public interface CVMarkerlessTracker <Type> extends CVCommon <CVMarkerlessTracker , Type> {
    void startPlacement();
    String snapMarker();
}
