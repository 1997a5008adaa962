/*
 * Builds a "sop" service request with operation "crw". Its encoded "ed" payload carries d, pts,
 * the URL-encoded email and the current uptime as vts.
 */
package app.request2;

import app.chat.ServerUrls;
import app.request.JsonRequest;
import app.request.LoginRequest;

import com.velbetro.sayhi.IMWrapper;

import java.net.URLEncoder;

public class CreditReportRequest extends JsonRequest {

    public CreditReportRequest(int d, long p, String email) {
        super(true, true);
        try {
            requester.putString("gt",
                    "crw");
            // A null email makes URLEncoder throw. The exception is caught and printed, which
            // leaves "ed" unset even though "gt" is already in place.
            email = URLEncoder.encode(email, "UTF-8");
            final long ts = IMWrapper.getInstance().getUptime();
            final StringBuilder sb = new StringBuilder();
            sb.append("d").append("=").append(d).append("&")
                    .append("pts").append("=").append(p).append("&")
                    .append("em").append("=").append(email).append("&")
                    .append("vts").append("=").append(ts);
            requester.putString("ed",
                    LoginRequest.encodeRequest(sb.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getUrl() {
        return ServerUrls.serviceUrl + "sop";
    }
}
