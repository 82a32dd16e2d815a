/*
 * Runs a full-screen, portrait-locked activity that shows a splash overlay, starts the Altelix
 * engine, and removes the splash once the engine's start callback or its WebGL-ready event
 * arrives. onCreate picks the splash style from a string resource and calls launchAltelix, which
 * builds and configures the engine only on its first call and otherwise just restarts it; onResume
 * calls it again. The splash field is shared by every removal path and is cleared only after a
 * removal finishes, so later triggers skip it. Permission and activity results are forwarded to
 * static engine handlers.
 */
package brasaren.com.altelix;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.altelix.android.AltelixMain;
import com.altelix.android.altelix.events.AltelixWebEvent;
import com.altelix.android.altelix.interfaces.AltelixEngine;
import com.altelix.android.altelix.permissions.AltelixPermission;
import com.altelix.android.altelix.settings.AltelixSettings;
import com.altelix.android.altelix.webview.client.AltelixChromeClient;

import brasaren.com.altelix.splash.SplashManager;

public class AltelixARCoreMain extends Activity {
    private SplashManager splash;
    private AltelixEngine app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Portrait is requested here and again on each configuration change, and the screen is
        // kept on while this window is shown.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // determine if there is a custom splash view..
        String customSplash = this.getString(R.string.custom_splash);

        // Any value other than "null" (any case) or empty selects the static image splash, so
        // "null" or "" selects the looping video splash. The no-op callbacks mean the splash's own
        // end signal does nothing here.
        if ((customSplash.compareToIgnoreCase("null") != 0) && !customSplash.isEmpty()) {
            splash = new SplashManager(SplashManager.SplashType.STATIC_BLACK, this, () -> {});
        }
        else {
            splash = new SplashManager(SplashManager.SplashType.DYNAMIC_BLACK, this, () -> {});
        }

        launchAltelix();
    }

    // starts the engine, creating and setting it up on the first call
    private void launchAltelix() {
        // Because onResume follows onCreate, a fresh launch reaches this method twice: the first
        // call creates the engine and the second restarts it through this branch.
        if (app != null) {
            app.start(() -> {
                if (splash != null) {
                    splash.remove(() -> { splash = null; });
                }
            });

            if (splash != null) {
                splash.bringToFront();
            }
        }
        else {
            String appID = this.getString(R.string.app_id);

            this.app = AltelixMain.init(AltelixARCoreMain.this);

            app.setup(new AltelixSettings(appID));


            // if the splash hasn't been removed for whatever reason remove it now
            if (splash != null) {
                // Whichever of this event and the start callback arrives first removes the splash;
                // the null checks stop the other from acting once the field is cleared.
                app.registerForEventCallback(AltelixWebEvent.WebEvent.onWebGLReady, (event, value) -> {
                    if (splash != null) {
                        splash.remove(() -> { splash = null; });
                    }
                });
            }

            app.start(() -> {
                if (splash != null) {
                    splash.remove(() -> { splash = null; });
                }
            });

            // Raise the splash above its siblings so content added meanwhile does not cover it.
            if (splash != null) {
                splash.bringToFront();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        // The flags are reapplied each time the window gains focus, so full screen is restored
        // whenever focus returns.
        if (hasFocus) {
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        launchAltelix();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Results go only to the engine's handler; the superclass method is not called.
        AltelixPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        AltelixChromeClient.onActivityResult(requestCode, resultCode, data);
    }
}
