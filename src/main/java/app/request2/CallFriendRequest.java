/*
 * Sends a call request to a friend through the API "friendcall" endpoint on the shared executor,
 * and reports the result code and response JSON to an optional listener. The static callFriend
 * checks connectivity, then builds the request. The private constructor assembles a form-style
 * string with the session id, recipient token and a premium flag, appends the app parameters, and
 * encodes the result as the payload.
 */
package app.request2;

import android.content.Context;

import app.chat.OptionStore;
import app.chat.ServerUrls;
import callback.UpdateListener;
import app.request.BaseRequest;
import app.request.JsonRequest;
import app.request.LoginRequest;
import app.util.Util;

import com.velbetro.sayhi.ServerStub;

public class CallFriendRequest extends JsonRequest {

    public static void callFriend(Context context, String friendToken,
                             boolean usePremium,
                             UpdateListener listener) {
        // Offline callers get 19235 at once with no data. A null listener is allowed on every
        // path.
        if (!Util.isNetworkConnected(context)) {
            if (listener != null) {
                listener.onUpdate(19235, null);
            }
            return;
        }

        ServerStub.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final JsonRequest request = new CallFriendRequest(context, friendToken, usePremium);
                    final int r = request.execute();
                    if (listener != null) {
                        listener.onUpdate(r, request.json);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (listener != null) {
                        // Any exception while building or executing the request becomes code 888
                        // with null data.
                        listener.onUpdate(888, null);
                    }
                }
            }
        });
    }

    @Override
    protected String getUrl() {
        return ServerUrls.apiUrl + "friendcall";
    }

    private CallFriendRequest(Context context, String receiptient, boolean usePremium) {
        super(false, true);
        final StringBuilder params = new StringBuilder();

        // Falls back to the stored session id when BaseRequest.sessionId is not set yet. gt is 0
        // when usePremium is true and 1 otherwise, so usePremium=false sends gt=1.
        params.append("s").append("=")
                .append((BaseRequest.sessionId != null) ?
                        BaseRequest.sessionId : OptionStore.getSessionId(context))
                .append("&")
                .append("t").append("=").append(receiptient).append("&")
                .append("gt").append("=").append((usePremium ? 0 : 1)).append("&");
        final StringBuilder request = Util.appendAppParams(context, params);

        requester.setPayload(LoginRequest.encodeParams(context, request.toString()));
    }
}
