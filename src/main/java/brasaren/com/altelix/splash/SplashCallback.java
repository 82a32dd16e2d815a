/*
 * Listener run when a splash's video, image timer or setup ends.
 */
package brasaren.com.altelix.splash;

public interface SplashCallback {
    void onSplashDone();
}
