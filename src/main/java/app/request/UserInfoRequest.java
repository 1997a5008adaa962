/*
 * Fetches another user's profile from the CDN gusn endpoint on ServerStub.executor and hands the
 * result code and the raw reply to a listener. The number is URL-encoded and then encrypted with
 * the session key into ed. Instances can be created only through requestUserInfo.
 */
package app.request;

import android.app.Activity;
import android.content.Context;

import app.chat.ServerUrls;
import app.util.Util;

import com.velbetro.sayhi.ServerStub;
import callback.UpdateListener;

import java.net.URLEncoder;

public class UserInfoRequest extends JsonRequest {

    /**
     * Returns at once, without notifying the listener, when checkPreconditions rejects the call.
     * Otherwise the listener runs on the executor's thread, not the caller's, and may receive a
     * null json together with an error code such as 103, 128 or 888.
     */
    public static void requestUserInfo(final Activity activity, final String hiNo, final UpdateListener listener) {
        if (!checkPreconditions(activity, listener)) {
            return;
        }

        ServerStub.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JsonRequest aRequest = new UserInfoRequest(activity, hiNo);
                    int result = aRequest.execute();
                    listener.onUpdate(result, aRequest.json);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected String getUrl() {
        return ServerUrls.cdnUrl + "gusn";
    }

    private UserInfoRequest(Context context, String hiNo) {
        super(true, true);
        try {
            StringBuilder sb = new StringBuilder();
            // The number is URL-encoded before the query string is encrypted, so characters such
            // as & cannot break the d=value pairing.
            sb.append("d").append("=").append(URLEncoder.encode(hiNo, "UTF-8")).append("&");
            sb = Util.appendAppParams(context, sb);
            requestHelper.putString("ed", LoginRequest.encodeRequest(sb.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
