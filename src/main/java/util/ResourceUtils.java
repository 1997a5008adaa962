package util;

import android.util.Base64;

/**
 * Base64 for the request payloads: encode gives one line, decode takes lines or one.
 */
public class ResourceUtils {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(byte[] data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
