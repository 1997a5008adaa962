package app.request3;

import android.content.Context;

import app.request.LoginRequest;
import app.util.Util;

import java.net.URLEncoder;

/**
 * The login request. No session exists yet, so the payload is encrypted with the fixed key and
 * marked A=1, as the other requests sent while logged out. The reply getters are LoginRequest's.
 */
public class LoginReq extends LoginRequest {

    public LoginReq(Context context, String accountName, String password, String user, boolean setOn) {
        this(context, accountName, password, user, null, null, setOn);
    }

    /**
     * @param accountName the account name (the phone number)
     * @param password the password
     * @param user     the push registration id
     * @param platform the sign-in platform or verification code, null for a plain login
     * @param pwd      the platform's secret, sent only with a platform
     * @param setOn    sent as on=1
     */
    public LoginReq(Context context, String accountName, String password, String user, String platform, String pwd, boolean setOn) {
        super(false, true);
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("p").append("=").append(URLEncoder.encode(accountName == null ? "" : accountName, "UTF-8")).append("&");
            sb.append("v").append("=").append(URLEncoder.encode(password == null ? "" : password, "UTF-8")).append("&");
            sb.append("k").append("=").append(URLEncoder.encode(user == null ? "" : user, "UTF-8")).append("&");
            if (platform != null) {
                sb.append("pl").append("=").append(URLEncoder.encode(platform, "UTF-8")).append("&");
                sb.append("pw").append("=").append(URLEncoder.encode(pwd == null ? "" : pwd, "UTF-8")).append("&");
            }
            sb.append("on").append("=").append(setOn ? 1 : 0).append("&");
            sb.append("lan").append("=").append(Util.getLanguageCode()).append("&");
            sb = Util.appendAppParams(context, sb);
            requester.addEncryptedData(encryptRequest("H5JD0vXoo+Q6BjEDdSy6C8Pvpp/24znbw37Z5TEJ+vgdYKFzUcIrVzuggirFPewcli3rbXwrRxeI781weefqYw==", sb.toString()));
            requester.addIntParam("A", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The timestamp of the last event this account took in ("le"), 0 when absent.
     */
    public long getLastEventId() {
        return json.optLong("le", 0);
    }

    /**
     * "rc", 0 when absent.
     */
    public int getRetryCount() {
        return json.optInt("rc", 0);
    }

    /**
     * Events come over the websocket unless the reply says "ws":0.
     */
    public boolean isWebSocketEnabled() {
        return json.optInt("ws", 1) != 0;
    }

    /**
     * The session id the later requests carry as "s" ("sid"); the reply's "s" itself is the
     * account's own id (LoginManager keeps it as the current id).
     */
    public String getSid() {
        return json.optString("sid", null);
    }
}
