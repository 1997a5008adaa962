/*
 * Fetches new events from an event server whose base URL comes from the caller and parses them
 * into Event items. A static timestamp is carried between requests: each constructor sends it as
 * ts, and each successful execute replaces it with the server's ts, so the next request resumes
 * from there.
 */
package app.request;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

import chat.model.Event;
import app.util.LogUtil;

public class EventListRequest extends PagedRequest {

    private final String baseUrl;

    @Override
    protected String getUrl() {
        return baseUrl + "e";
    }

    /**
     * Shared by every instance and set either by setLastTimestamp or by execute. Zero or less
     * means no ts parameter is sent.
     */
    private static long lastTimestamp;

    public static void setLastTimestamp(long ts) {
        lastTimestamp = ts;
    }

    public EventListRequest(final String fetchUrl, final String baseUrl) {
        super(true);
        this.baseUrl = baseUrl;
        requestHelper.putString("l", fetchUrl);
        if (lastTimestamp > 0) {
            requestHelper.putLong("ts", lastTimestamp);
        }
    }

    /**
     * Works like PagedRequest.execute, but saves the server's ts before parsing. Items are
     * appended to the existing list and never cleared, and parse failures come back as null and
     * are skipped. It returns 103 when the session is missing, the server's non-zero r, 888 when d
     * is missing or anything throws, and 0 otherwise.
     */
    public int execute() {
        try {
            if (sessionId == null && useSession) {
                return 103;
            }

            json = requestHelper.request(getUrl(), true);
            final int result = json.getInt("r");
            if (result != 0) {
                return result;
            }

            if (json.has("ts")) {
                lastTimestamp = json.getLong("ts");
            }

            ArrayList list = items;
            final Iterator iter = iterator();
            if (iter == null) {
                LogUtil.logClassMessage(getClass(), "server should return more than 1 result here but 0 is returned!!!!");
                return 888;
            }
            while (iter.hasNext()) {
                final Event e = (Event) iter.next();
                if (e != null) {
                    list.add(e);
                }
            }
        } catch (Exception e) {
            LogUtil.logErrorWithClass(getClass(), "ERROR in getJSONResult()", e);
            return 888;
        }

        return 0;
    }

    @Override
    protected Event parseItem(JSONObject json) {
        return Event.fromJson(json);
    }

    /**
     * Returns the l value from the last response, or an empty string when there is no response or
     * no l key.
     */
    public String getFetchUrl() {
        try {
            return json.getString("l");
        } catch (Exception e1) {
            LogUtil.logClassMessage(getClass(), "ERROR in getFetchURL");
        }
        return "";
    }
}
