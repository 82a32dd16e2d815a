/*
 * Keeps the activity's status and navigation bars hidden. start() registers a visibility listener
 * on the decor view, and whenever the fullscreen flag is cleared it posts a check to the UI thread
 * 500 ms later. The check hides the bars again and posts itself again as long as the shown flag is
 * still true, so it retries every 500 ms until the listener reports fullscreen again. start() gets
 * the window from AltelixMain's activity.
 */
package com.altelix.android.cvengine.managers.webview.util;

import android.view.View;

import com.altelix.android.AltelixMain;
import com.altelix.android.cvengine.managers.util.ThreadManager;

public final class SystemUIController {

    private static final int SYSTEM_UI_HIDE_DELAY = 500;

    /**
     * Kept in a field so the same Runnable instance is posted each time.
     */
    private final Runnable checkSystemUiRunnable = () -> this.checkHideSystemUI();

    private boolean isSystemUiShown = false;

    public SystemUIController() {

    }

    public final void start() {
        AltelixMain.getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> {

            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
            {
                ThreadManager.runOnUiThread(checkSystemUiRunnable, SYSTEM_UI_HIDE_DELAY);
                // The check runs 500 ms after this, so it sees the flag set here unless fullscreen
                // comes back first.
                isSystemUiShown = true;
            }
            else
            {
                isSystemUiShown = false;
            }
        });
    }

    private final void checkHideSystemUI() {
        // Hide the System UI if its showing
        if(isSystemUiShown) {
            hideSystemUI();
            ThreadManager.runOnUiThread(checkSystemUiRunnable, SYSTEM_UI_HIDE_DELAY);
        }
    }

    private final void hideSystemUI() {
        // Sticky immersive mode lets a swipe show the bars briefly without clearing these flags
        // for good.
        AltelixMain.getActivity().getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
    }
}
