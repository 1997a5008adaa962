/*
 * Loads the gift list into the shared static gifts list, one page per call. loadGifts checks the
 * preconditions, then runs on ServerStub's executor: it builds a request that starts after the
 * timestamp of the last cached gift, executes it, and appends the parsed GiftRecords to gifts. The
 * new items then go to the listener, so repeated calls grow the cache step by step.
 */
package app.request;

import android.app.Activity;
import android.content.Context;

import callback.UpdateListener;
import app.chat.ServerUrls;

import chat.model.GiftRecord;

import com.velbetro.sayhi.ServerStub;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.LogUtil;
import app.util.Util;

public class GiftListRequest extends PagedRequest {

    private final Context context;
    public static ArrayList gifts = new ArrayList<>();

    public static void loadGifts(final Activity activity, final boolean onlyNew, final UpdateListener listener) {
        if (!BaseRequest.checkPreconditions(activity, listener)) {
            return;
        }
        // With onlyNew and a non-empty cache it reports code 0 and null without any network call;
        // unlike checkPreconditions, this path needs a non-null listener.
        if (onlyNew && gifts.size() > 0) {

            listener.onUpdate(0, null);
            return;
        }
        ServerStub.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    long firstTimeStamp = 0; //LOAD all first time
                    if (gifts.size() == 0) {
                        firstTimeStamp = 0;
                    } else {
                        // The last cached record's timestamp becomes the "of" value; an empty
                        // cache leaves it at 0, so the constructor leaves "of" out.
                        firstTimeStamp = ((GiftRecord) gifts.get(gifts.size() - 1)).timestamp;
                    }
                    final PagedRequest pr = new GiftListRequest(activity, firstTimeStamp);
                    int rc = pr.execute();
                    if (rc == 0) {
                        ArrayList arrayList = pr.getItems();
                        gifts.addAll(arrayList);
                        // A page with no items is passed on as null rather than as an empty list,
                        // so the listener gets null both on error and when nothing is new.
                        listener.onUpdate(rc, arrayList.size() == 0 ? null : arrayList);
                    } else {
                        listener.onUpdate(rc, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    protected String getUrl() {
        return ServerUrls.cdnUrl + "aha.live/get_gift";
    }

    @Override
    protected GiftRecord parseItem(JSONObject json) throws JSONException {
        return GiftRecord.fromJson(context, json);
    }

    private GiftListRequest(Context context, long firstTimeStamp) {
        super(true);
        this.context = context;
        StringBuilder sb = new StringBuilder();
        sb.append("s").append("=").append(sessionId).append("&");
        // Only a positive timestamp adds "of=<ts>&"; 0 sends just the session and app params.
        if (firstTimeStamp > 0) {
            sb.append("of").append("=").append(firstTimeStamp).append("&");
        }
        sb = Util.appendAppParams(context, sb);

        LogUtil.logInfo("IRequestIter", "sb.to():" + sb.toString());
        requester.addParam("ed", LoginRequest.encodeRequest(sb.toString()));
    }

}
