/*
 * Parses one gift event from JSON into a record of sender, gift item, count, optional name, rank,
 * timestamp and type, and treats two records as equal when sender, timestamp and gift key match.
 */
package chat.model;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftRecord{
	public final GiftItem item;
	public final int num;
	public final String name;

	public final long timestamp;
	public final String sender;
	public final int type;
	public final int rank;
	public static GiftRecord fromJson(final Context ctx, final JSONObject jo)
		throws JSONException {
		// Keys without an underscore get the "g-st_" prefix, so "7" becomes "g-st_7", which is the
		// form priceOf reads the number from.
		String key = jo.getString("d") ;
		if(key.indexOf('_')==-1){
			key = "g-st_" +key;
		}
		// Rank defaults to -1 and type to 0 when absent; the name defaults to an empty string
		// through optString.
		final int rank = jo.optInt("c1", -1);
		return new GiftRecord(ctx, jo.getString("f"),
				jo.optString("n"),
				jo.getInt("num"),
				rank,
				key,
				jo.getLong("ts"),
				jo.optInt("gt", 0)
		);
	}

	private GiftRecord(Context ctx, String from, String name, int num, int rank, String key, long timestamp, int type) {
		// Building the GiftItem looks up its price, so ctx must reach the gift price resource.
		this.item = new GiftItem(ctx, key);
		this.num = num;
		this.name = name;

		this.sender = from;
		this.timestamp = timestamp;
		this.type = type;
		this.rank = rank;
	}

	@Override
	public boolean equals(Object obj) {
		GiftRecord rc = (GiftRecord)obj;
		return rc.sender.equals(sender) && rc.timestamp == timestamp
				&& rc.item.getKey().equals(item.getKey()) ;
	}

}
