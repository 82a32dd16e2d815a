/*
 * Shows a full-screen loading overlay over an activity and later animates it away. The constructor
 * inflates the layout for the chosen type and adds it above the content. It then starts either a
 * looping video with a progress bar and slide-in animations, or a static image whose callback
 * fires after two seconds. remove hides and stops the video and plays fade and slide-out
 * animations. A second later it detaches the views, stops the progress updater and runs the
 * caller's Runnable. View lookups go through the activity, so they reach the splash ids once the
 * layout has been added.
 */
package brasaren.com.altelix.splash;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.altelix.android.cvengine.managers.util.ThreadManager;
import com.altelix.android.altelix.debug.Debug;

import brasaren.com.altelix.BuildConfig;
import brasaren.com.altelix.R;

public class SplashManager {
    private final Activity activity;
    private final SplashType type;
    private final SplashCallback callback;

    private final View mView;
    /**
     * Set only for the video splash, and only when a progress bar is found; remove stops it.
     */
    private ProgressUpdater progUpdater;

    /**
     * Each type carries the layout resource that the constructor inflates.
     */
    public enum SplashType {
        STATIC_BLACK(R.layout.image_splash),
        DYNAMIC_BLACK(R.layout.splash);

        private final int id;

        SplashType(int id) {
            this.id = id;
        }

        public int getID() {
            return this.id;
        }
    }

    /**
     *
     * Create a SplashManager to easily manage displaying a customized loading screen
     *
     * paramater.callback will be called after splash sequence finishes
     * @param type splash layout to display
     * @param activity Current Activity
     * @param callback the callback to listen for
     */
    public SplashManager(SplashType type, Activity activity, SplashCallback callback) {
        this.type = type;
        this.activity = activity;
        this.callback = callback;

        // The layout is inflated with no parent and added as a match-parent content view on top of
        // what the activity already shows. setSplash runs afterwards so its findViewById calls can
        // reach the new views.
        this.mView = LayoutInflater.from(activity.getApplicationContext()).inflate(type.getID(), null);
        activity.addContentView(this.mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        this.mView.bringToFront();

        this.setSplash();
    }

    public void setSplash() {
        // video splash happens if this option is enabled
        if (this.type == SplashType.DYNAMIC_BLACK) {
            this.setVideoSplash();
        }
        else if (this.type == SplashType.STATIC_BLACK) {
            this.setImageSplash();
        }
    }

    private void setVideoSplash() {
        try {
            // A missing video view makes vv null, and the resulting exception is caught below, so
            // the callback still runs.
            final VideoView vv = activity.findViewById(R.id.splashVideo);
            Uri video = null;


            if (type == SplashType.DYNAMIC_BLACK) {
                video = Uri.parse("android.resource://" + activity.getPackageName() + "/" + R.raw.splash_black);
            }

            // always loop
            vv.setOnPreparedListener(mp -> mp.setLooping(true));

            vv.setVideoURI(video);
            vv.setZOrderOnTop(true);

            // if something happens, make sure we tell the callback
            vv.setOnCompletionListener(mp -> callback.onSplashDone());
            vv.start();
        } catch (Exception e) {
            // On any failure the callback runs at once, and the version text, progress and start
            // animations are skipped.
            Debug.LogError("Splash -> " + e.getMessage());

            callback.onSplashDone();

            return;
        }

        setVersion();
        setProgress();

        loadAndPlayStartAnimations();
    }

    private void setImageSplash() {
        setVersion();

        // Runs the callback on the UI thread after 2000 ms; the image splash has no progress bar
        // or animations.
        ThreadManager.runOnUiThread(callback::onSplashDone, 2000);
    }

    private void setProgress() {
        final ProgressBar pb = activity.findViewById(R.id.progress);

        if (pb != null) {
            // The updater auto-increments, adding one to the bar every 100 ms up to a cap of 92
            // until finish is called.
            progUpdater = new ProgressUpdater(pb, true);
        }
    }

    private void setVersion() {
        final TextView version = activity.findViewById(R.id.splashText);

        // A zero ALTELIX_VERSION leaves the version text untouched.
        if (BuildConfig.ALTELIX_VERSION == 0) return;

        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);

            // set text to a color
            if ( (type == SplashType.DYNAMIC_BLACK) || (type == SplashType.STATIC_BLACK) ) {
                // Both types take this branch, so the text is white-opaque whenever it is set.
                version.setTextColor(this.activity.getResources().getColor(R.color.white_opaque));
            }

            String ver = pInfo.versionName;

            // A missing text view throws on first use, and the exception is only logged.
            version.setText(ver);
        } catch (Exception e) {
            Debug.LogError("SPLASH::VERSION::" + e.toString());
        }
    }

    public void bringToFront() {
        this.mView.bringToFront();
    }

    private void loadAndPlayStartAnimations() {
        View topView = activity.findViewById(R.id.layout_top_view_anim);
        View botView = activity.findViewById(R.id.layout_bot_view_anim);

        // The top view slides up 100 dp and the bottom view slides down 100 dp over 1.4 s, and
        // fill-after keeps them there.
        if (topView != null) {
            topView.startAnimation(getNewTranslateAnimation(0, -100, 1400));
        }

        if (botView != null) {
            botView.startAnimation(getNewTranslateAnimation(0, 100, 1400));
        }
    }

    private void loadAndPlayEndAnimations() {
        // The whole overlay fades out over one second while the top and bottom parts slide 350 dp
        // apart over 1.2 s.
        mView.startAnimation(getNewAlphaAnimation(1000));

        View topView = activity.findViewById(R.id.layout_top_view);
        View botView = activity.findViewById(R.id.layout_bot_view);

        if (topView != null) {
            topView.startAnimation(getNewTranslateAnimation(0, -350, 1200));
        }

        if (botView != null) {
            botView.startAnimation(getNewTranslateAnimation(0, 350, 1200));
        }

        View midView = activity.findViewById(R.id.layout_mid_view);

        if (midView != null) {
            // The middle section is hidden at once rather than animated.
            midView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Remove the Splash
     * paramater.callback will be called after remove animations finish
     * @param callback the callback to listen for
     */
    public void remove(Runnable callback) {
        Debug.Log("Altelix Splash - Getting Rid of Splash");

        // Everything runs on the UI thread, and only while the video view is still present; if it
        // is absent, nothing is removed and the Runnable is never run.
        ThreadManager.runOnUiThread(() -> {
            final VideoView vv = activity.findViewById(R.id.splashVideo);

            if (vv != null) {
                vv.setVisibility(View.INVISIBLE);
                vv.stopPlayback();
                vv.suspend();

                loadAndPlayEndAnimations();

                // wait for the fade-out animation before removing the views
                final long animInterval = 1000;
                // Detaching is delayed by the 1000 ms fade length so the animation finishes on
                // screen before the views leave the hierarchy.
                ThreadManager.runOnUiThread(() -> {
                    // remove parent from view
                    final ViewGroup parent = (ViewGroup)vv.getParent();

                    if (parent != null) {
                        parent.removeView(vv);
                    }

                    final ViewGroup mParent = (ViewGroup)mView.getParent();

                    if (mParent != null) {
                        mParent.removeView(mView);
                    }

                    // silent remove for now
                    this.mView.setVisibility(View.INVISIBLE);

                    if (this.progUpdater != null) {
                        // Ends the progress loop, which then sets the bar to 100.
                        this.progUpdater.finish();
                    }

                    callback.run();
                }, animInterval);
            }
        });
    }

    /**
     * Fades from fully opaque to fully transparent over duration milliseconds, played once.
     */
    public final Animation getNewAlphaAnimation(int duration) {
        Animation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(duration);
        anim.setRepeatCount(0);
        anim.setRepeatMode(Animation.REVERSE);

        return anim;
    }

    public final Animation getNewTranslateAnimation(int yFromDp, int yToDp, int duration) {
        // The values are vertical offsets in dp; X stays 0. For example, 100 dp at density 2.0
        // becomes 200 px.
        float yFrom = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, yFromDp,  activity.getResources().getDisplayMetrics());
        float yTo = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, yToDp, activity.getResources().getDisplayMetrics());

        final TranslateAnimation animTranslate = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF,
                0.0f,
                Animation.RELATIVE_TO_SELF,
                0.0f,
                Animation.ABSOLUTE,
                yFrom,
                Animation.ABSOLUTE,
                yTo);

        animTranslate.setDuration(duration);
        animTranslate.setRepeatCount(0);
        // Fill-after keeps the view at its end offset, and the decelerate factor of 1.5 slows the
        // motion more sharply toward the end than the default.
        animTranslate.setFillAfter(true);
        animTranslate.setInterpolator(new DecelerateInterpolator(1.5f));

        return animTranslate;
    }
}
