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
 * Fetches this account's prizes: up to two, as w1/l1/ts1 and w2/l2/ts2.
 */
public class GetWinsReq extends JsonRequest {

    public static void requestWins(final Activity activity, final UpdateListener listener) {
        if (!checkPreconditions(activity, listener)) {
            return;
        }
        ServerStub.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JsonRequest request = new GetWinsReq(activity);
                    int result = request.execute();
                    listener.onUpdate(result, request.json);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private GetWinsReq(Context context) {
        super(true, true);
        requestHelper.putString("gt", "get_wins");
        StringBuilder sb = new StringBuilder();
        sb = Util.appendAppParams(context, sb);
        requestHelper.putString("ed", LoginRequest.encodeRequest(sb.toString()));
    }

    @Override
    protected String getUrl() {
        return ServerUrls.cdnUrl + "sop";
    }
}
