/*
 * Builds a block or unblock call for one user. The session id, target number, flag and app
 * parameters are joined into a query string, encrypted with the session key by
 * LoginRequest.encodeRequest, and sent as the single ed field to the aux server.
 */
package app.request;

import android.content.Context;

import app.chat.ServerUrls;
import app.util.Util;

public class BlockRequest extends JsonRequest {

    public BlockRequest(final Context context, final String hiNo, final boolean block) {
        super(false, true);

        StringBuilder sb = new StringBuilder();
        sb.append("s").append("=").append(sessionId).append("&");
        sb.append("h").append("=").append(hiNo).append("&");
        // The flag is inverted on the wire: block=true sends d=0 and block=false sends d=1.
        sb.append("d").append("=").append(block ? 0 : 1).append("&");
        sb = Util.appendAppParams(context, sb);
        requestHelper.putString("ed", LoginRequest.encodeRequest(sb.toString()));
    }

    @Override
    protected String getUrl() {
        return ServerUrls.auxServerUrl + "block";
    }
}
