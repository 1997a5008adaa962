/*
 * Immutable record of one purchasable item built from JSON, holding its key, crystal cost,
 * currency and an integer value that it formats as price text.
 */
package chat.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseItem {
	public final String key;
	public final int crystalCost;
	public final String currency;
	public final int value;

	private PurchaseItem(String k, int crystal, String currency, int value) {
		this.key = k;
		this.crystalCost = crystal;
		this.currency = currency;
		this.value = value;
	}

	/**
	 * Any missing key throws JSONException; value is read as a double and truncated, so 9.99
	 * becomes 9.
	 */
	public static PurchaseItem fromJson(JSONObject json) throws JSONException {
		return new PurchaseItem(json.getString("k"),
				json.getInt("crystal_cost"), json.getString("currency"),
				(int)json.getDouble("value"));
	}

	public String getPriceText() {
		return value + " " + currency;
	}
}
