/*
 * Sends a report about another user to the aux server's report endpoint, with all parameters
 * carried in the URL rather than in the request body. Logged-in callers encrypt with the session
 * key. Other callers use the session fallback id and an RSA-wrapped key through encryptRequest,
 * and add A=1 to the URL.
 */
package app.request;

import android.content.Context;

import app.chat.ServerUrls;
import app.util.Util;

import com.velbetro.sayhi.IMWrapper;
import com.velbetro.sayhi.ServerStub;

import java.net.URLEncoder;

public class ReportRequest extends JsonRequest {

    private String target, keyword;
    private Context context;

    /**
     * Passes false for both the session requirement and encryption, so execute never returns 103
     * for this request and the helper does not encrypt anything further.
     */
    public ReportRequest(Context ctxt, String t, String word) {
        super(false, false);
        target = t;
        keyword = word;
        this.context = ctxt;
    }

    /**
     * Builds the URL again on every call, reading the connection state and the buddy each time,
     * and returns null if any step throws.
     */
    @Override
    protected String getUrl() {
        try {
            final StringBuilder urlSB = new StringBuilder(ServerUrls.auxServerUrl);
            urlSB.append("report");

            final StringBuilder sb = new StringBuilder();
            final boolean loggedIn = ServerStub.isConnected();
            sb.append("s").append("=").append(loggedIn ? sessionId : sessionIdFallback).append("&");
            sb.append("t").append("=").append(target).append("&");
            // Looks up the reported buddy to send its image name. If this lookup throws, for
            // example because the buddy cannot be found, getUrl returns null.
            final String imgName = IMWrapper
                    .getBuddyByHiNo(context, target).
                            getImageName();

            if (imgName != null && imgName.length() > 0) {
                sb.append("d").append("=").append(imgName).append("&");
            } else {
                sb.append("d").append("=&");
            }

            // gt is 2 when a keyword is given and is then sent URL-encoded as wd. Otherwise gt is
            // 1 and no wd is sent.
            int gameTypeValue;
            if (keyword != null && keyword.length() != 0) {
                sb.append("wd=").append(URLEncoder.encode(keyword, "UTF-8")).append("&");
                gameTypeValue = 2;
            } else {
                gameTypeValue = 1;
            }
            sb.append("gt").append("=").append(gameTypeValue).append("&");
            sb.append("lan").append("=").append(Util.getLanguageCode()).append("&");

            final StringBuilder params = Util.appendAppParams(context, sb);
            if (loggedIn) {
                urlSB.append("?ed=").append(LoginRequest.encodeRequest(params.toString()));
            } else {// 未登入的u
                urlSB.append("?ed=").append(LoginRequest.encryptRequest("H5JD0vXoo+Q6BjEDdSy6C8Pvpp/24znbw37Z5TEJ+vgdYKFzUcIrVzuggirFPewcli3rbXwrRxeI781weefqYw==", params.toString())).append("&A=1");
            }

            return urlSB.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

}
