package app.request3;

import android.content.Context;

import app.chat.ServerUrls;
import app.request.JsonRequest;
import app.request.LoginRequest;
import app.util.Util;

import chat.model.Buddy;

import java.net.URLEncoder;

import org.json.JSONException;

/**
 * Sends or accepts a buddy request. type 3 accepts, 4 asks from a chat, 1 and 2 ask by a looked-up
 * id. The reply carries the new buddy (with "h"), the sync version "jj" and the phone-book row "pn".
 */
public class AddBuddyReq extends JsonRequest {

    public AddBuddyReq(Context context, String id, int type, String alias) {
        super(true, true);
        try {
            requestHelper.putString("gt", "add_buddy");
            StringBuilder sb = new StringBuilder();
            sb.append("h").append("=").append(URLEncoder.encode(id == null ? "" : id, "UTF-8")).append("&");
            sb.append("t").append("=").append(type).append("&");
            if (alias != null && alias.length() > 0) {
                sb.append("n").append("=").append(URLEncoder.encode(alias, "UTF-8")).append("&");
            }
            sb = Util.appendAppParams(context, sb);
            requestHelper.putString("ed", LoginRequest.encodeRequest(sb.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getUrl() {
        return ServerUrls.cdnUrl + "sop";
    }

    public Buddy getBuddy() throws JSONException {
        return Buddy.fromJson(json);
    }
}
