package com.altelix.android.altelix.interfaces;

import android.view.View;

import com.altelix.android.altelix.events.AltelixWebEvent;
import com.altelix.android.altelix.events.interfaces.WebEventListener;
import com.altelix.android.altelix.settings.AltelixSettings;

/**
 * Host-facing engine: setup with settings, then start, with show/hide, pause/resume and destroy
 * around it.
 */
public interface AltelixEngine
{
    interface AltelixFailedCallback
    {
        /**
         * Called when start(AltelixFailedCallback) cannot start the current setting.
         */
        void onStartFailed();
    }

    void setup(AltelixSettings settings); // pass in the next setting you want to create
    void start(); // start this setting
    void start(AltelixFailedCallback failedCallback); // start this setting // with failed callback

    void show();
    void hide();

    void resume();
    void pause();

    void destroy();

    void addToParentView(View parent);
    void removeFromParentView();
    View getParentView();

    // apply resize to the parent view
    void resize(float percentX, float percentY);

    // apply resize according to screen size
    void resizeToScreenSize();

    // clip the parent view to this one
    void clipToParent();

    /**
     * The callback receives the named web event with its JSON payload.
     */
    void registerForEventCallback(AltelixWebEvent.WebEvent event, WebEventListener callback);
}
