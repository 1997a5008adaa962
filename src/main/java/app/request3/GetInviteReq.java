/*
 * Runs "sop" queries against the CDN service URL on ServerStub's executor. requestInvite passes
 * "get_invite" to send. send checks the preconditions, then builds and executes the request on a
 * worker thread and hands its code and JSON to the listener. The constructor sets gt and puts the
 * app parameters, encoded, under "ed".
 */
package app.request3;

import android.app.Activity;
import android.content.Context;

import app.chat.ServerUrls;
import app.request.JsonRequest;
import app.request.LoginRequest;
import app.util.Util;

import callback.UpdateListener;

import com.velbetro.sayhi.ServerStub;

/**
 * Fetches the invite count ("d") and the latest winners ("w": type, phone, ts).
 */
public class GetInviteReq extends JsonRequest {

    public static void requestInvite(final Activity activity, final UpdateListener listener) {
        send(activity, "get_invite", listener);
    }

    /**
     * Sends the "sop" query gt for the logged-in account and hands its code and reply to the
     * listener.
     */
    static void send(final Activity activity, final String gt, final UpdateListener listener) {
        // When the preconditions fail, nothing is queued. The listener is passed to the check
        // along with the activity.
        if (!checkPreconditions(activity, listener)) {
            return;
        }
        ServerStub.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JsonRequest request = new GetInviteReq(activity, gt);
                    int result = request.execute();
                    // Runs on the executor thread, so any UI work belongs on the caller's side.
                    // Every returned code reaches the listener together with whatever JSON the
                    // request holds.
                    listener.onUpdate(result, request.json);
                } catch (Exception e) {
                    // If building or executing the request throws, the listener is never called.
                    e.printStackTrace();
                }
            }
        });
    }

    private GetInviteReq(Context context, String gt) {
        super(true, true);
        requestHelper.putString("gt", gt);
        StringBuilder sb = new StringBuilder();
        // The query carries no fields of its own, only the app parameters, before they are encoded
        // under "ed".
        sb = Util.appendAppParams(context, sb);
        requestHelper.putString("ed", LoginRequest.encodeRequest(sb.toString()));
    }

    @Override
    protected String getUrl() {
        return ServerUrls.cdnUrl + "sop";
    }
}
