/*
 * Sends a stamp through the CDN sop endpoint as gt=stamp with op=sst. The request requires a
 * session and is encrypted. It can also ask the server to report the remaining points, and it
 * keeps the caller's timestamp locally.
 */
package app.request;

import android.content.Context;

import app.chat.ServerUrls;

public class StampRequest extends JsonRequest {

    private final long stamp;

    public StampRequest(final Context context, final String from, final String to, final String bean, final long millis, boolean wantCoinInfo, boolean weird) {
        super(true, true);

        stamp = millis;

        requestHelper.putString("gt", "stamp");
        requestHelper.putString("op", "sst");
        requestHelper.putString("h", to);
        requestHelper.putString("t", from);
        requestHelper.putString("d", bean);
        requestHelper.putLong("m", millis);
        // pts is requested only when wantCoinInfo is set. Without it, getPoints usually finds no
        // pts and returns -1.
        if (wantCoinInfo) {
            requestHelper.putInt("pts", 1);
        }
        requestHelper.putInt("of", 2);
    }

    @Override
    protected String getUrl() {
        return ServerUrls.cdnUrl + "sop";

    }

    @Override
    public long getTimestamp() {
        return stamp;
    }

    /**
     * Returns -1 when pts is absent, so zero points stays distinguishable from a missing value.
     */
    public int getPoints() {
        try {
            if (json.has("pts")) {
                return json.getInt("pts");
            }
        } catch (Exception e) {

        }
        return -1;
    }
}
