/*
 * Base for encrypted requests that send only the session id, one data value and the app
 * parameters, encrypted with the session key into ed. Subclasses provide getUrl.
 */
package app.request;

import android.content.Context;

import app.util.Util;

public abstract class SessionRequest extends JsonRequest {

    public SessionRequest(final Context context, final String data) {
        super(false, true);
        StringBuilder sb = new StringBuilder();
        sb.append("s").append("=").append(sessionId).append("&");
        sb.append("d").append("=").append(data).append("&");
        sb = Util.appendAppParams(context, sb);
        requestHelper.putString("ed", LoginRequest.encodeRequest(sb.toString()));
    }
}
