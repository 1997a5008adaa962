/*
 * Fetches the items available for withdrawal from the API "withdraw_item" endpoint.
 * fetchWithdrawItems checks preconditions, then runs the request on the shared executor. On
 * success it parses the "d" array into PurchaseItem objects and hands the listener a Pair of the
 * "em" email and that list. The constructor sends only the session id plus the app parameters,
 * encoded under "ed".
 */
package app.request2;

import android.app.Activity;
import android.content.Context;

import app.chat.ServerUrls;
import callback.UpdateListener;
import app.request.BaseRequest;
import app.request.JsonRequest;
import app.request.LoginRequest;
import app.util.Util;

import chat.model.PurchaseItem;

import com.velbetro.sayhi.ServerStub;

import java.util.ArrayList;

import org.json.JSONArray;

public class WithdrawItemsRequest extends JsonRequest {

    public static void fetchWithdrawItems(final Activity activity, final UpdateListener dataListener) {
        if (!BaseRequest.checkPreconditions(activity, dataListener)) {
            return;
        }
        ServerStub.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final JsonRequest request = new WithdrawItemsRequest(activity);
                    final int r = request.execute();
                    if (r == 0) {
                        // A missing em becomes an empty string, while a missing d throws and is
                        // reported as 159.
                        final String email = request.json.optString("em", "");
                        final JSONArray items = request.json.getJSONArray("d");

                        final int len = items.length();
                        final ArrayList<PurchaseItem> pitems = new ArrayList<PurchaseItem>();

                        for (int i = 0; i < len; i++) {
                            // Items are added in array order. Any parse error aborts the whole
                            // list and reports 159 with null data.
                            final PurchaseItem item = PurchaseItem.fromJson(items.getJSONObject(i));
                            pitems.add(item);
                        }

                        dataListener.onUpdate(0, new androidx.core.util.Pair(email, pitems));
                    } else {
                        // Non-zero server codes are passed through with null data.
                        dataListener.onUpdate(r, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    dataListener.onUpdate(159, null);
                }
            }
        });

    }

    @Override
    protected String getUrl() {
        return ServerUrls.apiUrl + "withdraw_item";
    }

    private WithdrawItemsRequest(Context context) {
        super(false, true);
        final StringBuilder params = new StringBuilder();
        params.append("s").append("=").append(BaseRequest.sessionId).append("&");
        final StringBuilder request = Util.appendAppParams(context, params);
        requester.putString("ed", LoginRequest.encodeRequest(request.toString()));
    }
}
