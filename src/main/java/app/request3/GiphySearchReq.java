/*
 * Runs a GIF search off the UI thread. searchAsync checks the preconditions, then runs the private
 * request on the shared executor. Each entry of the reply's "d" becomes a GifItem, and the list
 * goes to the listener with the result code.
 */
package app.request3;

import android.app.Activity;

import app.chat.ServerUrls;
import app.request.JsonRequest;

import callback.UpdateListener;

import chat.model.GifItem;

import com.velbetro.sayhi.ServerStub;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Searches GIFs for a query from an offset. The reply's "d" lists Giphy-style items, reported as
 * a list of GifItem.
 */
public class GiphySearchReq extends JsonRequest {

    public static void searchAsync(final Activity activity, final String query, final int offset, final UpdateListener listener) {
        if (!checkPreconditions(activity, listener)) {
            return;
        }
        ServerStub.executor.execute(new Runnable() {
            @Override
            public void run() {
                // If anything throws, including a missing "d" in a success reply, the error is
                // only printed and the listener is never called.
                try {
                    JsonRequest request = new GiphySearchReq(query, offset);
                    int result = request.execute();
                    List<GifItem> items = new ArrayList<>();
                    // A non-zero result still reaches the listener, with an empty list rather than
                    // null.
                    if (result == 0) {
                        JSONArray d = request.json.getJSONArray("d");
                        for (int i = 0; i < d.length(); i++) {
                            GifItem item = GifItem.fromJson(d.getJSONObject(i));
                            // Entries that GifItem.fromJson returns as null are skipped, so the
                            // list can be shorter than "d".
                            if (item != null) {
                                items.add(item);
                            }
                        }
                    }
                    listener.onUpdate(result, items);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private GiphySearchReq(String query, int offset) throws Exception {
        super(true, true);
        // A null query is sent as an empty one. Unlike the "sop" requests, these parameters are
        // put directly rather than packed into an encoded "ed".
        requestHelper.putString("q", URLEncoder.encode(query == null ? "" : query, "UTF-8"));
        requestHelper.putInt("offset", offset);
    }

    @Override
    protected String getUrl() {
        return ServerUrls.apiUrl + "gifs/search";
    }
}
