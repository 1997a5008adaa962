/*
 * Sends a request about a target buddy in the background. send checks the network, executes the
 * request on ServerStub's executor, and reports its status, or 159 if an exception was thrown. The
 * constructor picks the session id and the payload encoding from whether ServerStub is connected.
 */
package app.request;

import android.content.Context;

import callback.UpdateListener;
import app.chat.ServerUrls;

import com.velbetro.sayhi.ServerStub;

import app.util.Util;

public class ZanUserRequest extends JsonRequest {

    @Override
    protected String getUrl() {
        return ServerUrls.ahaCdnUrl + "zanuser";
    }

    public static void send(final Context context, final String targetBuddy, final boolean pairOnly, final UpdateListener callBack) {
        if (!Util.isNetworkConnected(context)) {
            if (callBack != null) {
                callBack.onUpdate(19235, null);
            }
            return;
        }

        ServerStub.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Every callback use is null-checked, so callBack may be null.
                final int status;
                try {
                    status = new ZanUserRequest(context, targetBuddy, pairOnly).execute();
                    if (callBack != null) {
                        callBack.onUpdate(status, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callBack != null) {
                        callBack.onUpdate(159, null);
                    }
                }
            }
        });
    }

    public ZanUserRequest(Context context, String targetBuddy, boolean pairOnly) {
        super(false, true);
        StringBuilder sb = new StringBuilder();
        // The connection state is read once, so the session id and the encoding chosen below
        // always match even if the state changes meanwhile.
        final boolean isConnected = ServerStub.isConnected();
        sb.append("s").append("=").append(isConnected ? sessionId : sessionIdFallback).append("&");
        sb.append("d").append("=").append(targetBuddy).append("&");

        if (pairOnly) {
            // "o=1" is added only for pairOnly.
            sb.append("o").append("=").append("1").append("&");
        }
        sb = Util.appendAppParams(context, sb);
        if (isConnected) {
            requester.addParam("ed", LoginRequest.encodeRequest(sb.toString()));
        } else {
            // When not connected, the text is encrypted with the fixed key string instead of
            // encodeRequest, and "A=1" follows it, giving "ed=...&A=1".
            requester.addEncryptedData(LoginRequest.encryptRequest(
                    "H5JD0vXoo+Q6BjEDdSy6C8Pvpp/24znbw37Z5TEJ+vgdYKFzUcIrVzuggirFPewcli3rbXwrRxeI781weefqYw==",
                    sb.toString()));
            requester.addIntParam("A", 1);
        }

    }
}
