/*
 * Fetches a page of group events from the "group" service with operation "gtm", using hash, group
 * id, f and an optional t. execute overrides the inherited one. It returns 103 without a network
 * call when there is no session and useSession is set. Otherwise it sends the request and returns
 * the server's "r" code if that is non-zero; on zero it adds each non-null Event from iterator()
 * to items.
 */
package app.request2;

import app.chat.ServerUrls;
import app.request.BaseRequest;
import app.request.PagedRequest;
import app.util.LogUtil;
import chat.model.Event;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class GroupEventsRequest extends PagedRequest {

    /**
     * @param t timestamp, or -1 to send none
     */
    public GroupEventsRequest(final String hash,
                              String groupId,
                              final long f, long t) {
        super(true);
        requester.putString("gt", "gtm");
        requester.putString("h", hash);
        requester.putString("gid", groupId);
        if (t != -1) {
            requester.putLong("t", t);
        }
        requester.putLong("f", f);
    }

    @Override
    protected String getUrl() {
        return ServerUrls.serviceUrl + "group";
    }

    @Override
    protected Event parseItem(JSONObject jsonObject) {
        return Event.fromJson(jsonObject);
    }

    @Override
    public int execute() {
        try {
            if (BaseRequest.sessionId == null) {
                if (useSession) {
                    return 103;
                }
            }

            json = requester.request(getUrl(), true);
            final int result = json.getInt("r");
            if (result != 0) {
                return result;
            }
            final ArrayList out = items;
            final Iterator iterator = iterator();
            // A null iterator counts as failure and returns 888 even though r was 0.
            if (iterator != null) {
                while (iterator.hasNext()) {
                    final Event item = (Event) iterator.next();
                    if (item == null) {
                        //not fatal error, just ignore
                        continue;
                    }
                    out.add(item);
                }
            } else {
                LogUtil.logError("GrpEventsReq", "server should return more than 1 result here but 0 is returned!!!!");
                return 888;
            }

            return 0;
        } catch (Exception e) {
            // Any exception, including a missing "r" key, is logged and falls through to 888.
            LogUtil.logErrorWithClass(getClass(), "ERROR in getJSONResult()", e);
        }
        return 888;
    }
}
