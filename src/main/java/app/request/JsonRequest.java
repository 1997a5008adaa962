/*
 * Base for requests whose reply is one JSON object with an integer result code r. execute and
 * executeWithMode check the session, fetch through fetchJson or the helper, keep the reply in
 * json, and return r or a local error code. Subclasses supply getUrl and their own getters over
 * json.
 */
package app.request;

import app.chat.ServerUrls;
import app.util.LogUtil;

import java.net.UnknownHostException;

import org.json.JSONObject;

public abstract class JsonRequest extends BaseRequest {

    /**
     * Null until an execute call succeeds in fetching. The getters in this class and in its
     * subclasses read this field and catch the exception when it is null.
     */
    public JSONObject json;

    private final boolean encrypted;

    public JsonRequest(final boolean requiresSession, final boolean encrypted) {
        super(requiresSession);
        this.encrypted = encrypted;
    }

    /**
     * A hook that subclasses can override to fetch differently. UploadPhotoRequest replaces it
     * with a multipart upload, and execute handles the result the same way.
     */
    protected JSONObject fetchJson() {
        return requestHelper.request(getUrl(), encrypted);
    }

    /**
     * Result codes: 103 means a session is required but missing, 128 means the fetch returned
     * null, 888 means anything threw, and any other value is the server's r.
     */
    public int execute() {
        try {
            if (useSession && sessionId == null) {
                return 103;
            }
            json = fetchJson();
            if (json == null) {
                return 128;
            }
            return json.getInt("r");
        } catch (Exception e) {
            LogUtil.logErrorWithClass(getClass(), "ERROR in getJSONResult()", e);
            return 888;
        }
    }

    public int executeWithMode(final int mode) {
        try {
            if (useSession && sessionId == null) {
                return 103;
            }

            json = requestHelper.requestWithMode(getUrl(), encrypted, mode);
            if (json == null) {
                return 128;
            }
            return json.getInt("r");
        } catch (UnknownHostException e) {
            // fall back to the second server once the first host can't be resolved
            if (getUrl().startsWith(ServerUrls.cdnUrl)) {
                // This assignment changes the static base for every later request that builds its
                // URL from cdnUrl, not just this one. The retry calls getUrl again so that it
                // picks up the new base, and it is tried only once.
                ServerUrls.cdnUrl = ServerUrls.apiUrl;
                try {
                    json = requestHelper.requestWithMode(getUrl(), encrypted, mode);
                    if (json == null) {
                        return 128;
                    }
                    return json.getInt("r");
                } catch (Exception ex) {
                    LogUtil.logException("IRequest", ex);
                    return 888;
                }
            } else {
                return 888;
            }
        } catch (Exception e) {
            LogUtil.logErrorWithClass(getClass(), "ERROR in getJSONResult()", e);
            return 888;
        }
    }

    /**
     * Returns 0 when ts is absent or json is null. StampRequest and SendStampRequest override it
     * to return their own local timestamp instead.
     */
    public long getTimestamp() {
        try {
            return json.getLong("ts");
        } catch (Exception e) {
            LogUtil.logExceptionOnly(getClass(), e);
            return 0;
        }
    }
}
