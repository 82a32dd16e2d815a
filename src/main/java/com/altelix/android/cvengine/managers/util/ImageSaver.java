/*
 * Saves a bitmap into the device's image gallery through MediaStore on a ThreadManager pool
 * thread. It reports the resulting Uri, or an error message, back on the UI thread. A null
 * callback is swapped for a no-op one, so the worker never needs null checks.
 */
package com.altelix.android.cvengine.managers.util;

import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;

import com.altelix.android.AltelixMain;

import java.util.Date;

public final class ImageSaver {
    private final static OnCompleteCallback _defaultCallback = new OnCompleteCallback() {
        @Override
        public void onComplete(Uri uri) {

        }

        @Override
        public void onCompleteScanned(Uri uri) {
        }

        @Override
        public void onError(@NonNull String error) {
        }
    };

    public interface OnCompleteCallback {
        void onComplete(Uri uri);
        void onCompleteScanned(Uri uri);
        void onError(@NonNull String error);
    }

    private static OnCompleteCallback ensureNonNullCallback(final OnCompleteCallback callback) {
        if (callback == null) {
            return _defaultCallback;
        }
        return callback;
    }

    public static void save(@NonNull final Bitmap bitmap) {
        ImageSaver.save(bitmap, null);
    }

    public static void save(@NonNull final Bitmap bitmap, OnCompleteCallback callback) {
        final OnCompleteCallback cb = ensureNonNullCallback(callback);

        final Date date = new Date();
        // The title is taken when save is called, before the work is queued, so it reflects when
        // the save was requested rather than when the insert runs.
        final String title = DateFormat.format("yyyy-MM-dd_hh:mm:ss", date).toString();

        ThreadManager.run(() -> {
            try {
                // The formatted date becomes the image title. Any exception here, including one
                // from the activity lookup, is routed to onError with its message.
                final String insertedUri = MediaStore.Images.Media.insertImage(AltelixMain.getActivity().getContentResolver(), bitmap, title, null);
                final Uri uri = Uri.parse(insertedUri);

                // Both outcomes are delivered through runOnUiThread, so callers receive them on
                // the main thread.
                ThreadManager.runOnUiThread(() -> cb.onComplete(uri));
            } catch (Exception e) {
                final String error = e.getMessage();
                ThreadManager.runOnUiThread(() -> cb.onError(error));
            }
        });
    }
}
