/*
 * Checks the form an image POST builds: plain params pass through, a null map is accepted, the
 * image replaces any "file" value as Base64 JPEG, and a second getParams gives the same form.
 */
package com.altelix.android.http.post;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The form an image POST sends. */
@RunWith(RobolectricTestRunner.class)
public class HttpImagePostTest {
    @Test
    public void theImageGoesAsBase64JpegOverAnyFileParamOnce() throws Exception {
        HttpImagePost post = new HttpImagePost("https://localhost:8443/api/v2/triggertext/find", Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888), null);
        post.addParam("application_id", "altelix-demo");
        post.addParam(Map.of("file", "not the picture", "other", "kept"));
        post.addParam(null);

        Map<String, String> form = post.getParams();
        assertEquals("altelix-demo", form.get("application_id"));
        assertEquals("kept", form.get("other"));
        // Decoding back to a 30-pixel-wide bitmap shows the JPEG holds the given image, not the
        // supplied string.
        byte[] jpeg = Base64.decode(form.get("file"), Base64.NO_WRAP);
        assertEquals(30, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());

        // a retry, after the request was recycled, sends the same form
        assertEquals(form, post.getParams());
    }
}
