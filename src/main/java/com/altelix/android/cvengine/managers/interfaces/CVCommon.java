/*
 * Lifecycle contract for a tracker: init returns T, update returns U, plus GL texture,
 * pause/resume, start/stop/destroy and viewport calls.
 */
package com.altelix.android.cvengine.managers.interfaces;

import android.util.Size;

public interface CVCommon <T, U> {
    T init(final TrackerEngineEvent event, final String appKey);
    U update();
    void setGLTextureID(final int id);

    void onResume();
    void onPause();

    void start();
    void stop();
    void destroy();

    void setViewport(final Size size);
    void setViewport(final float width, final float height);
}
