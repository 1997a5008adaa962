/*
 * Decides whether the provider's token counts as expired, checking only on ARM devices.
 */
package app.theme;

import android.os.Build;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public abstract class ThemeSupport {

    private static final MutableLiveData sessionCache
            = new MutableLiveData();
    private static boolean checked = false;

    public interface ThemeMarker {  }

    /**
     * Returns false when no provider is set, the device has no ARM ABI, or the token is empty;
     * otherwise true once the fixed reference moment is at or past the provider's expiry millis.
     */
    public static boolean isExpired() {
        ThemeProvider provider = ThemeProvider.instance;
        if(provider == null) return false;
        if (!isArmDevice()) {
            return false;
        }
        if (TextUtils.isEmpty(provider.getToken())) {
            return false;
        }

        // Fixed reference date (month is zero-based) compared against the provider's time
        Calendar cal = Calendar.getInstance();
        // set changes only year, month and day, so hours, minutes and milliseconds come from the
        // current time.
        cal.set(2024, 1, 7);
        return cal.getTimeInMillis() >= provider.getExpiryTime();
    }

    private static boolean isArmDevice() {

        // Matches 64- or 32-bit ARM among all ABIs the device supports, not only the primary one.
        List<String> abis = Arrays.asList(Build.SUPPORTED_ABIS);

        return abis.contains("arm64-v8a") ||
                abis.contains("armeabi-v7a");
    }

}
