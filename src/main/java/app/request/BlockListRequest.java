/*
 * Fetches one page of the block list from the server, starting at a given offset, and hands the
 * entries to a listener as a list of strings. fetchBlockList checks preconditions, then builds and
 * runs the request on the shared executor. The constructor packs session id, offset and app
 * parameters into one encoded "ed" parameter, and readList turns the "d" array of the JSON reply
 * into the list passed on a zero result.
 */
package app.request;

import android.content.Context;

import app.chat.ServerUrls;

import app.util.Util;

import com.velbetro.sayhi.ServerStub;

import callback.UpdateListener;

import java.util.ArrayList;

import org.json.JSONArray;

public class BlockListRequest extends JsonRequest {
	@Override
	protected String getUrl() {
		return ServerUrls.ahaCdnUrl + "blocklist";
	}

	/**
	 * Static accessor that lets the anonymous Runnable in fetchBlockList read the private list of
	 * a finished request.
	 */
	static ArrayList accessList(BlockListRequest request) {
		return request.readList();
	}
	
	/**
	 * Any parse error stops the loop but keeps what was read, so a missing "d" gives an empty list
	 * and a bad entry gives the entries before it.
	 */
	private ArrayList readList() {
		final ArrayList list = new ArrayList();
		try {
			JSONArray array = json.getJSONArray("d");
			final int length = array.length();
			for (int i = 0; i < length; ++i) {
				list.add(array.getString(i));
			}
		} catch (Exception e) {
		}
		return list;
	}

	private BlockListRequest(Context context, int offset) {
		super(false, true);
		final StringBuilder param = new StringBuilder(128);

		// Builds "s=<session>&of=<offset>&", then app parameters are appended and the whole string
		// is encoded into "ed".
		param.append("s").append("=").append(sessionId).append("&");
		param.append("of").append("=").append(offset).append("&");
		final StringBuilder fullParam = Util.appendAppParams(context, param);
		RequestParams.put("ed", LoginRequest.encodeRequest(fullParam.toString()));

	}
	
	public static void fetchBlockList(Context context, final int offset, final UpdateListener listener) {
		if (checkPreconditions(context,listener)) {
			ServerStub.executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						BlockListRequest request = new BlockListRequest(context, offset);
						int res = request.execute();
						// Only a zero result carries the list; any other code is passed with a
						// null payload, and exceptions are only printed, so the listener is not
						// called in that case.
						if (res == 0) {
							listener.onUpdate(0, BlockListRequest.accessList(request));
						} else {
							listener.onUpdate(res, null);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	
}
