/*
 * Creates a chat group through the service "group" endpoint with operation "c_g". The static
 * createGroup checks the network and the server connection, then runs the request on the shared
 * executor. It maps the result code to a listener callback: 0 on success, otherwise 195 with a
 * localized error message. The private constructor builds a string with the session id, token,
 * URL-encoded title and optional locale, adds the app parameters, and encodes it under "ed".
 */
package app.request2;

import android.content.Context;

import app.chat.ServerUrls;
import callback.UpdateListener;
import app.request.BaseRequest;
import app.request.JsonRequest;
import app.request.LoginRequest;
import app.util.LogUtil;
import app.util.Util;

import com.velbetro.sayhi.ServerStub;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import live.hala.R;

public class CreateGroupRequest extends JsonRequest {

    public static void createGroup(final Context context,
                                   final String title, final String hash,
                                   final UpdateListener listener) {
        // The listener must not be null here, because failures call it directly: 19235 when there
        // is no network and 103 when the server stub is not connected.
        if (!Util.isNetworkConnected(context)) {
            listener.onUpdate(19235, null);
            return;
        }

        if (!ServerStub.isConnected()) {
            listener.onUpdate(103, null);
            return;
        }

        ServerStub.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int r = new CreateGroupRequest(context, ServerStub.sessionToken,
                            title, hash).execute();
                    if (r == 0) {
                        listener.onUpdate(0, null);
                        return;
                    }
                    String error;
                    // Server code 44 maps to a try-later message, 1013 to a message-too-long
                    // message, and any other non-zero code to a generic invalid message. For
                    // example, r=1013 reports 195 with the too-long text.
                    switch (r) {
                        case 44:
                            error = context.getString(R.string.error_try_later);
                            break;
                        case 1013:
                            error = context.getString(R.string.error_msg_too_long);
                            break;
                        default:
                            error = context.getString(R.string.error_invalid);
                            break;
                    }
                    listener.onUpdate(195, error);
                } catch (Exception e) {
                    // Exceptions are only logged, so the listener gets no callback in that case.
                    LogUtil.logErrorWithException("IRequest", "ERROR in GrpCreat", e);
                }
            }
        });
    }

    @Override
    protected String getUrl() {
        return ServerUrls.serviceUrl + "group";
    }

    // hash is not sent
    private CreateGroupRequest(Context context, String token, String title, String hash) {
        super(false, true);
        try {
            final StringBuilder params = new StringBuilder();
            params.append("s").append("=").append(BaseRequest.sessionId).append("&")
                    .append("gt").append("=").append("c_g").append("&")
                    .append("h").append("=").append(token).append("&")
                    .append("n").append("=").append(URLEncoder.encode(title, "UTF-8")).append("&");
            final String lc = Util.getLocaleCode();
            if (lc != null) {
                params.append("lan").append("=").append(lc).append("&");
            }
            final StringBuilder request = Util.appendAppParams(context, params);
            requester.putString("ed", LoginRequest.encodeRequest(request.toString()));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
