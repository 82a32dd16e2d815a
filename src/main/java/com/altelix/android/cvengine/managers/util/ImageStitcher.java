/*
 * Composites a foreground image over a background bitmap away from the UI thread and hands back
 * the combined bitmap, or an error message, on the UI thread. The foreground may come as a base64
 * string. That string is decoded first and then passed to the bitmap overload, so this path runs
 * two pool tasks in sequence. A null callback is replaced by a no-op one.
 */
package com.altelix.android.cvengine.managers.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class ImageStitcher {
    private final static OnCompleteCallback _defaultCallback = new OnCompleteCallback() {
        @Override
        public void onComplete(Bitmap bitmap) {
        }

        @Override
        public void onError(@NonNull String error) {

        }
    };

    public interface OnCompleteCallback {
        void onComplete(Bitmap bitmap);
        void onError(@NonNull String error);
    }

    private static OnCompleteCallback ensureNonNullCallback(final OnCompleteCallback callback) {
        if (callback == null) {
            return _defaultCallback;
        }
        return callback;
    }

    private static Bitmap getBitmap(final String data) {
        // Drops everything up to the first comma, such as a data URL prefix ending in "base64,".
        // With no comma, indexOf gives -1 and the whole string is decoded.
        String image = data.substring(data.indexOf(",") + 1);
        byte[] decodeArray = Base64.decode(image.getBytes(), Base64.DEFAULT);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bitmap is decoded as mutable. decodeByteArray returns null for bytes it cannot read,
        // and stitch reports that null as an error.
        options.inMutable = true;
        return BitmapFactory.decodeByteArray(decodeArray, 0, decodeArray.length, options);
    }

    private static Bitmap join(final Bitmap src, final Bitmap overlay) {
        // The output takes the smaller width and the smaller height of the two inputs.
        int resultWidth = src.getWidth() < overlay.getWidth() ? src.getWidth() : overlay.getWidth();
        int resultHeight = src.getHeight() < overlay.getHeight() ? src.getHeight() : overlay.getHeight();

        Bitmap srcScaled = src;
        Bitmap overlayScaled = overlay;
        // Scaling happens only when both the widths and the heights differ. For a 1080x1920
        // background and a 720x1280 overlay, both are scaled to 720x1280. For 1080x1920 and
        // 1080x1280, neither is scaled and both are drawn at the origin of a 1080x1280 canvas, so
        // the lower part of the background falls outside it.
        if (src.getWidth() != overlay.getWidth() && src.getHeight() != overlay.getHeight()) {
            srcScaled = Bitmap.createScaledBitmap(src, resultWidth, resultHeight, false);
            overlayScaled = Bitmap.createScaledBitmap(overlay, resultWidth, resultHeight, false);
        }

        Bitmap bOverlay = Bitmap.createBitmap(resultWidth, resultHeight, overlayScaled.getConfig());
        Canvas canvas = new Canvas(bOverlay);

        canvas.drawBitmap(srcScaled, new Matrix(), null);
        // Drawn second, the overlay lies on top of the background.
        canvas.drawBitmap(overlayScaled, new Matrix(), null);

        return bOverlay;
    }

    public static void stitch(@NonNull final Bitmap background, @NonNull final String foregroundBase64, @Nullable OnCompleteCallback callback) {
        final OnCompleteCallback cb = ensureNonNullCallback(callback);

        ThreadManager.run(() -> {
            Bitmap foreground;
            try {
                foreground = getBitmap(foregroundBase64);
            } catch (Exception e) {
                String error = e.getMessage();
                ThreadManager.runOnUiThread(() -> cb.onError(error));
                return;
            }

            if (foreground != null)
            {
                ImageStitcher.stitch(background, foreground, cb);
            } else {
                ThreadManager.runOnUiThread(() ->cb.onError("ImageStitcher - Failed to stitch Bitmaps."));
            }
        });
    }

    public static void stitch(@NonNull final Bitmap background, @NonNull final Bitmap foreground, @Nullable OnCompleteCallback callback) {
        final OnCompleteCallback cb = ensureNonNullCallback(callback);

        ThreadManager.run(() -> {
            try {
                Bitmap bitmap = ImageStitcher.join(background, foreground);
                ThreadManager.runOnUiThread(() -> cb.onComplete(bitmap));
            } catch (Exception e) {
                String error = e.getMessage();
                ThreadManager.runOnUiThread(() -> cb.onError(error));
            }
        });
    }
}
