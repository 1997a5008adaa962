/*
 * String helpers for version comparison, regex matching and simple length and format checks. The
 * regular expressions and separators they use are produced at run time by decode, a block cipher
 * over int arrays guarded by BlockCipherState.lock. findAllInPatterns, findFirstInPatterns,
 * findMatches and findFirstMatch all reach collectMatches, which compiles the pattern and gathers
 * either whole matches or capture groups. The static flowIndex and flowCounter fields are updated
 * as a side effect of many methods and carry no results.
 */
package com.ironsource.adqualitysdk.sdk.connectivity;

import android.graphics.Color;
import android.media.AudioTrack;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public final class StringUtils {
    // Control-flow state; the parity of these values selects branches.
    private static int flowIndex;
    private static int flowCounter = 1;
    /**
     * Round keys for decode, which works on a clone so its reversals never change this field.
     */
    private static int[] cipherKey = {};

    /**
     * Both versions lose the characters matched by a decoded regex, are split on a decoded
     * separator and are compared part by part. Equal leading parts are skipped; at the first
     * differing part the numeric values decide, and if one list runs out first the longer list
     * wins. The result is -1, 0 or 1: parts [1, 2, 10] against [1, 2, 9] give 1, and [1, 2]
     * against [1, 2, 0] give -1. A differing part that is not an integer throws
     * NumberFormatException.
     */
    public static int compareVersions(String version, String otherVersion) {
        int[] encodedPattern = {-1736758645, 252604909, 311824095, 1951690287};
        int i = 0;
        float fraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
        String cleaned = version.replaceAll(decode(encodedPattern, 7 - (fraction > 0.0F ? 1 : fraction == 0.0F ? 0 : -1)).intern(), "");
        int[] encodedSeparator = {1210445784, 1494670586};
        long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
        String[] split = cleaned.split(decode(encodedSeparator, (elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1) + 1).intern());
        String replaceAll = otherVersion.replaceAll(decode(new int[]{}, (byte) KeyEvent.getModifierMetaStateMask() + 8).intern(), "");
        int[] otherEncodedSeparator = {1210445784, 1494670586};
        float minVolume = AudioTrack.getMinVolume();
        String[] split2 = replaceAll.split(decode(otherEncodedSeparator, 2 - (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1)).intern());
        for (; i < split.length; i++) {
            flowCounter = (flowIndex + 9) % 128;
            if (i >= split2.length || !split[i].equals(split2[i])) {
                break;
            }
            flowCounter = (flowIndex + 85) % 128;
        }
        // Reached when every part matched up to the shorter length, so only the count of parts is
        // left to compare.
        if (i >= split.length || i >= split2.length) {
            return Integer.signum(split.length - split2.length);
        }
        return Integer.signum(Integer.valueOf(split[i]).compareTo(Integer.valueOf(split2[i])));
    }

    /**
     * Runs each pattern over the whole string and concatenates all their matches in array order,
     * keeping duplicates. Entries are read with optString, so a missing entry becomes an empty
     * pattern, which matches once per position plus once at the end: three empty strings for "ab".
     */
    public static List<String> findAllInPatterns(String str, JSONArray patterns) {
        List<String> arrayList = new ArrayList<>();
        flowIndex = (flowCounter + 33) % 128;
        for (int i = 0; i < patterns.length(); i++) {
            flowCounter = (flowIndex + 125) % 128;
            arrayList.addAll(collectMatches(str, patterns.optString(i), false));
        }
        return arrayList;
    }

    public static String dropSuffix(String str, String suffix) {
        int state = flowCounter + 103;
        flowIndex = state % 128;
        // In the subtraction form the count removed is suffix.length() whatever the ending is:
        // "file.txt" with ".txt" gives "file", and so does "file.abc"; a suffix longer than str
        // makes substring throw.
        return state % 2 != 0 ? str.substring(0, str.length() << suffix.length()) : str.substring(0, str.length() - suffix.length());
    }

    /**
     * Tries the patterns in array order and returns the first match of the first pattern that
     * yields one, so an earlier pattern wins even if a later one matches earlier in the string;
     * null when none match or the array is empty.
     */
    public static String findFirstInPatterns(String str, JSONArray patterns, boolean wrap) {
        int i = 0;
        while (i < patterns.length()) {
            String match = findFirstMatch(str, patterns.optString(i), wrap);
            if (match != null) {
                flowCounter = (flowIndex + 105) % 128;
                return match;
            }
            i++;
            flowCounter = (flowIndex + 95) % 128;
        }
        return null;
    }

    /**
     * Every match of regex in str, with group handling as described for collectMatches.
     */
    public static List<String> findMatches(String str, String regex) {
        int state = flowIndex + 67;
        flowCounter = state % 128;
        return collectMatches(str, regex, false);
    }

    /**
     * With wrap set, the regex first passes through wrapPattern. Returns only the first item
     * collectMatches yields, which is null when group 1 of the first match took no part; also null
     * when nothing matches.
     */
    public static String findFirstMatch(String str, String regex, boolean wrap) {
        int state = flowIndex + 33;
        flowCounter = state % 128;
        if (state % 2 == 0) {
            throw null;
        }
        List<String> matches = collectMatches(str, wrap ? wrapPattern(regex) : regex, true);
        if (matches.size() > 0) {
            flowCounter = (flowIndex + 113) % 128;
            return matches.get(0);
        }
        return null;
    }

    // Adds the decoded prefix and suffix to the pattern where they are missing.
    private static String wrapPattern(String str) {
        flowCounter = (flowIndex + 29) % 128;
        // Null or empty patterns are returned unchanged.
        if (!TextUtils.isEmpty(str)) {
            int state = flowIndex + 77;
            flowCounter = state % 128;
            boolean hasPrefix;
            if (state % 2 == 0) {
                int[] encodedPrefix = {367902206, -534849214};
                TextUtils.indexOf("", "");
                hasPrefix = str.startsWith(decode(encodedPrefix, 0).intern());
            } else {
                hasPrefix = str.startsWith(decode(new int[]{}, 1 - TextUtils.indexOf("", "")).intern());
            }
            // Prefix and suffix are added independently, so a pattern that already has one only
            // gets the other.
            if (!hasPrefix) {
                str = new StringBuilder().append(decode(new int[]{}, 7 - TextUtils.indexOf("", '0', 0)).intern()).append(str).toString();
            }
            if (!str.endsWith(decode(new int[]{}, 1 - (ViewConfiguration.getMaximumDrawingCacheSize() >> 24)).intern())) {
                str = new StringBuilder().append(str).append(decode(new int[]{}, Color.blue(0) + 7).intern()).toString();
            }
        }
        flowIndex = (flowCounter + 75) % 128;
        return str;
    }

    /**
     * True only for a non-empty string no longer than maxLength: "abc" with 3 gives true and with
     * 2 gives false; a maxLength of 0 or below always gives false.
     */
    public static boolean hasValidLength(String str, int maxLength) {
        int state = flowCounter + 97;
        flowIndex = state % 128;
        if (state % 2 != 0) {
            boolean empty = TextUtils.isEmpty(str);
            int quotient = 82 / 0;
            if (empty) {
                return false;
            }
        } else if (TextUtils.isEmpty(str)) {
            return false;
        }
        if (str.length() > 0 && str.length() <= maxLength) {
            flowCounter = ((flowIndex = (flowCounter + 119) % 128) + 111) % 128;
            return true;
        }
        return false;
    }

    /**
     * Empty or null input is rejected before the regex runs; String.matches requires the whole
     * string to match the decoded pattern, not just a part of it.
     */
    public static boolean isValidFormat(String str) {
        flowIndex = (flowCounter + 77) % 128;
        if (TextUtils.isEmpty(str)) {
            int state = flowCounter + 91;
            flowIndex = state % 128;
            if (state % 2 != 0) {
                throw null;
            }
            return false;
        }
        boolean matches = str.matches(decode(new int[]{}, (ViewConfiguration.getScrollBarSize() >> 8) + 14).intern());
        int state = flowIndex + 75;
        flowCounter = state % 128;
        if (state % 2 == 0) {
            throw null;
        }
        return matches;
    }

    /**
     * With no capturing groups each match adds its whole text; otherwise each match adds groups 1
     * to n in order, and a group that took no part adds null. firstOnly stops after the first item
     * added. For "(a)(b)" on "abab" the list is [a, b, a, b], or [a] with firstOnly.
     */
    private static List<String> collectMatches(String str, String regex, boolean firstOnly) {
        List<String> arrayList = new ArrayList<>();
        Matcher matcher = Pattern.compile(regex).matcher(str);
        flowCounter = (flowIndex + 55) % 128;
        while (matcher.find()) {
            if (matcher.groupCount() == 0) {
                int state = flowIndex + 47;
                flowCounter = state % 128;
                if (state % 2 == 0) {
                    arrayList.add(matcher.group());
                    throw null;
                }
                arrayList.add(matcher.group());
                if (!firstOnly) {
                    continue;
                }
                return arrayList;
            }
            int i = 1;
            while (i <= matcher.groupCount()) {
                arrayList.add(matcher.group(i));
                if (firstOnly) {
                    return arrayList;
                }
                i++;
                flowIndex = (flowCounter + 115) % 128;
            }
        }
        return arrayList;
    }

    // Decodes an obfuscated string constant with a 16-round Feistel cipher.
    private static String decode(int[] encoded, int length) {
        // The lock covers BlockCipherState's static left, right and index fields, which every call
        // rewrites.
        synchronized (BlockCipherState.lock) {
            char[] block = new char[4];
            // Each pair of ints yields four chars, so the buffer is twice the int count; encoded
            // needs an even length, and the length argument drops any chars beyond it.
            char[] decoded = new char[encoded.length << 1];
            int[] keys = (int[]) cipherKey.clone();
            BlockCipherState.index = 0;
            while (true) {
                int index = BlockCipherState.index;
                if (index >= encoded.length) {
                    return new String(decoded, 0, length);
                }
                int value = encoded[index];
                char c0 = block[0] = (char) (value >> 16);
                char c1 = block[1] = (char) value;
                char c2 = block[2] = (char) (encoded[index + 1] >> 16);
                char c3 = block[3] = (char) encoded[index + 1];
                BlockCipherState.left = (c0 << 16) + c1;
                BlockCipherState.right = (c2 << 16) + c3;
                // Keys are reversed before the rounds and reversed back afterwards, so the cloned
                // array is in its first order for the next block.
                BlockCipherState.reverseKeys(keys);
                for (int round = 0; round < 16; round++) {
                    BlockCipherState.right = BlockCipherState.roundFunction(BlockCipherState.left ^= keys[round]) ^ BlockCipherState.right;
                    int swap = BlockCipherState.left;
                    BlockCipherState.left = BlockCipherState.right;
                    BlockCipherState.right = swap;
                }
                // After the 16 rounds the last swap is undone and keys 16 and 17 are XORed into
                // the halves, so keys must hold at least 18 entries.
                int swap = BlockCipherState.left;
                BlockCipherState.left = BlockCipherState.right;
                BlockCipherState.right = swap;
                BlockCipherState.right = swap ^ keys[16];
                BlockCipherState.left ^= keys[17];
                int left = BlockCipherState.left;
                block[0] = (char) (left >>> 16);
                block[1] = (char) left;
                int right = BlockCipherState.right;
                block[2] = (char) (right >>> 16);
                block[3] = (char) right;
                BlockCipherState.reverseKeys(keys);
                // The block from ints 2n and 2n+1 fills chars 4n to 4n+3, since index advances by
                // two ints each pass.
                int position = BlockCipherState.index;
                decoded[position << 1] = block[0];
                decoded[(position << 1) + 1] = block[1];
                decoded[(position << 1) + 2] = block[2];
                decoded[(position << 1) + 3] = block[3];
                BlockCipherState.index = position + 2;
            }
        }
    }
}
