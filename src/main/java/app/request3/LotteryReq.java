/*
 * Draws on the prize wheel off the UI thread. requestLottery checks the preconditions, runs the
 * request on the shared executor and hands the listener the result code with the reply JSON.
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
 * Draws on the prize wheel. The reply has the prize won ("win") and its link ("link").
 */
public class LotteryReq extends JsonRequest {

    public static void requestLottery(final Activity activity, final int rewardType, final UpdateListener listener) {
        if (!checkPreconditions(activity, listener)) {
            return;
        }
        ServerStub.executor.execute(new Runnable() {
            @Override
            public void run() {
                // If the request throws, the error is only printed and the listener is not called.
                try {
                    JsonRequest request = new LotteryReq(activity, rewardType);
                    int result = request.execute();
                    // The reply object is passed whatever the result, so the listener must check
                    // the code before reading it.
                    listener.onUpdate(result, request.json);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private LotteryReq(Context context, final int rewardType) {
        super(true, true);
        requestHelper.putString("gt", "lottery");
        StringBuilder sb = new StringBuilder();
        // The reward type goes first as t, then the app's common parameters, and the whole payload
        // is encoded into "ed".
        sb.append("t").append("=").append(rewardType).append("&");
        sb = Util.appendAppParams(context, sb);
        requestHelper.putString("ed", LoginRequest.encodeRequest(sb.toString()));
    }

    @Override
    protected String getUrl() {
        return ServerUrls.cdnUrl + "sop";
    }
}
