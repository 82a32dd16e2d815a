/*
 * Defines the Base64 operations as an interface and implements them with android.util.Base64,
 * always using NO_WRAP and UTF-8 text. Each method starts from the caller's fail string and
 * replaces it only when conversion succeeds. Errors are therefore logged and the fail string is
 * returned instead of an exception.
 */
package com.altelix.android.altelix.json;

import android.util.Base64;

import com.altelix.android.altelix.debug.Debug;

public final class AltelixBase64Method
{
    public interface AltelixBase64Type
    {
        String decode(final String encodedString, final String failString);
        String encode(final String stringToEncode, final String failString);
        String encode(final byte[] stream, final String failString);
    }

    public static class AltelixBase64Android implements AltelixBase64Type
    {
        @Override
        public final String decode(final String base64String, final String failString) {
            String decodedString = failString;

            try {
                // always force UTF-8 character set
                decodedString = new String(Base64.decode(base64String.getBytes(charSet), Base64.NO_WRAP),charSet);
            }
            catch (Exception e) {
                Debug.LogError("AltelixBase64::decode::Failed to use android util BASE64.");
            }

            return decodedString;
        }

        @Override
        public final String encode(final String jsonString, final String failString) {
            String encodedString = failString;

            try {
                // always force UTF-8 character set
                encodedString = encode(jsonString.getBytes(charSet), failString);
            }
            catch (Exception e) {
                Debug.LogError("AltelixBase64::encode::Failed to use android util BASE64.");
            }

            return encodedString;
        }

        @Override
        public final String encode(final byte[] stream, final String failString) {
            String encodedString = failString;

            try {
                encodedString = Base64.encodeToString(stream, Base64.NO_WRAP);
            }
            catch (Exception e) {
                Debug.LogError("AltelixBase64::encode::stream::Failed to use android util BASE64.");
            }

            return encodedString;
        }

        private static final String charSet = "UTF-8";
    }
}
