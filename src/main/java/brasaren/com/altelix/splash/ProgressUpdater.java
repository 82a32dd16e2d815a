package brasaren.com.altelix.splash;

import android.widget.ProgressBar;

import com.altelix.android.cvengine.managers.util.ThreadManager;

/**
 * A background loop ticks every 100 ms. With auto-increment it adds 1 per tick and waits at 92
 * after about 9.2 s. Only finish() ends the loop, which then sets 100.
 */
final class ProgressUpdater {
    private volatile int autoIncrementStep = 1; // by how much to increment progress bar automatically
    private volatile int currentProgress = 0;
    private volatile boolean finished = false;

    ProgressUpdater(final ProgressBar bar, boolean autoIncrement) {
        ThreadManager.run(() -> {
            while (!finished && currentProgress < 100) {
                if (autoIncrement) {
                    currentProgress += autoIncrementStep;
                    // The cap stays below 100 so the loop never ends by itself.
                    currentProgress = Math.min(currentProgress, 92); // 92 is the cap
                }

                ThreadManager.runOnUiThread(() -> { bar.setProgress(currentProgress);});

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // enforce a 100% setting
            ThreadManager.runOnUiThread(() -> { bar.setProgress(100);});
        });
    }

    void finish() {
        // Stops the loop on its next check, even if a tick overwrites the progress meanwhile.
        this.finished = true;
        this.currentProgress = 101;
    }
}
