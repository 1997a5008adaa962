/*
 * Submits a withdrawal of one item to the API "withdraw_request" endpoint. requestWithdraw checks
 * preconditions, then builds and runs the request on the shared executor and reports only the
 * result code to an optional listener. The constructor sends the session id, item key, URL-encoded
 * email and a fixed currency=USD pair, plus the app parameters, encoded under "ed".
 */
package app.request2;

import android.content.Context;

import app.chat.ServerUrls;
import callback.UpdateListener;
import app.request.BaseRequest;
import app.request.JsonRequest;
import app.request.LoginRequest;
import app.util.Util;

import com.velbetro.sayhi.ServerStub;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class WithdrawRequest extends JsonRequest {


    public static void requestWithdraw(Context context, String itemId, String email, UpdateListener listener) {
        if (!BaseRequest.checkPreconditions(context, listener)) {
            return;
        }

        ServerStub.executor.execute(new Runnable() {
            @Override
            public void run() {
                int r;
                try {
                    final JsonRequest request = new WithdrawRequest(context, itemId, email);
                    r = request.execute();
                    if (listener != null) {
                        listener.onUpdate(r, null);
                    }
                } catch (Exception e) {
                    // Exceptions, including a null email that fails to encode in the constructor,
                    // are reported as 159 with null data.
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onUpdate(159, null);
                    }
                }
            }
        });


    }

    @Override
    protected String getUrl() {
        return ServerUrls.apiUrl + "withdraw_request";
    }

    private WithdrawRequest(Context context, String key, String email) throws UnsupportedEncodingException {
        super(false, true);
        final StringBuilder params = new StringBuilder();
        params.append("s").append("=").append(BaseRequest.sessionId).append("&")
                .append("k").append("=").append(key).append("&")
                .append("em").append("=").append(URLEncoder.encode(email, "UTF-8")).append("&")
                .append("currency=USD&");
        final StringBuilder request = Util.appendAppParams(context, params);
        requester.putString("ed", LoginRequest.encodeRequest(request.toString()));
    }
}
