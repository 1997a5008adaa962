/*
 * Fetches the user's contact list from the CDN sop endpoint as a paged result, turning each
 * element of the d array into a Buddy. The number and optional full flag go through app params and
 * session-key encryption into ed.
 */
package app.request;

import android.content.Context;

import app.chat.ServerUrls;
import app.util.LogUtil;
import app.util.Util;

import chat.model.Buddy;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactsRequest extends PagedRequest {

    @Override
    protected String getUrl() {
        return ServerUrls.cdnUrl + "sop";

    }

    public ContactsRequest(final Context context, final String hiNo, final boolean full) {
        super(true);
        requestHelper.putString("gt", "get_contacts");
        final StringBuilder sb = new StringBuilder();
        sb.append("h").append("=").append(hiNo);
        // With full set, the query becomes h=<no>&d=1. Without it, d is left out entirely.
        if (full) {
            sb.append("&").append("d").append("=").append("1");
        }
        // A trailing & is added before the app parameters so they join the query as further
        // key=value pairs.
        final StringBuilder params = Util.appendAppParams(context, sb.append("&"));
        LogUtil.logInfoWithClass(getClass(), "fetch.tostring():" + params.toString());
        requestHelper.putString("ed", LoginRequest.encodeRequest(params.toString()));
    }

    @Override
    protected Object parseItem(final JSONObject json) throws JSONException {
        return Buddy.fromJson(json);
    }

    /**
     * Fetches and returns only the server's r code without parsing items into the list. It returns
     * 103 when a session is required but missing, and 888 on any exception, including a null
     * response that makes getInt throw.
     */
    public int getResultCode() {
        try {
            if (sessionId == null && useSession) {
                return 103;
            }

            json = requestHelper.request(getUrl(), true);
            return json.getInt("r");
        } catch (Exception e) {
            LogUtil.logErrorWithClass(getClass(), "ERROR in getJSONResult()", e);
            return 888;
        }
    }
}
