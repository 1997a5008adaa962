/*
 * Fetches the user's notification entries as a paged request and reports them as title/content
 * pairs. The constructor encodes the session token and the uptime into the "ed" parameter, the
 * base class calls parseItem for each item, and fetch runs the request on the shared executor and
 * passes the result code and items to the listener.
 */
package app.request;

import app.chat.ServerUrls;

import com.velbetro.sayhi.IMWrapper;
import com.velbetro.sayhi.ServerStub;

import callback.UpdateListener;

import androidx.core.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

public class GetNotifyRequest extends PagedRequest {
	@Override
	protected String getUrl() {
		return ServerUrls.cdnUrl +"getnn";
	}

	@Override
	protected Pair parseItem(JSONObject json) throws JSONException {
		String title = json.getString("t");
		String content = json.getString("n");
		return new Pair(title, content);
	}

	private GetNotifyRequest() {
		super(true);
		final StringBuilder param = new StringBuilder(256);
		param.append("h").append("=").append(ServerStub.sessionToken).append("&");
		param.append("vts=").append(IMWrapper.getInstance().getUptime());
		RequestParams.put("ed", LoginRequest.encodeRequest(param.toString()));
	}

	/**
	 * Unlike other requests here there is no precondition check; the items are passed on whatever
	 * the result code, and an exception means the listener is not called.
	 */
	public static void fetch(UpdateListener listener) {
		ServerStub.executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					PagedRequest request = new GetNotifyRequest();
					int res = request.execute();
					listener.onUpdate(res, request.getItems());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
