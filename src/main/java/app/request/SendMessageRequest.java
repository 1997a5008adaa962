/*
 * Sends a chat message to a recipient, with the text, timestamp and app parameters encoded into
 * one "ed" parameter. For preset user ids the text first goes through filterMessage, which turns
 * listed stock phrases into an empty string and adds device and version details to anything else;
 * execute and executeWithMode then skip the network call for an empty result and report 0. The
 * filter list is loaded from resources once and kept in a static field shared by all instances.
 */
package app.request;

import android.content.Context;
import android.os.Build;

import app.chat.ServerUrls;
import app.util.AndroidVersion;
import app.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import live.hala.R;

public class SendMessageRequest extends JsonRequest {
	private final String senderId;
	private String message = "";
	private final long timestamp;
	/**
	 * Lazily filled on the first filterMessage call and kept for the life of the process.
	 */
	private static ArrayList filterList;
	
	
	/**
	 * Normalizes the text by removing spaces, periods, commas, apostrophes and exclamation marks
	 * and lowercasing it, so "Hello, World!" becomes "helloworld" before it is compared with each
	 * filter entry.
	 */
	private static String filterMessage(Context context , final String message) {
		
		final String simpleMsg = message.replace(" ", "").replace(".",
				"").replace(",", "").replace("'", "").replace("!", "")
				.toLowerCase();
		if (filterList==null) {
			filterList = new ArrayList();
			final String[] filters = context.getResources().getStringArray(R.array.filter_support_msg);
			for (String mg : filters) {
				filterList.add(mg);
			}
		}
		final int size = filterList.size();
		for (int i = 0; i < size; i++) {
			if (simpleMsg.equals(filterList.get(i))) {
				// A match drops the message entirely; the empty result is what execute checks to
				// skip sending.
				return "";
			}
		}
		
		String deviceName;
		try {
			final String manufacturer = Build.MANUFACTURER;
			final String model = Build.MODEL;
			// Avoids repeating the maker when the model string already starts with it; if reading
			// the build fields throws, the device name is left empty.
			if (model.startsWith(manufacturer)) {
				deviceName = model;
			} else {
				deviceName =  manufacturer + " " + model;
			}
		} catch (Exception e) {
			deviceName = "";
		}
		return message+"_Android_"+ AndroidVersion.getRelease()+"_SayHi_"+Util.getVersionCode(context)+"_mod_"+deviceName;
	}

	@Override
	protected String getUrl() {
		return ServerUrls.cdnUrl + "s";
	}

	public SendMessageRequest(Context context, String senderId, String message,
			final String senderName, final long timestamp, final boolean allSelected) {
		super(true,true);
		this.timestamp = timestamp;
		this.senderId = senderId;
		
		try {
			if (Util.isPresetUserId(senderId)) {
				message = filterMessage(context, message);
			}
			this.message = message;
			final StringBuilder param = new StringBuilder(256);
			param.append("t").append("=").append(senderId).append("&");
			param.append("d").append("=").append(URLEncoder.encode(message, "UTF-8")).append("&");
			param.append("m").append("=").append(timestamp).append("&");
			
			// The "of" value is always 1 for sent messages.
			param.append("of").append("=").append(1).append("&");
			
			final StringBuilder fullParam = Util.appendAppParams(context, param);
			
			RequestParams.put("ed", LoginRequest.encodeRequest(fullParam.toString()));
		
		} catch (UnsupportedEncodingException e) {
		}
		
	}
	@Override public int execute() {
		// Returns success without contacting the server when a preset user's message was filtered
		// out, so callers see the same code as a real send.
		if (Util.isPresetUserId(senderId) && message.length()==0) {
			return 0;
		}
		return super.execute();
	}
	@Override public int executeWithMode(int mode) {
		if (Util.isPresetUserId(senderId) && message.length()==0) {
			return 0;
		}
		return super.executeWithMode(mode);
	}
	

	@Override
	public long getTimestamp() { return timestamp; }
}
