/*
 * Builds a "sop" service report request with operation "rsc". The key, URL-encoded description and
 * uptime are sent in the encoded "ed" field.
 */
package app.request2;

import app.chat.ServerUrls;
import app.request.JsonRequest;
import app.request.LoginRequest;

import com.velbetro.sayhi.IMWrapper;

import java.net.URLEncoder;

public class ReportRequest extends JsonRequest {
    public ReportRequest(String desp, String key) {
        super(true, true);
        try {
            requester.putString("gt",
                    "rsc");
            // For example, key abc, description "bad user" and uptime 900 encode
            // k=abc&d=bad+user&vts=900. An encoding failure is printed and leaves "ed" unset.
            final String desc = URLEncoder.encode(desp, "UTF-8");
            final long ts = IMWrapper.getInstance().getUptime();
            final StringBuilder sb = new StringBuilder();
            sb.append("k").append("=").append(key).append("&")
                    .append("d").append("=").append(desc).append("&")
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
