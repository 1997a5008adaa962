package app.request3;

import android.content.Context;

import app.chat.ServerUrls;
import app.request.JsonRequest;
import app.request.LoginRequest;
import app.util.Util;

/**
 * Removes a buddy from the friend list. The reply's "j" is the new sync version.
 */
public class DeleteBuddyReq extends JsonRequest {

    public DeleteBuddyReq(Context context, String buddyId) {
        super(true, true);
        requestHelper.putString("gt", "delete_buddy");
        StringBuilder sb = new StringBuilder();
        sb.append("h").append("=").append(buddyId).append("&");
        sb = Util.appendAppParams(context, sb);
        requestHelper.putString("ed", LoginRequest.encodeRequest(sb.toString()));
    }

    @Override
    protected String getUrl() {
        return ServerUrls.cdnUrl + "sop";
    }
}
