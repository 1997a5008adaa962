/*
 * Ends a call with a peer through the API "friendend" endpoint, running on the shared executor and
 * only logging the result code. The constructor reads ServerStub.isConnected once and uses it
 * twice. Connected requests use the current session id and encodeRequest. Disconnected ones use
 * the passed fallback session id, encrypt with a constant key and add A=1.
 */
package app.request2;

import android.app.Activity;
import android.content.Context;

import app.chat.ServerUrls;
import app.request.BaseRequest;
import app.request.JsonRequest;
import app.request.LoginRequest;
import app.util.LogUtil;
import app.util.Util;

import com.velbetro.sayhi.ServerStub;

public class EndCallRequest extends JsonRequest {


    /**
     * No network or precondition check happens here. Failures show up only as a logged code or a
     * printed exception.
     */
    public static void endCall(Activity activity, String peerToken,
                               String code, boolean playSound
    ) {
        ServerStub.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final int r = new EndCallRequest(activity, peerToken, code, playSound,
                            BaseRequest.sessionIdFallback).execute();
                    LogUtil.logInfo("IRequest", "endCall result:" + r);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected String getUrl() {
        return ServerUrls.apiUrl + "friendend";
    }

    private EndCallRequest(
            Context context,
            String ph, final String code,
            boolean playSound,
            final String sessionIdFallback
    ) {
        super(false, true);
        // Reading the connection state once keeps the chosen session id and payload encoding
        // consistent with each other, even if the connection changes while the request is built.
        final boolean isConnected = ServerStub.isConnected();
        final StringBuilder params = new StringBuilder();

        params.append("s").append("=")
                .append((isConnected ? BaseRequest.sessionId : sessionIdFallback)).append("&")
                .append("d").append("=").append(ph).append("&")
                .append("t").append("=").append(code).append("&")
                .append(playSound ? "push=true&" : "");
        final StringBuilder request = Util.appendAppParams(context, params);

        if (isConnected) {
            requester.setPayload(LoginRequest.encodeRequest(request.toString()));
        } else {
            requester.setPayload(LoginRequest.encryptRequest("H5JD0vXoo+Q6BjEDdSy6C8Pvpp/24znbw37Z5TEJ+vgdYKFzUcIrVzuggirFPewcli3rbXwrRxeI781weefqYw==", request.toString()));
            requester.putInt("A", 1);
        }
    }
}
