/*
 * Sends profile field changes to the "updateprofile" endpoint, with key/value pairs built into a
 * query string and encoded into the "ed" parameter. updateProfile checks preconditions and runs
 * sendUpdate on the shared executor, which builds and executes the request and reports the outcome
 * to an optional listener.
 */
package app.request;

import android.content.Context;

import app.chat.ServerUrls;

import app.util.Util;

import com.velbetro.sayhi.ServerStub;

import callback.UpdateListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class UpdateProfileRequest extends JsonRequest {
	@Override
	protected String getUrl() {
		return ServerUrls.ahaCdnUrl +"updateprofile";
	}

	/**
	 * Keys and values are paired by index, so values must hold at least as many entries as keys;
	 * for keys ["n"] and values ["A B"] the string becomes "s=<session>&n=A+B&".
	 */
	private UpdateProfileRequest(Context context, final List keys,final List values) throws UnsupportedEncodingException {
		super(false, true);
		
		final StringBuilder param = new StringBuilder(256);
		
		param.append("s").append("=").append(sessionId).append("&");
		
		final int length = keys.size();
		for (int i = 0; i < length; i++) {
			// Keys are added as they stand and only values are URL-encoded, so a key containing
			// "=" or "&" would change the query structure.
			param.append((String) keys.get(i)).append("=").append(URLEncoder.encode((String) values.get(i), "UTF-8")).append("&");
		}
		final StringBuilder fullParam = Util.appendAppParams(context, param);
		RequestParams.put("ed",LoginRequest.encodeRequest(fullParam.toString()));
		
	}
	private static void sendUpdate(Context context, final List keys, final List values, UpdateListener listener) {
		
		try {
			final JsonRequest request = new UpdateProfileRequest(context,keys, values);
			final int response = request.execute();
			// A null listener is allowed; a zero result gives a null payload, while any other code
			// passes the server's JSON reply so the caller can read the error.
			if (listener != null) {
				if (response == 0 ) {
					listener.onUpdate(response, null);
				} else {
					listener.onUpdate(response, request.json);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//check precondition error
	public static void updateProfile(final Context context, final List keys, final List values, final UpdateListener listener) {
		if (checkPreconditions(context,listener)) {
			ServerStub.executor.execute(()->sendUpdate(context,keys, values, listener));
		}
	}
}
