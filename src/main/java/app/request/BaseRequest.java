package app.request;

import android.content.Context;
import android.content.SharedPreferences;

import callback.UpdateListener;

import com.velbetro.sayhi.ServerStub;

import app.util.LogUtil;
import app.util.Util;

public abstract class BaseRequest {

    protected final HttpRequester requester = new HttpRequester();

    // The same requester under the names that the requests use.
    protected final HttpRequester requestHelper = requester, RequestParams = requester;

    protected final boolean useSession;

    /**
     * Adds "s" as the first pair when requested. A null session id is only logged, and the request
     * goes out without "s".
     */
    protected BaseRequest(boolean useSessionId) {
        useSession = useSessionId;
        if (useSession) {
            if (sessionId != null) {
                requester.addParam("s", sessionId);
            } else {
                LogUtil.logError("IRequest", "ERROR!!! sessionId shouldn't be null here!!!!!!!!!!!");
            }
        }

    }

    /**
     * checks that the client is connected to the server and the network is available
     *
     * @param context  the context
     * @param callBack notified with the error code when a check fails
     * @return false if a check failed, true to go on
     */
    public static boolean checkPreconditions(Context context, UpdateListener callBack) {
        // The server connection is checked first, so 103 is reported instead of 19235 when both
        // checks fail.
        if (!ServerStub.isConnected()) {
            if (callBack != null) {
                callBack.onUpdate(103, null);
            }
            return false;
        }
        if (!Util.isNetworkConnected(context)) {
            if (callBack != null) {
                callBack.onUpdate(19235, null);
            }
            return false;
        }
        return true;
    }
    protected abstract String getUrl();
    public static long timeOffset = 0;
    public static long getTimeOffset(Context context) {
        // 0 means unset. The stored "toff" value is returned but not copied into the static field.
        if (timeOffset != 0) return timeOffset;
        final SharedPreferences sp = context.getSharedPreferences("rxs", Context.MODE_PRIVATE);
        return sp.getLong("toff", 0);
    }


    public static String sessionId = null;
    public static String sessionIdFallback = null;


    public static void setSessionId(String sessionId) {
        LogUtil.logInfo("IRequest", "set sessionId!!!!!!");
        BaseRequest.sessionId = sessionId;
    }


    public static void updateSession(Context context, String sessionId, long timestamp) {

        setSessionId(sessionId);
        // Persists only a nonzero timestamp more than 5000 ms from the current offset. An offset
        // of 10000 and a timestamp of 14000 writes nothing.
        if (timestamp != 0 && Math.abs(timestamp - timeOffset) > 1000 * 5) {
            context.getSharedPreferences("rxs", Context.MODE_PRIVATE).edit()
                    .putLong("toff", timestamp).apply();
        }
        // The in-memory offset is always replaced. A 0 here makes getTimeOffset read preferences
        // again.
        timeOffset = timestamp;
    }


}
