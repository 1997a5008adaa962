/*
 * Wraps a JSON object received as an event and offers getters for its short keys. Each getter
 * returns a fallback value instead of throwing when its key is missing or has the wrong type.
 * Identity is a hash of the JSON text computed once at construction. Changing the object returned
 * by getJson later does not change equals or hashCode.
 */
package chat.model;

import java.util.Map;

import app.util.LogUtil;

import org.json.JSONObject;

public class Event {

    private final int hash;
    private JSONObject data;

    private Event(JSONObject js) {
        data = js;
        // Computed once, so equality reflects the text at creation time.
        hash = js.toString().hashCode();
    }

    public static Event fromJson(JSONObject js) {
        return new Event(js);
    }

    /**
     * Every key is cast to String and every value copied as is. Any exception is logged and
     * returns null, so callers must handle a null event.
     */
    public static Event fromBundle(Map bundle) {
        try {
            final JSONObject js = new JSONObject();
            for (Object key : bundle.keySet()) {
                js.put((String) key, bundle.get(key));
            }
            final Event e = fromJson(js);
            e.data = js;
            return e;
        } catch (Exception e) {
            LogUtil.logErrorWithException("Event", "ERROR in creatFromBundle", e);
        }
        return null;
    }

    /**
     * Reads the same key as getDescription.
     */
    public String getType() {
        try {
            return data.getString("d");
        } catch (Exception e) {
            return "";
        }
    }

    public String getBody() {
        try {
            return data.getString("e");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public String getFrom() {
        try {
            return data.getString("f");
        } catch (Exception e) {
            LogUtil.logError("Event", "ERROR in getFrom() no from field found");
            return "";
        }
    }

    @Override
    public boolean equals(Object o) {

        // Compares only the stored hashes, not the JSON content.
        return ((Event) o).hash == hash;
    }

    public int getGender() {
        try {
            return data.getInt("g");
        } catch (Exception e) {
            LogUtil.logError("Event", "ERROR in getGender() no from field found");
            // A missing or non-integer g defaults to 1.
            return 1;
        }
    }

    public String getImage() {
        try {
            return data.getString("img");
        } catch (Exception e) {
            return "";
        }
    }

    public int getInt(String name) {


        try {
            return data.getInt(name);
        } catch (Exception e) {
            LogUtil.logErrorWithException("Event", "ERROR in getInt() no field found:" + name, e);
            // The -1 fallback cannot be told apart from a stored -1.
            return -1;
        }
    }

    @Override
    public int hashCode() {
        return hash;
    }

    public JSONObject getJson() {
        return data;
    }

    public String getName() {
        try {
            return data.getString("n");
        } catch (Exception e) {
            LogUtil.logError("Event", "ERROR in getName() no from field found");
            return "";
        }
    }

    public String getDescription() {
        try {
            return data.getString("d");
        } catch (Exception e) {
            return "";
        }
    }

    public long getTimestamp() {
        try {
            return data.getLong("ts");
        } catch (Exception e) {
            return System.currentTimeMillis();
        }
    }


    public String getString(String name) {

        try {
            return data.getString(name);
        } catch (Exception e) {
            LogUtil.logErrorWithException("Event", "ERROR in getString() no field found:" + name, e);
            return "";
        }
    }

    /**
     * Gives the same result as getTimestamp for a missing key, but checks for the key before
     * reading.
     */
    public long getTimestampOrNow() {

        try {
            if (data.has("ts")) {
                return data.getLong("ts");
            } else {
                return System.currentTimeMillis();
            }
        } catch (Exception e) {
            return System.currentTimeMillis();
        }
    }

    public boolean hasField(String field) {
        return data.has(field);
    }

    @Override
    public String toString() {
        return data.toString();
    }

}
