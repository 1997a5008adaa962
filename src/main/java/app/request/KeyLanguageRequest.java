/*
 * Builds a lookup request to the "sop" endpoint for a key in the device's current language, with
 * plain parameters rather than an encoded "ed" block.
 */
package app.request;

import app.chat.ServerUrls;

import app.util.Util;

import java.net.URLEncoder;

public class KeyLanguageRequest extends JsonRequest {
	@Override
	protected String getUrl() {
		return ServerUrls.cdnUrl + "sop";
	}

	public KeyLanguageRequest(String key) {
		super(true,true);

		
		
		RequestParams.put("gt", "u_t");
		RequestParams.put("type", 0);
		try {
			// If URL encoding fails, "k" and "lan" are left out and only "gt" and "type" are sent.
			RequestParams.put("k", URLEncoder.encode(key,"UTF-8"));
			RequestParams.put("lan",URLEncoder.encode(Util.getLanguageCode(),"UTF-8"));
			
		} catch (Exception e) {
		}

	}
}
