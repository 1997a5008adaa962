/*
 * Turns one JSON search result into a GIF entry holding its id and the URL of its downsampled
 * fixed-width image; results whose type is not "gif" give null.
 */
package chat.model;

import org.json.JSONException;
import org.json.JSONObject;

public class GifItem{
	public final String url;
	private final String id;
	private GifItem(String id, String url) {
		this.id = id;
		this.url = url;
	}

	static public GifItem fromJson(JSONObject json)throws JSONException{
		final String type = json.getString("type");
		if(!type.equals("gif")) return null;
		final String id = json.getString("id");
		final JSONObject images = json.getJSONObject("images")
			.getJSONObject("fixed_width_downsampled");
		String url = null;
		// The webp rendition is used when present; otherwise the plain "url" field is read, and
		// getString throws JSONException if that field is also absent.
		if(images.has("webp")){
			url = images.getString("webp");
		}else url = images.getString("url");

		return new GifItem(id, url);
	}

}
