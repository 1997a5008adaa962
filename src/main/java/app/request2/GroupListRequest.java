/*
 * Loads the current user's groups from the "group" service with operation "gmgl". fetchMyGroups
 * checks preconditions, runs the request on the shared executor, and passes the parsed Group items
 * to the listener. The constructor builds a string with session id, hash and operation, adds the
 * app parameters, and encrypts it with a constant key as the whole payload. Each returned item is
 * parsed with Group.fromJson.
 */
package app.request2;

import android.content.Context;

import app.chat.ServerUrls;
import callback.UpdateListener;
import app.request.BaseRequest;
import app.request.LoginRequest;
import app.request.PagedRequest;
import app.util.LogUtil;
import app.util.Util;

import com.melrabex.chatroulette.structs.Group;
import com.velbetro.sayhi.ServerStub;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupListRequest extends PagedRequest {

    /**
     * Reports 103 or 19235 to dataListener when preconditions fail. dataListener gets the items
     * only for r == 0 and null otherwise. Exceptions are printed, and the listener is not called for them.
     */
    public static void fetchMyGroups(final Context context, final UpdateListener dataListener) {
        if (!BaseRequest.checkPreconditions(context, dataListener)) {
            return;
        }

        ServerStub.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtil.logInfo("IRequestIter", "will fetch my group list!!!!!!!!!");
                    // The hash is ServerStub.sessionToken as read on the executor thread when the
                    // task runs, not when fetchMyGroups was called.
                    final PagedRequest request = new GroupListRequest(context,
                            ServerStub.sessionToken);
                    final int r = request.execute();
                    if (r == 0) {
                        dataListener.onUpdate(r, request.getItems());
                    } else {
                        dataListener.onUpdate(r, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }



    public GroupListRequest(Context context, String hash) {
        super(false);
        final StringBuilder params = new StringBuilder();
        params.append("s").append("=").append(BaseRequest.sessionId).append("&")
                .append("h").append("=").append(hash).append("&")
                .append("gt").append("=").append("gmgl").append("&");
        final StringBuilder request = Util.appendAppParams(context, params);
        final String plainText = request.toString();
        // Unlike most requests here, this one uses encryptRequest with the constant key rather
        // than encodeRequest, and sets the result as the payload rather than as an "ed" field.
        requester.setPayload(LoginRequest.encryptRequest("H5JD0vXoo+Q6BjEDdSy6C8Pvpp/24znbw37Z5TEJ+vgdYKFzUcIrVzuggirFPewcli3rbXwrRxeI781weefqYw==", plainText));
    }

    @Override
    protected String getUrl() {
        return ServerUrls.serviceUrl + "group";
    }

    @Override
    protected Group parseItem(JSONObject jsonObject) throws JSONException {
        return Group.fromJson(jsonObject);
    }
}
