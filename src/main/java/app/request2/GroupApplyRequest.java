/*
 * Builds a "group" service request with operation "rg" to apply to a group. Token, group id,
 * URL-encoded reason and, when available, the locale code are sent as separate fields.
 */
package app.request2;

import app.chat.ServerUrls;
import app.request.JsonRequest;
import app.util.Util;

import java.net.URLEncoder;

public class GroupApplyRequest extends JsonRequest {

    public GroupApplyRequest(String token,
                             String groupId, String message) {
        super(true, true);
        requester.putString("gt",
                "rg");
        requester.putString("h", token);
        requester.putString("gid", groupId);
        try {
            requester.putString("rea", URLEncoder.encode(message, "UTF-8"));
        } catch (Exception e) {
            // the message is left out if it can't be encoded
        }
        // lan is sent only when a locale code exists.
        final String lc = Util.getLocaleCode();
        if (lc != null) {
            requester.putString("lan", lc);
        }
    }

    @Override
    protected String getUrl() {
        return ServerUrls.serviceUrl + "group";
    }
}
