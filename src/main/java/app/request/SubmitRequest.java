/*
 * Submits a number to the "sop" endpoint with the "subm" action and, on success, stores the status
 * flags and VIP expiry returned by the server. submit checks for a network connection and runs
 * submitInBackground on the shared executor; that method builds the request, runs it, updates
 * shared state from the JSON reply and always calls the listener once.
 */
package app.request;

import android.content.Context;

import app.chat.OptionStore;
import app.chat.ServerUrls;

import app.util.Util;

import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.ServerStub;

import callback.UpdateListener;

import java.math.BigInteger;

public class SubmitRequest extends JsonRequest {
	@Override
	protected String getUrl() {
		return ServerUrls.cdnUrl + "sop";
	}
	public  SubmitRequest(final Context context, final String pNumber, final String pCode) {
		super(false,true);

		StringBuilder param = new StringBuilder(128);
		param.append("gt=subm").append("&");

		// A null session id is sent as the literal text "nullSessionId" instead of being left out.
		param.append("s").append("=").append(sessionId != null ? sessionId :"nullSessionId").append("&");
		// The number's default-charset bytes are read as one big-endian signed integer and written
		// in decimal; for example "12" has bytes 0x31 0x32, which gives 12594. An empty number
		// makes BigInteger throw, and submitInBackground turns that into 159.
		param.append("k").append("=").append(new BigInteger(pNumber.getBytes()).toString()).append("&");

		String myId = OptionStore.getCurrentId(context);
		if (myId != null && myId.length() > 0) {
			// The current user id is added only when one is stored and non-empty.
			param.append("h").append("=").append(myId).append("&");
		}
		final StringBuilder fullParam = Util.appendAppParams(context, param);
		RequestParams.put("ed", LoginRequest.encodeRequest(fullParam.toString()));

	}

	private static void submitInBackground(Context context, final String pNumber, final String pCode, final UpdateListener listener) {
		try {
			final JsonRequest submit = new SubmitRequest(context, pNumber, pCode);
			int res = submit.execute();
			if (res == 0) {
				if (submit.json.has("ut")) {
					// Each value is updated only when its key is present, and the current value
					// serves as the fallback if it cannot be read as a long.
					ServerStub.statusFlags = submit.json.optLong("ut", ServerStub.statusFlags);
				}
				if (submit.json.has("vip")) {
					ChatDataHelper.setVipExpire(context,submit.json.optLong("vip",ChatDataHelper.getVipExpire()));
				}
			}
			listener.onUpdate(res, null);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including one while building the request, is still reported to the
			// listener, as code 159.
			listener.onUpdate(159, null);
		}
	}
	
	
	public static void submit(final Context context, final String pNumber, final String pCode, final UpdateListener listener) {
		if(Util.isNetworkConnected(context)){
			ServerStub.executor.execute(()->submitInBackground(context,pNumber, pCode, listener));
		}else{
			// Without a network connection the listener is called at once on the caller's thread
			// with 19235, and no request is built.
			listener.onUpdate(19235, null);
		}
	}
}
