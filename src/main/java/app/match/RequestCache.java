/*
 * Holds per-buddy request records in a static JSONObject backed by the "rxs" preferences, plus two
 * timestamps. fetch loads the cache once on the executor and then serves it from memory.
 * saveRecord edits one buddy's record through fetch and writes back the whole object.
 * markRequested and getCooldownLeft share the "rxGlobal" timestamp; saveUploadTime and isUploadDue
 * share "upTS".
 */
package app.match;

import android.content.Context;
import android.content.SharedPreferences;

import callback.UpdateListener;

import chat.model.Buddy;

import com.velbetro.sayhi.ServerStub;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class RequestCache {
    /**
     * Null until the first fetch; saveRecord mutates this same object in place.
     */
    private static JSONObject cachedJson;

    static JSONObject getCached() {
        return cachedJson;
    }

    public static void setCached(JSONObject value) {
        cachedJson = value;
    }

    static void saveCached(Context context, JSONObject current) {
        writePrefs(context, current);
    }

    /**
     * The whole cache is stored as one JSON string, and apply writes it asynchronously.
     */
    private static void writePrefs(Context context, JSONObject json) {
        final SharedPreferences sp = context.getSharedPreferences("rxs", Context.MODE_PRIVATE);
        sp.edit().putString("reqHtr", json.toString()).apply();
    }

    /**
     * The listener runs on the executor thread, not the caller's. A missing preference yields an
     * empty object, so saveRecord always has something to put into. A parse error is printed, and
     * the listener is then not called.
     */
    public static void fetch(Context context, UpdateListener listener) {
        // get cache
        ServerStub.executor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    if (getCached() != null) {
                        listener.onUpdate(0, getCached());
                        return;
                    }
                    final SharedPreferences sp
                            = context.getSharedPreferences("rxs", Context.MODE_PRIVATE);
                    String temp = sp.getString("reqHtr", null);
                    if (temp == null) {
                        setCached(new JSONObject());
                    } else {
                        setCached(new JSONObject(temp));
                    }
                    listener.onUpdate(0, getCached());

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns -1 if never marked; otherwise the milliseconds left of one hour, which go negative
     * after it passes. Example: marked 20 minutes ago gives 3600000 - 1200000 = 2400000.
     */
    public static long getCooldownLeft(Context context) {
        final SharedPreferences sp
                = context.getSharedPreferences("rxGlobal", Context.MODE_PRIVATE);
        long sentTime = sp.getLong("rcnt", -1);
        if (sentTime == -1) {
            return -1;
        }
        return 3600000 - (System.currentTimeMillis() - sentTime);
    }

    /**
     * An existing record updates "ts" only when lastChecked is above 0 and always rewrites "st". A
     * new record always gets "ts", even 0. A non-empty key becomes the "wd" entry.
     */
    public static void saveRecord(Context context, Buddy buddy, String key, final long lastChecked, final boolean onLine) {
        fetch(context, new UpdateListener() {
            @Override
            public void onUpdate(int status, Object object) {
                try {
                    JSONObject user;
                    if (getCached().has(buddy.getBuddyId())) {
                        user = getCached().getJSONObject(buddy.getBuddyId());
                        if (lastChecked > 0) {
                            user.put("ts", lastChecked);
                        }
                        if (key != null && key.length() > 0) {
                            JSONArray words;
                            if (user.has("wd")) {
                                words = user.getJSONArray("wd");
                            } else {
                                words = new JSONArray();
                            }
                            // put at index 0 overwrites the first word instead of appending, so
                            // "wd" keeps the newest key in front.
                            words.put(0, key);
                            user.put("wd", words);
                        }
                        user.put("st", onLine ? 1 : 0);
                    } else {
                        user = new JSONObject();
                        user.put("ts", lastChecked);
                        if (key != null && key.length() > 0) {
                            JSONArray k = new JSONArray();
                            k.put(key);
                            user.put("wd", k);
                        }
                        user.put("st", onLine ? 1 : 0);
                    }
                    getCached().put(buddy.getBuddyId(), user);
                    saveCached(context, getCached());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void saveUploadTime(Context context, long ts) {
        try {
            context.getSharedPreferences("upTS", Context.MODE_PRIVATE)
                    .edit().putLong("ts", ts).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static boolean isUploadDue(Context context) {
        final long ts = context.getSharedPreferences("upTS", Context.MODE_PRIVATE)
                .getLong("ts", 0);

        // 1000*60*60*24 is 86400000 and still fits in an int; multiplying by 15L makes 1296000000
        // as a long. A missing timestamp reads as 0, so an upload is due until the first save.
        return System.currentTimeMillis() - ts > 1000 * 60 * 60 * 24 * 15L;// 15 days
    }

    public static void markRequested(Context context) {
        final SharedPreferences sp
                = context.getSharedPreferences("rxGlobal", Context.MODE_PRIVATE);
        sp.edit().putLong("rcnt", System.currentTimeMillis()).apply();
    }
}
