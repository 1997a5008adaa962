/*
 * Static helpers for reading clocks, merging lists, running tasks in the background and decrypting
 * a Base64 payload with a password-derived key. Decryption converts the hex IV and salt through
 * hexToBytes, derives a key and streams the ciphertext through a CipherInputStream. Algorithm
 * names, the charset and log texts come from the private decoder, which runs under the shared
 * DecoderState lock. Failures are logged through ErrorLogger rather than thrown, so decryptAes
 * returns whatever text it collected, possibly an empty string.
 */
package com.ironsource.adqualitysdk.sdk.connectivity;

import android.graphics.Color;
import android.os.SystemClock;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;

public class SdkUtils {
    // Keys for the embedded string decoder.
    private static char key0 = '\n';
    private static char key1 = '\uc04d';
    private static char key2 = '\u452f';
    private static char key3 = '\ue3ef';
    // Counters that only steer the branches below.
    private static int shadowCounter = 0;
    private static int counter = 1;

    /**
     * Time since boot, which keeps counting during sleep and is not affected by wall-clock
     * changes.
     */
    public static long elapsedRealtime() {
        int i2 = counter + 29;
        shadowCounter = i2 % 128;
        if (i2 % 2 != 0) {
            SystemClock.elapsedRealtime();
            throw null;
        }
        return SystemClock.elapsedRealtime();
    }

    // Decrypts a Base64 payload (its first 16 bytes skipped) with a key derived from the password and hex salt, using the hex IV.
    public static String decryptAes(String str, String str2, String str3, String str4) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            // Flag 0 is Base64.DEFAULT.
            byte[] decode = Base64.decode(str.getBytes(), 0);
            // For example, a 48-byte decoded buffer leaves 32 bytes of ciphertext; a buffer
            // shorter than 16 bytes makes copyOfRange throw, and the outer catch logs it.
            byte[] copyOfRange = Arrays.copyOfRange(decode, 16, decode.length);
            InputStream cipherInputStream = null;
            try {
                byte[] iv = hexToBytes(str3);
                byte[] salt = hexToBytes(str4);
                Cipher instance = Cipher.getInstance(decrypt("", 20 - (ViewConfiguration.getTapTimeout() >> 16)).intern());
                // One iteration and a 256-bit key length; the salt bytes come from the hex string.
                PBEKeySpec keySpec = new PBEKeySpec(str2.toCharArray(), salt, 1, 256);
                // Mode 2 is Cipher.DECRYPT_MODE; only the first getBlockSize() IV bytes are used,
                // so a 16-byte block needs at least 32 hex characters of IV, or IvParameterSpec
                // throws into the inner catch.
                instance.init(2, SecretKeyFactory.getInstance(decrypt("", 33 - TextUtils.indexOf("", '0', 0, 0)).intern(), decrypt("", TextUtils.getTrimmedLength("") + 2).intern()).generateSecret(keySpec), new IvParameterSpec(iv, 0, instance.getBlockSize()));
                cipherInputStream = new CipherInputStream(new ByteArrayInputStream(copyOfRange), instance);
                decrypt("", KeyEvent.keyCodeFromString("") + 5).intern();
                byte[] bArr = new byte[8192];
                int read = cipherInputStream.read(bArr);
                // Reads until the stream returns -1, decoding each chunk of up to 8192 bytes into
                // the builder.
                while (read >= 0) {
                    stringBuilder.append(new String(bArr, 0, read, decrypt("", Color.argb(0, 0, 0, 0) + 5).intern()));
                    read = cipherInputStream.read(bArr);
                    shadowCounter = (counter + 55) % 128;
                }
            } catch (Throwable th) {
                // Covers key setup and reading; text appended before the failure stays in the
                // result.
                ErrorLogger.log(decrypt("", 14 - KeyEvent.normalizeMetaState(0)).intern(), decrypt("", AndroidCharacter.getMirror('0') - 25).intern(), th, false);
            } finally {
                // Closing in finally releases the stream on both success and failure.
                if (cipherInputStream != null) {
                    try {
                        cipherInputStream.close();
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable th) {
            ErrorLogger.log(decrypt("", View.MeasureSpec.getSize(0) + 14).intern(), decrypt("", 27 - View.MeasureSpec.getSize(0)).intern(), th, false);
        }
        return stringBuilder.toString();
    }

    /**
     * Wall-clock epoch milliseconds taken through Calendar, so the value follows system clock
     * changes, unlike elapsedRealtime.
     */
    public static long currentTimeMillis() {
        shadowCounter = (counter + 89) % 128;
        long timeInMillis = Calendar.getInstance().getTimeInMillis();
        shadowCounter = (counter + 39) % 128;
        return timeInMillis;
    }

    /**
     * Duplicates are dropped through a HashSet, so the result order is unspecified: [a, b] and [b,
     * c] give a, b and c in some order. list2 may be null; list is passed to the HashSet
     * constructor directly.
     */
    public static List mergeUnique(List list, List list2) {
        Set set = new HashSet(list);
        if (list2 != null) {
            int i2 = counter + 45;
            shadowCounter = i2 % 128;
            if (i2 % 2 != 0) {
                set.addAll(list2);
                int i3 = 81 / 0;
            } else {
                set.addAll(list2);
            }
        }
        ArrayList arrayList = new ArrayList(set);
        shadowCounter = (counter + 93) % 128;
        return arrayList;
    }

    /**
     * Each call creates a new single-thread executor for the task; if submission throws, the error
     * is logged and the method returns.
     */
    public static void runInBackground(ReceiverTask receiverTask) {
        shadowCounter = (counter + 13) % 128;
        try {
            Executors.newSingleThreadExecutor().execute(receiverTask);
        } catch (Throwable th) {
            long uptimeMillis = SystemClock.uptimeMillis();
            String tag = decrypt("", (uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1) + 13).intern();
            float scrollFriction = ViewConfiguration.getScrollFriction();
            ErrorLogger.log(tag, decrypt("", 27 - (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1)).intern(), th, false);
            return;
        }
        counter = (shadowCounter + 41) % 128;
    }

    /**
     * Turns hex text into bytes, two characters per byte, producing length / 2 bytes: "1aff" gives
     * {0x1a, (byte) 0xff}.
     */
    private static byte[] hexToBytes(String str) {
        counter = (shadowCounter + 111) % 128;
        int length = str.length();
        byte[] bArr = new byte[(length / 2)];
        shadowCounter = (counter + 67) % 128;
        int i2 = 0;
        while (i2 < length) {
            int i3 = counter + 65;
            shadowCounter = i3 % 128;
            if (i3 % 2 != 0) {
                bArr[i2 % 3] = (byte) (Character.digit(str.charAt(i2), 55) - 4 << Character.digit(str.charAt(i2), 50));
                i2 += 126;
                continue;
            }
            // High digit shifted left by 4 plus low digit: "1a" gives 1 * 16 + 10 = 26.
            bArr[i2 / 2] = (byte) ((Character.digit(str.charAt(i2), 16) << 4) + Character.digit(str.charAt(i2 + 1), 16));
            i2 += 2;
        }
        return bArr;
    }

    // Decodes an embedded string two chars at a time and cuts the result to the given length.
    private static String decrypt(String str, int i2) {
        char[] charArray = (char[]) (str != null ? str.toCharArray() : null);
        // The lock guards DecoderState.position, which is static and shared with the other
        // decoders.
        synchronized (DecoderState.lock) {
            char[] cArr = new char[charArray.length];
            DecoderState.position = 0;
            char[] cArr2 = new char[2];
            // Input is consumed in pairs, so its length must be even.
            while (DecoderState.position < charArray.length) {
                cArr2[0] = charArray[DecoderState.position];
                cArr2[1] = charArray[DecoderState.position + 1];
                int i3 = 58224;
                // Each pair goes through 16 rounds that subtract mixes of the other character with
                // the four key characters; the round value starts at 58224 and drops by 40503 each
                // round.
                for (int i4 = 0; i4 < 16; i4++) {
                    char c2 = cArr2[1];
                    char c3 = cArr2[0];
                    char c4 = (char) (c2 - (c3 + i3 ^ (c3 << 4) + key0 ^ (c3 >>> 5) + key1));
                    cArr2[1] = c4;
                    int i5 = c4 + i3 ^ (c4 << 4) + key2;
                    cArr2[0] = (char) (c3 - ((c4 >>> 5) + key3 ^ i5));
                    i3 -= 40503;
                }
                cArr[DecoderState.position] = cArr2[0];
                cArr[DecoderState.position + 1] = cArr2[1];
                DecoderState.position += 2;
            }
            // Keeps only the first i2 decoded characters; i2 must not exceed the input length.
            return new String(cArr, 0, i2);
        }
    }
}
