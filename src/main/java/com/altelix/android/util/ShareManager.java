/*
 * Shares an overlay of a bitmap and a base64 image through the system chooser. On a ThreadManager
 * worker it joins the two images with ScreenshotManager, writes a timestamped JPEG to the public
 * Pictures directory, and once the media scanner returns a URI it sends an ACTION_SEND intent
 * carrying that URI plus any non-null ShareData fields. It has no busy flag like
 * ScreenshotManager's, so overlapping calls each run.
 */
package com.altelix.android.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.text.format.DateFormat;

import com.altelix.android.AltelixMain;
import com.altelix.android.cvengine.managers.util.ThreadManager;
import com.altelix.android.altelix.debug.Debug;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

@SuppressWarnings({"unused", "WeakerAccess"})
public final class ShareManager {
    // Shares with no title, subject or text.
    public static final void share(final Bitmap view_bitmap, final StringBuilder user_bitmap_base64) {
        share(view_bitmap, user_bitmap_base64, null);
    }

    // Returns at once. After the file is written the worker recycles the caller's view_bitmap, so
    // it must not be used afterwards. Failures are only logged, and then no chooser appears.
    public static final void share(final Bitmap view_bitmap, final StringBuilder user_bitmap_base64, final ShareData shareData) {
        Date date = new Date();
        // no colons: they are not allowed in file names on external storage
        final String name = DateFormat.format("yyyy-MM-dd_hh-mm-ss", date).toString();

        ThreadManager.run(()-> {
            try {
                Bitmap bitmap = ScreenshotManager.getBitmap(user_bitmap_base64);
                final Bitmap bitmap_final = ScreenshotManager.join(view_bitmap, bitmap);
                Debug.Log("ShareManager::share::Generate Joined BitMap width = " + bitmap_final.getWidth() + " height = " + bitmap_final.getHeight());

                File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                final File filename = new File(path, name + ".jpeg");

                if (!path.exists()) {
                    path.mkdirs();
                }

                // try-with-resources closes the stream even if compress throws; JPEG at quality 60
                // gives a smaller file than the lossless PNG that capture writes.
                try (FileOutputStream fos = new FileOutputStream(filename)) {
                    if (!bitmap_final.compress(Bitmap.CompressFormat.JPEG, 60, fos)) {
                        Debug.LogError("ShareManager::share::Failure::Failed to Compress BitMap to PNG Stream.");
                    }

                    fos.flush();
                }

                Activity activity = AltelixMain.getActivity();
                // The intent is built inside the scan callback because the URI to share is the one
                // the scanner returns for the file.
                MediaScannerConnection.scanFile(activity, new String[]{filename.toString()}, null, (path1, uri)-> {
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);
                    if (shareData != null) {
                        if (shareData.text != null) {
                            share.putExtra(Intent.EXTRA_TEXT, shareData.text);
                        }
                        if (shareData.subject != null) {
                            share.putExtra(Intent.EXTRA_SUBJECT, shareData.subject);
                        }
                        if (shareData.title != null) {
                            share.putExtra(Intent.EXTRA_TITLE, shareData.title);
                        }
                    }
                    share.putExtra(Intent.EXTRA_STREAM, uri);

                    share.setType("image/*");
                    // Grants the receiving app read access to the shared URI.
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(Intent.createChooser(share, "send"));
                });

                // Release bitmap memory
                view_bitmap.recycle();
                bitmap.recycle();
                bitmap_final.recycle();

                // Logged once the file is written and the scan has been requested; the chooser may
                // appear later, from the scan callback.
                Debug.Log("ShareManager::share::Completed.");
            }
            catch (Exception ex) {
                Debug.LogError("ShareManager::share::Exception::" + ex.toString());
            }
        });
    }
}
