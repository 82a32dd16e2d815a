/*
 * Builds bitmaps from several sources (a view's drawing cache, a base64 image string, RGBA pixels
 * read from a GL surface, raw alpha bytes), overlays two of them at a common size, and encodes or
 * writes the results into the public Pictures directory, asking the media scanner to index each
 * written file. The two capture methods share one flow: they refuse to start while isProcessing is
 * set, set it and notify listeners, decode and join the images on a worker thread, write a
 * timestamped PNG, and clear the flag once the media scan reports the path. Listener callbacks are
 * posted to the UI thread. The remaining helpers keep no state and can be called on their own.
 */
package com.altelix.android.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.opengl.GLException;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicConvolve3x3;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.View;

import com.altelix.android.AltelixMain;
import com.altelix.android.cvengine.managers.util.ThreadManager;
import com.altelix.android.altelix.debug.Debug;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

/**
 * Static helpers that turn GL reads, views and base64 images into bitmaps, composite them and
 * write them to the public Pictures directory. Only one capture runs at a time, tracked by
 * isProcessing.
 */
@SuppressWarnings({"WeakerAccess", "UnusedReturnValue", "unused"})
public final class ScreenshotManager {
    // Callbacks around a capture: onScreenshotRequest once a capture has been accepted, and
    // onScreenshotCaptured with the scanned file path once the file is written and indexed. A
    // capture that throws sends no onScreenshotCaptured call.
    public interface ScreenshotListener {
        void onScreenshotRequest();
        void onScreenshotCaptured(String path);
    }

    public static final int QUALITY = 100;

    // Volatile because it is set on the calling thread and cleared from the media-scan callback or
    // a failed worker, while other threads read it through isTakingScreenshot().
    private static volatile boolean isProcessing = false;
    // Registered listeners; addListener drops nulls, and this class offers no way to remove an
    // entry.
    private static final List<ScreenshotListener> listeners = new ArrayList<>();

    public static final void addListener(final ScreenshotListener listener) {
        if (listener == null)
            return;

        listeners.add(listener);
    }

    public static final boolean isTakingScreenshot() {
        return isProcessing;
    }

    // Sets the busy flag before anything else, so a second capture call returns early even while
    // listeners are still being notified; with no listeners the flag is still set and only the
    // notification is skipped.
    private static final void processTakingScreenshot() {
        isProcessing = true;

        if (listeners.isEmpty())
            return;

        ThreadManager.runOnUiThread(()->{
            for (ScreenshotListener listener : listeners) {
                if (listener != null)
                    listener.onScreenshotRequest();
            }
        });
    }

    // Called from the media-scan completion callback. The flag is cleared on that callback's
    // thread before the listeners are posted, so a listener may start the next capture from
    // onScreenshotCaptured.
    private static final void finishTakingScreenshot(final String path) {
        isProcessing = false;

        ThreadManager.runOnUiThread(()->{
            Debug.Log("ScreenshotManager - finishTakingScreenshot - Path - " + path);
            for (ScreenshotListener listener : listeners) {
                if (listener != null)
                    listener.onScreenshotCaptured(path);
            }
        });
    }

    // Reads the view through its drawing cache, which is enabled only for this read; the bitmap is
    // taken before the cache is disabled, because disabling it releases the cached bitmap.
    private static final Bitmap getBitmap(final View view) {
        view.setDrawingCacheEnabled(true);
        Bitmap view_bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);
        return view_bitmap;
    }

    // Decodes a data-URL style string: everything up to and including the first comma is skipped,
    // so for "data:image/png;base64,XYZ" only "XYZ" is decoded. With no comma, indexOf gives -1,
    // decoding starts at 0 and the whole string is used. Returns null when the bytes are not a
    // decodable image, which makes join throw in the callers.
    public static final Bitmap getBitmap(final StringBuilder screenshot_base64) {
        int base64_start = screenshot_base64.indexOf(",") + 1;
        byte[] data = Base64.decode(screenshot_base64.substring(base64_start).getBytes(), Base64.DEFAULT);

        // Decode into a mutable Bitmap
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;

        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    // Converts a bottom-up RGBA pixel dump, as glReadPixels returns it, into an upright ARGB_8888
    // bitmap; pixel_data must hold at least width*height ints.
    public static final Bitmap getBitmap(final int x, final int y,
                                               final int width, final int height, final int[] pixel_data)
            throws OutOfMemoryError {

        try {
            // A separate output array is used because each row is written to its mirrored
            // position, which would overwrite rows not yet read if done in place.
            int[] pixels_reversed = new int[width * height];

            for (int yy = 0; yy < height; ++yy) {
                int pre = yy * width;
                // GL rows start at the bottom and bitmap rows at the top, so source row yy lands
                // in row height-yy-1; with height 4, row 0 goes to row 3 and row 3 to row 0.
                int nextPre = (height - yy - 1) * width;

                for (int xx = 0; xx < width; ++xx) {
                    int value = pixel_data[pre + xx];
                    // Swaps bits 0-7 with bits 16-23 and keeps alpha and green: 0xFF112233 gives
                    // blue 0x11, red 0x330000, and pic 0xFF002200|0x330000|0x11 = 0xFF332211,
                    // putting red and blue where the ARGB int layout expects them.
                    int blue = (value >> 16) & 0xff;
                    int red = (value << 16) & 0x00ff0000;
                    int pic = (value & 0xff00ff00) | red | blue;
                    pixels_reversed[nextPre + xx] = pic;
                }
            }
            return Bitmap.createBitmap(pixels_reversed, width, height, Bitmap.Config.ARGB_8888);
        }
        catch (GLException gle) {
            Debug.LogError("ScreenshotManager::getBitmap::GL Error::" + gle.toString());
            return null;
        }
    }

    // Treats the bytes as one alpha value per pixel and copies them into an ALPHA_8 bitmap;
    // pixel_data needs at least width*height bytes, otherwise copyPixelsFromBuffer throws.
    public static final Bitmap getAlphaBitmap(final int x, final int y,
                                         final int width, final int height,
                                         final byte[] pixel_data)
            throws OutOfMemoryError {

         ByteBuffer buffer = ByteBuffer.wrap(pixel_data);
         Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
         bitmap.copyPixelsFromBuffer(buffer);
         return bitmap;
    }

    // Overlays bitmap2 on bitmap1 at the top-left corner, on a canvas whose width and height are
    // each the smaller of the pair. Both inputs are rescaled only when width and height both
    // differ: 1080x1920 with 720x1280 scales both to 720x1280, while 1080x1920 with 1080x1280
    // draws both unscaled on a 1080x1280 canvas, so bitmap1 loses its bottom 640 rows. The result
    // takes bitmap2's config.
    public static final Bitmap join(final Bitmap bitmap1, final Bitmap bitmap2) {
        int width = 0;
        int height = 0;

        if (bitmap1.getWidth() < bitmap2.getWidth())
            width = bitmap1.getWidth();
        else
            width = bitmap2.getWidth();

        if (bitmap1.getHeight() < bitmap2.getHeight())
            height = bitmap1.getHeight();
        else
            height = bitmap2.getHeight();

        Bitmap bitmap1_resized = bitmap1;
        Bitmap bitmap2_resized = bitmap2;

        if ((bitmap1.getWidth() != bitmap2.getWidth()) && (bitmap1.getHeight() != bitmap2.getHeight())) {
            bitmap1_resized = Bitmap.createScaledBitmap(bitmap1_resized, width, height, false);
            bitmap2_resized = Bitmap.createScaledBitmap(bitmap2_resized, width, height, false);
        }

        Bitmap bitmap_final = Bitmap.createBitmap(width, height, bitmap2_resized.getConfig());
        Canvas canvas = new Canvas(bitmap_final);
        // Order matters: bitmap1 is the background and bitmap2 is painted over it wherever it is
        // not transparent.
        canvas.drawBitmap(bitmap1_resized, new Matrix(), null);
        canvas.drawBitmap(bitmap2_resized, new Matrix(), null);

        return bitmap_final;
    }

    // Saves the overlay of a caller-supplied bitmap and a base64 image as a PNG and returns at
    // once; decoding, joining and writing run on a ThreadManager worker. On success the worker
    // recycles view_bitmap, so the caller must not use it afterwards.
    public static final void capture(final Bitmap view_bitmap, final StringBuilder user_bitmap_base64, boolean invert_bitmap) {
        // Only one capture at a time: a call made while one is running is logged and dropped, with
        // no listener callback.
        if (isTakingScreenshot()) {
            Debug.LogError("ScreenshotManager::capture::Error::Module is already processing a previous screenshot. Check via isTakingScreenshot().");
            return;
        }

        processTakingScreenshot();

        Date date = new Date();
        // no colons: they are not allowed in file names on external storage
        final String name = DateFormat.format("yyyy-MM-dd_hh-mm-ss", date).toString();

        // The file name is fixed before the hand-off, so it reflects the time of the request
        // rather than when the worker runs.
        ThreadManager.run(()->{
            try {
                Bitmap bitmap = getBitmap(user_bitmap_base64);
                final Bitmap bitmap_final = join(view_bitmap, bitmap);
                Debug.Log("ScreenshotManager::Generate Joined BitMap width = " + bitmap_final.getWidth() + " height = " + bitmap_final.getHeight());

                File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                // The name has one-second resolution. Two captures within the same second
                // therefore write to the same file.
                final File filename = new File(path, name + ".png");

                // The mkdirs result is ignored; if the directory still cannot be created, the
                // FileOutputStream below throws and the catch clears the flag.
                if (!path.exists()) {
                    path.mkdirs();
                }

                FileOutputStream fos = new FileOutputStream(filename);
                // PNG is lossless, so the quality value 80 does not change the output.
                if (!bitmap_final.compress(Bitmap.CompressFormat.PNG, 80, fos)) {
                    Debug.LogError("ScreenshotManager::capture::Failure::Failed to Compress BitMap to PNG Stream.");
                }

                fos.flush();
                fos.close();

                Activity activity = AltelixMain.getActivity();
                // The busy flag is cleared only when the scanner reports the file, not when the
                // write ends; finishTakingScreenshot receives the scanned path. The scanner reads
                // the written file, so the bitmaps below are no longer needed once the scan is
                // requested.
                MediaScannerConnection.scanFile(activity, new String[]{filename.toString()}, null, (path1, uri)-> finishTakingScreenshot(path1));

                // Release bitmap memory
                view_bitmap.recycle();
                bitmap.recycle();
                bitmap_final.recycle();
            }
            catch (Exception ex) {
                // Undecodable base64, a null decode result or a write error all end here, and no
                // onScreenshotCaptured is sent.
                Debug.LogError("ScreenshotManager::capture::Exception::" + ex.toString());
                // the failed capture is over, so the next one may start
                isProcessing = false;
            }

        });
    }

    // The rectangle must lie inside original, otherwise Bitmap.createBitmap throws
    // IllegalArgumentException.
    public static final Bitmap crop(final Bitmap original, final int x, final int y, final int width, final int height) {
        return Bitmap.createBitmap(original, x, y, width, height);
    }

    // Applies a 3x3 convolution to every RGBA channel with RenderScript. kernel holds nine
    // row-major coefficients, e.g. {0,-1,0,-1,5,-1,0,-1,0}, whose sum of 1 keeps overall
    // brightness. original must store four bytes per pixel to match the U8_4 element. A
    // RenderScript context is created and destroyed on each call.
    public static final Bitmap sharpen(final Bitmap original, final float[] kernel) {
        Bitmap sharpened_bitmap = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);

        RenderScript rs = RenderScript.create(AltelixMain.getContext());
        Allocation overlay_allocation = Allocation.createFromBitmap(rs, original);
        Allocation out_allocation = Allocation.createFromBitmap(rs, sharpened_bitmap);
        ScriptIntrinsicConvolve3x3 script = ScriptIntrinsicConvolve3x3.create(rs, Element.U8_4(rs));

        script.setInput(overlay_allocation);
        script.setCoefficients(kernel);
        script.forEach(out_allocation);

        // The convolution writes only into the allocation, so the pixels must be copied back
        // before the bitmap holds the result.
        out_allocation.copyTo(sharpened_bitmap);

        rs.destroy();
        return sharpened_bitmap;
    }

    /**
     * Converts the supplied Bitmap to an JPEG format byte representation
     * @param bitmap the bitmap to convert
     * @param quality the quality (1 to 100) to convert to
     * @return the byte array of format JPEG
     */
    public static final byte[] toJPEG(final Bitmap bitmap, final int quality) {
        // A null bitmap yields an empty array rather than an exception; toPNG and toWebP have no
        // such check.
        if (bitmap == null)
            return new byte[0];

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    // quality is ignored for PNG because the format is lossless.
    public static final byte[] toPNG(final Bitmap bitmap, final int quality) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        bitmap.compress(Bitmap.CompressFormat.PNG, quality, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    // Same as toJPEG but encodes WEBP, and has no null check.
    public static final byte[] toWebP(final Bitmap bitmap, final int quality) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        bitmap.compress(Bitmap.CompressFormat.WEBP, quality, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    // Defaults to WEBP, so the file gets the .webp extension.
    public static final void save(final Bitmap bitmap, final int quality, final String filename) {
        save(bitmap, quality, filename, Bitmap.CompressFormat.WEBP);
    }

    // Writes the bitmap into the public Pictures directory, named filename or, when filename is
    // null, a timestamp, plus an extension matching format, then asks the media scanner to index
    // it. Unlike capture it runs on the calling thread, ignores isProcessing and notifies no
    // listeners; errors are only logged.
    public static final void save(final Bitmap bitmap, final int quality, final String filename, final Bitmap.CompressFormat format) {
        if (bitmap == null)
            return;

        Date date = new Date();
        // no colons: they are not allowed in file names on external storage
        final String name = DateFormat.format("yyyy-MM-dd_hh-mm-ss", date).toString();

        try {
            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

            String new_filename = name;

            // either filename is set or we will use a default
            if (filename != null) {
                // filename is used as given, without an extension; the matching one is appended
                // below.
                new_filename = filename;
            }

            // Any format other than WEBP or JPEG gets .png.
            String extension = ".png";

            if (format == Bitmap.CompressFormat.WEBP) {
                extension = ".webp";
            }
            else if (format == Bitmap.CompressFormat.JPEG) {
                extension = ".jpeg";
            }

            // An existing file with the same name is overwritten.
            final File filehandle = new File(path, new_filename + extension);

            if (!path.exists()) {
                path.mkdirs();
            }

            FileOutputStream fos = new FileOutputStream(filehandle);

            if (!bitmap.compress(format, quality, fos)) {
                Debug.LogError("ScreenshotManager::capture::Failure::Failed to Compress BitMap to JPEG Stream.");
            }

            fos.flush();
            fos.close();

            Activity activity = AltelixMain.getActivity();
            // The scan callback only logs the indexed path.
            MediaScannerConnection.scanFile(activity, new String[]{filehandle.toString()}, null, (path1, uri)-> {
                Debug.Log("Finished Saving Image -> " + path1);
            });
        }
        catch (Exception ex) {
            Debug.LogError("ScreenshotManager::save::Exception::" + ex.toString());
        }
    }

    // Same flow as the Bitmap overload, except that the first image is read back from the GL
    // surface's framebuffer.
    public static final void capture(final GLSurfaceView gl_surface_view, final StringBuilder user_bitmap_base64, boolean invert_bitmap) {
        if (isTakingScreenshot()) {
            Debug.LogError("ScreenshotManager::capture::Error::Module is already processing a previous screenshot. Check via isTakingScreenshot().");
            return;
        }

        processTakingScreenshot();

        Date date = new Date();
        // no colons: they are not allowed in file names on external storage
        final String name = DateFormat.format("yyyy-MM-dd_hh-mm-ss", date).toString();

        // glReadPixels needs the GL context, which is current on the renderer thread, so the read
        // is queued there; everything after the read goes to a worker so the renderer thread is
        // held only for the read.
        gl_surface_view.queueEvent(()->{
            EGL10 egl = (EGL10) EGLContext.getEGL();
            GL10 gl = (GL10) egl.eglGetCurrentContext().getGL();

            // Reads the whole surface from the bottom-left origin.
            int width = gl_surface_view.getWidth();
            int height = gl_surface_view.getHeight();

            int[] pixel_data = new int[width * height];
            IntBuffer pixel_buffer = IntBuffer.wrap(pixel_data);
            pixel_buffer.position(0);

            // Each pixel's four unsigned RGBA bytes fill exactly one int, so width*height ints
            // hold the full frame.
            gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixel_buffer);

            // pixel_data is not used again on the GL thread, so the worker reads it without a
            // copy.
            ThreadManager.run(()->{
                try {
                    // Flips the rows and swaps red and blue to get an upright ARGB bitmap.
                    Bitmap view_bitmap = getBitmap(0, 0, width, height, pixel_data);

                    Bitmap bitmap = getBitmap(user_bitmap_base64);
                    final Bitmap bitmap_final = join(view_bitmap, bitmap);
                    Debug.Log("ScreenshotManager::Generate Joined BitMap width = " + bitmap_final.getWidth() + " height = " + bitmap_final.getHeight());

                    File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    final File filename = new File(path, name + ".png");

                    if (!path.exists()) {
                        path.mkdirs();
                    }

                    FileOutputStream fos = new FileOutputStream(filename);
                    if (!bitmap_final.compress(Bitmap.CompressFormat.PNG, 80, fos)) {
                        Debug.LogError("ScreenshotManager::capture::Failure::Failed to Compress BitMap to JPEG Stream.");
                    }

                    fos.flush();
                    fos.close();

                    Activity activity = AltelixMain.getActivity();
                    // As in the other overload, the busy flag is cleared only once the scan
                    // completes.
                    MediaScannerConnection.scanFile(activity, new String[]{filename.toString()}, null, (path1, uri)-> finishTakingScreenshot(path1));

                    // Release bitmap memory
                    view_bitmap.recycle();
                    bitmap.recycle();
                    bitmap_final.recycle();
                }
                catch (Exception ex) {
                    Debug.LogError("ScreenshotManager::capture::Exception::" + ex.toString());
                    // the failed capture is over, so the next one may start
                    isProcessing = false;
                }

            });
        });
    }
}
