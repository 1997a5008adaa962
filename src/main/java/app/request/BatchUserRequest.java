/*
 * Asks the server for several users in one paged request and turns each returned JSON item into a
 * Buddy. The ids are sent comma-joined, together with an uptime value, inside one encoded "ed"
 * parameter.
 */
package app.request;

import app.chat.ServerUrls;

import chat.model.Buddy;

import com.velbetro.sayhi.IMWrapper;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BatchUserRequest extends PagedRequest {
    public BatchUserRequest(final Set<String> users) {
        super(true);
        final StringBuilder sb = new StringBuilder();
        int i = 0;
        final int N = users.size();
        for (String id : users) {
            sb.append(id);
            // The counter puts a comma after every id but the last, so {"a","b","c"} gives "a,b,c"
            // and an empty set gives "".
            if (++i != N) {
                sb.append(",");
            }
        }

        final String des = sb.toString();
        IMWrapper.getInstance();
        final long vts = IMWrapper.getUptime();
        final String params = "d=" + des + "&vts=" + vts;
        requester.addParam("ed", LoginRequest.encodeRequest(params));
    }

    @Override
    protected String getUrl() {
        return ServerUrls.cdnUrl + "guh";
    }

    @Override
    protected Buddy parseItem(JSONObject json) throws JSONException {
        return Buddy.fromJson(json);
    }
}
