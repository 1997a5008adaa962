/*
 * Helpers for org.json data: they turn arrays and objects into lists and maps through small reader
 * callbacks, deep-copy and merge objects, shorten over-long strings in nested objects and arrays
 * in place, and build a four-field metrics object. List and map conversion flows from
 * getStringList or toStringList through toObjectList into toList, and from toStringMap into toMap.
 * Truncation recurses from truncateStringsExcept through truncateEntry and truncateValue, which
 * calls truncateStrings for objects and truncateArray and sanitizeElement for arrays. Most methods
 * update two shared static counters, and decode builds logging and key strings under a shared lock
 * in CipherState.
 */
package com.ironsource.adqualitysdk.sdk.connectivity;

import android.graphics.Color;
import android.os.SystemClock;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {

    /**
     * Every assignment to this and the next counter takes a remainder modulo 128 of a non-negative
     * sum, so both stay in the range 0 to 127.
     */
    private static int intentFlagsRandomizedOffset = 1;
    private static int densityDpi;
    /**
     * Mixed into every character by decode, together with the per-call key and the character
     * index.
     */
    private static long recoverySystem;

    static {
        recoverySystem = -3550434341719901569L;
    }


    /**
     * optJSONArray yields null both when the key is absent and when its value is not an array, and
     * in either case the caller's fallback list comes back as given.
     */
    public static List<String> getStringList(JSONObject jsonObject, String str, List<String> list) {
        densityDpi = (intentFlagsRandomizedOffset + 1) % 128;
        JSONArray optJSONArray = jsonObject.optJSONArray(str);
        if (optJSONArray == null) {
            densityDpi = (intentFlagsRandomizedOffset + 5) % 128;
            return list;
        }
        List<String> stringList = toStringList(optJSONArray);
        densityDpi = (intentFlagsRandomizedOffset + 17) % 128;
        return stringList;
    }

    /**
     * Deep copy that keeps every key, including the excluded one.
     */
    public static JSONObject copyJson(JSONObject jSONObject) {
        int i = densityDpi + 1;
        intentFlagsRandomizedOffset = i % 128;
        int i2 = i % 2;
        JSONObject copyJson = copyJsonStripping(jSONObject, false);
        densityDpi = (intentFlagsRandomizedOffset + 117) % 128;
        return copyJson;
    }

    /**
     * The copy is made by serialising to text and parsing again, so it shares no nested objects
     * with the input; a null input or a parse failure gives a new empty object instead of null.
     */
    public static JSONObject copyJsonStripping(JSONObject jSONObject, boolean z) {
        intentFlagsRandomizedOffset = (densityDpi + 113) % 128;
        if (jSONObject != null) {
            JSONObject jSONObject2;
            try {
                jSONObject2 = new JSONObject(jSONObject.toString());
            } catch (JSONException e) {
                return new JSONObject();
            }
            // Only the copy loses SdkConstants.EXCLUDED_KEY; the input object is left as it was.
            if (z) {
                int i = densityDpi + 9;
                intentFlagsRandomizedOffset = i % 128;
                if (i % 2 != 0) {
                    jSONObject2.remove(SdkConstants.EXCLUDED_KEY);
                } else {
                    jSONObject2.remove(SdkConstants.EXCLUDED_KEY);
                    int i2 = 26 / 0;
                }
                densityDpi = (intentFlagsRandomizedOffset + 27) % 128;
            }
            return jSONObject2;
        }
        return new JSONObject();
    }

    /**
     * Shallow merge of the second object into the first, keeping any excluded key that arrives
     * from the source.
     */
    public static void merge(JSONObject jSONObject, JSONObject jSONObject2) {
        densityDpi = (intentFlagsRandomizedOffset + 117) % 128;
        mergeInto(jSONObject, jSONObject2, false);
        int i = densityDpi + 39;
        intentFlagsRandomizedOffset = i % 128;
        if (i % 2 == 0) {
            int i2 = 85 / 0;
        }
    }

    /**
     * A null array gives null, not an empty list; an index for which the reader returns null is
     * skipped, so the result can be shorter than the array.
     */
    public static <T> List<T> toList(JSONArray jSONArray, ArrayElementReader<T> arrayElementReader) {
        densityDpi = (intentFlagsRandomizedOffset + 7) % 128;
        if (jSONArray == null) {
            return null;
        }
        List<T> arrayList = new ArrayList<>();
        densityDpi = (intentFlagsRandomizedOffset + 65) % 128;
        for (int i3 = 0; i3 < jSONArray.length(); i3++) {
            T elementAt = arrayElementReader.elementAt(jSONArray, i3);
            if (elementAt != null) {
                int i4 = intentFlagsRandomizedOffset + 17;
                densityDpi = i4 % 128;
                if (i4 % 2 != 0) {
                    arrayList.add(elementAt);
                    throw null;
                }
                arrayList.add(elementAt);
            }
        }
        densityDpi = (intentFlagsRandomizedOffset + 117) % 128;
        return arrayList;
    }

    /**
     * A null array gives null; otherwise elements are collected as toObjectList returns them.
     */
    public static List<String> toStringList(JSONArray jSONArray) {
        intentFlagsRandomizedOffset = (densityDpi + 113) % 128;
        if (jSONArray == null) {
            return null;
        }
        List<String> objectList = toObjectList(jSONArray);
        int i = densityDpi + 87;
        intentFlagsRandomizedOffset = i % 128;
        if (i % 2 == 0) {
            throw null;
        }
        return objectList;
    }

    /**
     * Shallow merge: each top-level key of the source overwrites the key of the same name in the
     * target, and nested objects are not merged key by key. A null target or a null source leaves
     * everything unchanged.
     */
    public static void mergeInto(JSONObject jSONObject, JSONObject jSONObject2, boolean z) {
        if (jSONObject != null) {
            int i = densityDpi + 29;
            intentFlagsRandomizedOffset = i % 128;
            if (i % 2 == 0) {
                throw null;
            }
            if (jSONObject2 != null) {
                Iterator<String> keys = jSONObject2.keys();
                while (keys.hasNext()) {
                    int i2 = densityDpi + 107;
                    intentFlagsRandomizedOffset = i2 % 128;
                    if (i2 % 2 == 0) {
                        String next = keys.next();
                        try {
                            // A key whose put fails with JSONException is skipped through
                            // continue, and the loop moves on to the next key.
                            jSONObject.put(next, jSONObject2.opt(next));
                        } catch (JSONException e2) {
                            continue;
                        }
                        int i3 = 67 / 0;
                    } else {
                        String next2 = keys.next();
                        try {
                            jSONObject.put(next2, jSONObject2.opt(next2));
                        } catch (JSONException e3) {
                            continue;
                        }
                    }
                    densityDpi = (intentFlagsRandomizedOffset + 49) % 128;
                }
                // With z set, the excluded key is removed from the target after merging, even if
                // the target held it before the call.
                if (z) {
                    int i3 = densityDpi + 107;
                    intentFlagsRandomizedOffset = i3 % 128;
                    if (i3 % 2 == 0) {
                        jSONObject.remove(SdkConstants.EXCLUDED_KEY);
                        throw null;
                    }
                    jSONObject.remove(SdkConstants.EXCLUDED_KEY);
                }
            }
        }
    }

    /**
     * Writes the shortened string back at index i only when truncateValue returns one, since
     * nested containers are already shortened in place.
     */
    private static void sanitizeElement(JSONArray jSONArray, int i, int i2) {
        try {
            int i3 = densityDpi + 7;
            intentFlagsRandomizedOffset = i3 % 128;
            if (i3 % 2 == 0) {
                truncateValue(jSONArray.opt(i), i2);
                throw null;
            }
            String truncateValue = truncateValue(jSONArray.opt(i), i2);
            if (truncateValue != null) {
                jSONArray.put(i, truncateValue);
            }
            int i4 = densityDpi + 35;
            intentFlagsRandomizedOffset = i4 % 128;
            if (i4 % 2 == 0) {
                throw null;
            }
        } catch (Throwable th) {
            // rethrow lets a checked exception from put leave this method although it declares
            // none.
            throw rethrow(th);
        }
    }

    /**
     * Nested objects go through here with no exclusion list, so exclusions given to
     * truncateStringsExcept apply only to top-level keys.
     */
    private static void truncateStrings(JSONObject jSONObject, int i) {
        densityDpi = (intentFlagsRandomizedOffset + 105) % 128;
        truncateStringsExcept(jSONObject, i, null);
        densityDpi = (intentFlagsRandomizedOffset + 63) % 128;
    }

    // Shortens string values longer than the limit, skipping the listed keys.
    public static void truncateStringsExcept(JSONObject jSONObject, int i, List<String> list) {
        // names() returns null for an object with no keys, so an empty object is left alone.
        JSONArray names = jSONObject.names();
        if (names == null) {
            return;
        }
        densityDpi = (intentFlagsRandomizedOffset + 45) % 128;
        try {
            for (int i2 = 0; i2 < names.length(); i2++) {
                densityDpi = (intentFlagsRandomizedOffset + 99) % 128;
                String optString = names.optString(i2);
                // A null list means that no key is excluded.
                if (list == null || !list.contains(optString)) {
                    truncateEntry(jSONObject, optString, i);
                }
                intentFlagsRandomizedOffset = (densityDpi + 91) % 128;
            }
        } catch (JSONException e) {
            // A JSONException ends the loop, so keys after the failing one stay unshortened; the
            // error is logged and not rethrown.
            Logger.error(decode("",
                    android.os.Process.getGidForName("") + 22872).intern(),
                    decode("",
                    40152 - ExpandableListView.getPackedPositionChild(0L)).intern(), e);
        }
    }

    /**
     * opt returns each element as stored, and the cast to T is unchecked because of erasure, so a
     * wrong element type only shows up where the caller uses the element.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> toObjectList(JSONArray jSONArray) {
        List<T> list = toList(jSONArray, new ArrayElementReader<T>() {
            @Override
            public final T elementAt(JSONArray jSONArray, int i) {
                return (T) jSONArray.opt(i);
            }
        });
        int i = densityDpi + 21;
        intentFlagsRandomizedOffset = i % 128;
        if (i % 2 == 0) {
            throw null;
        }
        return list;
    }

    /**
     * Builds a fresh object with four numeric fields. When j is at most -1, all four fields are
     * set to -1 whatever i, i2 and j2 hold; otherwise they hold i, i2, j and j2. For example, j =
     * -1 gives four -1 values, while j = 0 stores the arguments.
     */
    public static JSONObject createMetrics(int i, int i2, long j, long j2) {
        JSONObject jSONObject = new JSONObject();
        try {
            if (j <= -1L) {
                jSONObject.put(decode("", 37019 - (ViewConfiguration.getTouchSlop() >> 8)).intern(), -1);
                jSONObject.put(decode("", (ViewConfiguration.getPressedStateDuration() >> 16) + 40087).intern(), -1);
                jSONObject.put(decode("", 33287 - Color.red(0)).intern(), -1);
                jSONObject.put(decode("", 34870 - TextUtils.lastIndexOf("", '0')).intern(), -1);
            } else {
                long currentThreadTimeMillis = SystemClock.currentThreadTimeMillis();
                jSONObject.put(decode("",
                        37020 - (currentThreadTimeMillis < -1L ? -1 : currentThreadTimeMillis == -1L ? 0 : 1)).intern(),
                        i);
                jSONObject.put(decode("", View.getDefaultSize(0, 0) + 40087).intern(), i2);
                jSONObject.put(decode("", 33287 - TextUtils.indexOf("", "", 0, 0)).intern(), j);
                jSONObject.put(decode("", (ViewConfiguration.getKeyRepeatTimeout() >> 16) + 34871).intern(), j2);
                intentFlagsRandomizedOffset = (densityDpi + 35) % 128;
            }
        } catch (JSONException e) {
            // On a JSONException the error is logged and the object is returned with the fields
            // put so far.
            Logger.error(decode("",
                    22919 - AndroidCharacter.getMirror('0')).intern(),
                    decode("",
                    KeyEvent.keyCodeFromString("") + 16561).intern(), e);
        }
        intentFlagsRandomizedOffset = (densityDpi + 91) % 128;
        return jSONObject;
    }

    /**
     * The shortened value is written back under the same key. A value that is an empty string
     * becomes null, and org.json removes a key when null is put, so {"a": ""} loses key "a".
     * Values of other types give null from truncateValue and are left untouched.
     */
    private static void truncateEntry(JSONObject jSONObject, String str, int i) throws JSONException {
        String truncateValue = truncateValue(jSONObject.opt(str), i);
        if (truncateValue != null) {
            densityDpi = (intentFlagsRandomizedOffset + 3) % 128;
            if (truncateValue.equals("")) {
                int i3 = intentFlagsRandomizedOffset + 49;
                densityDpi = i3 % 128;
                if (i3 % 2 != 0) {
                    int i4 = 14 / 0;
                }
                truncateValue = null;
            }
            jSONObject.put(str, truncateValue);
        }
    }

    /**
     * A null object gives null. Otherwise each key maps to whatever the reader returns for it, and
     * HashMap stores a null result as a null value rather than skipping the key.
     */
    public static <T> Map<String, T> toMap(JSONObject jSONObject, KeyedValueReader<T> keyedValueReader) {
        int i = intentFlagsRandomizedOffset + 43;
        densityDpi = i % 128;
        if (i % 2 != 0) {
            int i2 = 24 / 0;
            if (jSONObject == null) {
                return null;
            }
        } else if (jSONObject == null) {
            return null;
        }
        Map<String, T> hashMap = new HashMap<>();
        Iterator<String> keys = jSONObject.keys();
        densityDpi = (intentFlagsRandomizedOffset + 45) % 128;
        while (keys.hasNext()) {
            int i3 = densityDpi + 15;
            intentFlagsRandomizedOffset = i3 % 128;
            if (i3 % 2 == 0) {
                String next = keys.next();
                hashMap.put(next, keyedValueReader.valueFor(jSONObject, next));
                throw null;
            }
            String next2 = keys.next();
            hashMap.put(next2, keyedValueReader.valueFor(jSONObject, next2));
        }
        return hashMap;
    }

    /**
     * Callback that reads the value for one key, used by toMap.
     */
    public interface KeyedValueReader<T> {
        T valueFor(JSONObject jSONObject, String str);
    }

    /**
     * Callback that reads the element at one index, used by toList; returning null drops that
     * element.
     */
    public static interface ArrayElementReader<T> {
        T elementAt(JSONArray jSONArray, int i);
    }

    /**
     * optString with a null fallback gives the text form of each value, so numbers and booleans
     * become strings as well.
     */
    public static Map<String, String> toStringMap(JSONObject jSONObject) {
        Map<String, String> map = toMap(jSONObject, new KeyedValueReader<String>() {
            @Override
            public final String valueFor(JSONObject jSONObject, String str) {
                return jSONObject.optString(str, null);
            }
        });
        intentFlagsRandomizedOffset = (densityDpi + 117) % 128;
        return map;
    }

    // Returns the shortened string for an over-long value, the string itself otherwise;
    // nested objects and arrays are shortened in place and yield null.
    private static String truncateValue(Object obj, int i) {
        if (obj instanceof JSONObject) {
            int i2 = intentFlagsRandomizedOffset + 11;
            densityDpi = i2 % 128;
            if (i2 % 2 != 0) {
                truncateStrings((JSONObject) obj, i);
                throw null;
            }
            truncateStrings((JSONObject) obj, i);
        } else if (obj instanceof JSONArray) {
            truncateArray((JSONArray) obj, i);
        } else if (obj instanceof String) {
            String str2 = (String) obj;
            // Only strings longer than the limit change: with i = 5, "abcdefgh" becomes "abcde"
            // followed by a fixed suffix from decode, while "abc" is returned as is.
            if (str2.length() > i) {
                return str2.substring(0, i) + decode("",
                        40939 - (ViewConfiguration.getMaximumDrawingCacheSize() >> 24)).intern();
            }
            int i3 = densityDpi + 23;
            intentFlagsRandomizedOffset = i3 % 128;
            if (i3 % 2 == 0) {
                throw null;
            }
            return str2;
        }
        // Numbers, booleans, null and any other types give null, so callers write nothing back for
        // them.
        return null;
    }

    /**
     * The length is read again on every pass, and elements are visited by index, with each one
     * handed to sanitizeElement.
     */
    private static void truncateArray(JSONArray jSONArray, int i) {
        intentFlagsRandomizedOffset = (densityDpi + 69) % 128;
        int i2 = 0;
        while (i2 < jSONArray.length()) {
            int i3 = densityDpi + 57;
            intentFlagsRandomizedOffset = i3 % 128;
            if (i3 % 2 == 0) {
                sanitizeElement(jSONArray, i2, i);
                i2 += 14;
                continue;
            }
            sanitizeElement(jSONArray, i2, i);
            i2++;
        }
    }

    // XOR-decodes a string with the given key while holding the shared cipher lock.
    private static String decode(String str, int key) {
        char[] chars = str != null ? str.toCharArray() : null;
        // The key and the running index live in static fields of CipherState, so the lock keeps
        // two concurrent calls from overwriting each other's progress.
        synchronized (CipherState.lock) {
            CipherState.key = key;
            char[] result = new char[chars.length];
            CipherState.index = 0;
            while (true) {
                int i = CipherState.index;
                if (i >= chars.length) {
                    return new String(result);
                }
                // Each output character is the input character XORed with key times index and with
                // recoverySystem, and the cast to char keeps the low 16 bits.
                result[i] = (char) (int) (chars[i] ^ CipherState.key * i ^ recoverySystem);
                CipherState.index++;
            }
        }
    }

    /**
     * The type T is inferred as an unchecked exception at the call site, so any Throwable, checked
     * or not, is thrown unchanged; the RuntimeException return type lets callers write throw
     * rethrow(th) so the compiler sees the method end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }
}
