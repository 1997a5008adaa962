/*
 * Sets a notification entry on the server: the session token, a type, an optional URL-encoded
 * message and the uptime are joined into one query string and encoded into the "ed" parameter. For
 * example type "1" with a null message gives "h=<token>&t=1&vts=<uptime>".
 */
package app.request;

import app.chat.ServerUrls;

import com.velbetro.sayhi.IMWrapper;
import com.velbetro.sayhi.ServerStub;

import app.util.LogUtil;

import java.net.URLEncoder;

public class SetNotifyRequest extends JsonRequest {

	@Override
	protected String getUrl() {
		return ServerUrls.cdnUrl + "setnn";
	}

	public SetNotifyRequest(final String type, final String msg) {
		super(true,true);
		try {
			final StringBuilder param = new StringBuilder(256);
			param.append("h").append("=").append(ServerStub.sessionToken)
					.append("&");
			param.append("t").append("=").append(type);
			// The "d" part is added only for a non-empty message, so null and "" produce the same
			// request.
			if (msg != null && msg.length() > 0) {
				param.append("&").append("d").append("=")
						.append(URLEncoder.encode(msg, "UTF-8"));
			}
			param.append("&vts=").append(
					IMWrapper.getInstance().getUptime());

			RequestParams
					.put("ed",
							LoginRequest.encodeRequest(param
									.toString()));
		} catch (Exception e) {
			// A failure while building is only logged, leaving the request without an "ed"
			// parameter.
			LogUtil.logExceptionOnly(getClass(), e);
		}
	}

	

	
}
