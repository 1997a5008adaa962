/*
 * Holds one exchange record parsed from JSON and turns its numeric state into one of two localized
 * status strings. fromJson reads top-level keys plus a nested "d" object, and any missing required
 * key or wrong type is caught, printed and turned into a null result that callers must check.
 */
package chat.model;

import android.app.Activity;

import live.hala.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExchangeRecord {

    public String key;
    public int state;
    public long timestamp;
    public String extra;
    public int type;
    public String title;
    public String link;
    public int durationDays;
    public String[] contents;

    /**
     * State 2 selects the not-handled string; every other value, including 0 and negatives,
     * selects the handled string.
     */
    public String getStatusText(Activity act) {
        if (state == 2) {
            return act.getString(R.string.show_exchange_not_handled);
        }
        return act.getString(R.string.show_exchange_handled);
    }

    public static ExchangeRecord fromJson(JSONObject record) {
        try {
            ExchangeRecord er = new ExchangeRecord();
            er.key = record.getString("k");
            er.state = record.getInt("st");
            er.timestamp = record.getLong("ts");
            // "em" is the only optional key: when absent the field becomes an empty string, not
            // null.
            er.extra = record.has("em") ? record.getString("em") : "";
            JSONObject root = record.getJSONObject("d");
            er.type = root.getInt("gt");
            er.title = root.getString("n");
            er.link = root.getString("link");
            er.durationDays = root.getInt("d");
            // Contents keep the JSON array's order, and an empty array gives a zero-length array
            // rather than null.
            JSONArray array = root.getJSONArray("c");
            final int cnt = array.length();
            er.contents = new String[cnt];
            for (int i = 0; i < cnt; ++i) {
                er.contents[i] = array.getString(i);
            }
            return er;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
