/*
 * Declines a friend request through the API "frienddecline" endpoint on the shared executor and
 * reports no result. When S2 is given, it is used as the session id, only network connectivity is
 * checked, and the payload is encrypted with a constant key and marked with A=1. Otherwise the
 * current session must pass BaseRequest.checkPreconditions, and the payload is encoded with
 * encodeRequest.
 */
package app.request2;

import android.content.Context;

import app.chat.ServerUrls;
import app.request.BaseRequest;
import app.request.JsonRequest;
import app.request.LoginRequest;
import app.util.Util;

import com.velbetro.sayhi.ServerStub;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DeclineFriendRequest extends JsonRequest {
    public static void declineFriend(Context context, String friendId, int type, String S2) {
        // checkPreconditions gets a null listener, so a failed check returns silently, as does the
        // offline case below.
        if (S2 == null) {
            if(!BaseRequest.checkPreconditions(context, null)){
                return;
            }
        } else {
            if(!Util.isNetworkConnected(context)){
                return;
            }
        }

        ServerStub.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    new DeclineFriendRequest(context, friendId, type, S2).execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected String getUrl() {
        return ServerUrls.apiUrl + "frienddecline";

    }

    /**
     *
     * @param S2 session id to use instead of the current one, or null
     */
    private DeclineFriendRequest(Context context, String friendId, int type, String S2) throws UnsupportedEncodingException {
        super(false, true);
        final StringBuilder params = new StringBuilder();

        // friendId is URL-encoded, while type is sent as the numeric gt value.
        params.append("s").append("=")
                .append((S2 != null) ? S2 : BaseRequest.sessionId).append("&")
                .append("d").append("=").append(URLEncoder.encode(friendId, "UTF-8")).append("&")
                .append("gt").append("=").append(type).append("&");
        final StringBuilder request = Util.appendAppParams(context, params);
        // Both branches set the whole payload. Only the S2 branch adds the A=1 field next to it.
        if (S2 == null) {
            requester.setPayload(LoginRequest.encodeRequest(request.toString()));
        } else {
            requester.setPayload(LoginRequest.encryptRequest("H5JD0vXoo+Q6BjEDdSy6C8Pvpp/24znbw37Z5TEJ+vgdYKFzUcIrVzuggirFPewcli3rbXwrRxeI781weefqYw==", request.toString()));
            requester.putInt("A", 1);
        }
    }
}
