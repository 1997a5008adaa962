/*
 * Builds a "group" service request with operation "gsm" that sends a message of the given type to
 * a group, with the content URL-encoded under "d".
 */
package app.request2;

import android.content.Context;

import app.chat.ServerUrls;
import app.request.JsonRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class GroupMessageRequest extends JsonRequest {

    public GroupMessageRequest(Context context, String hash, String groupId,
                                int type, String content) {
        super(true, true);
        try {
            requester.putString("gt",
                    "gsm");
            requester.putInt("gmt", type);
            requester.putString("h", hash);
            requester.putString("gid", groupId);
            // If encoding fails, the other fields are already set but "d" is missing.
            requester.putString("d", URLEncoder.encode(content, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
        }
    }

    @Override
    protected String getUrl() {
        return ServerUrls.serviceUrl + "group";
    }
}
