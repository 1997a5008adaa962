/*
 * Sends a stamp to another user through the CDN sg path. The target id, timestamp, sender and game
 * type are built into a query string and encrypted. A connected client uses the session key and
 * sends the result as ed. Otherwise the request uses the session fallback id and encryptRequest,
 * adds the result raw, and flags it with A=1.
 */
package app.request;

import android.content.Context;

import app.chat.ServerUrls;
import app.util.Util;

import com.velbetro.sayhi.ServerStub;

public class SendStampRequest extends JsonRequest {

    /**
     * The caller's millis, returned by getTimestamp in place of the server's ts.
     */
    public final long stamp;

    public SendStampRequest(final Context context, final String from, String to, final int gameType, final long millis) {
        super(false, true);

        this.stamp = millis;

        // Keeps only the text after the first underscore, so abc_123 becomes 123. A target without
        // an underscore is sent unchanged.
        int colonIndex = to.indexOf('_');

        if (colonIndex > -1) {
            to = to.substring(colonIndex + 1);
        }

        final StringBuilder sb = new StringBuilder();
        final boolean loggedIn = ServerStub.isConnected();
        sb.append("s").append("=").append(loggedIn ? sessionId : sessionIdFallback).append("&");
        sb.append("d").append("=").append(to).append("&");
        sb.append("m").append("=").append(millis).append("&");
        sb.append("t").append("=").append(from).append("&");
        sb.append("gt").append("=").append(gameType).append("&");

        final StringBuilder params = Util.appendAppParams(context, sb);
        if (loggedIn) {
            requestHelper.putString("ed", LoginRequest.encodeRequest(params.toString()));

        } else {//未登入的u
            // The encrypted string is added raw rather than as a named field, and A=1 tells the
            // server which key form was used.
            requestHelper.appendRaw(LoginRequest.encryptRequest("H5JD0vXoo+Q6BjEDdSy6C8Pvpp/24znbw37Z5TEJ+vgdYKFzUcIrVzuggirFPewcli3rbXwrRxeI781weefqYw==", params.toString()));
            requestHelper.putInt("A", 1);
        }
    }

    @Override
    protected String getUrl() {
        return ServerUrls.cdnUrl + "aha.live/sg";

    }

    @Override
    public long getTimestamp() {
        return stamp;
    }
}
