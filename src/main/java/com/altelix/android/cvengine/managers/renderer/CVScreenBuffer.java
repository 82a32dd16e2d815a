/*
 * Copies what a GLSurfaceView currently shows into an ARGB_8888 bitmap of the view's size using
 * PixelCopy. Each capture starts its own HandlerThread to receive the copy result. The bitmap, or
 * null if the copy fails, is then handed to the callback on the UI thread.
 */
package com.altelix.android.cvengine.managers.renderer;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.PixelCopy;

import com.altelix.android.cvengine.managers.util.ThreadManager;

public final class CVScreenBuffer {
    private final GLSurfaceView surface;

    public CVScreenBuffer(final GLSurfaceView surface) {
        this.surface = surface;
    }

    public final void capture(final CVScreenBufferCallback listener) {
        // A null listener skips the capture, so no bitmap or thread is created.
        if (listener == null) {
            return;
        }

        // Create a bitmap the size of the scene view.
        Bitmap bitmap = Bitmap.createBitmap(surface.getWidth(), surface.getHeight(),
                Bitmap.Config.ARGB_8888);

        final HandlerThread thread = new HandlerThread("PixelCopier");
        thread.start();

        PixelCopy.request(surface, bitmap, copyResult -> {
            if (copyResult == PixelCopy.SUCCESS) {
                ThreadManager.runOnUiThread(() -> listener.onCapture(bitmap));
            }
            else {
                ThreadManager.runOnUiThread(() -> listener.onCapture(null));
            }

            // Ends the per-capture thread once its single result has been dispatched.
            thread.quitSafely();
        }, new Handler(thread.getLooper()));
    }

    public interface CVScreenBufferCallback {
        void onCapture(final Bitmap buffer);
    }
}
