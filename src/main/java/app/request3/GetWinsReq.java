package app.request3;

import android.app.Activity;

import callback.UpdateListener;

/**
 * Fetches this account's prizes: up to two, as w1/l1/ts1 and w2/l2/ts2.
 */
public class GetWinsReq {

    public static void requestWins(final Activity activity, final UpdateListener listener) {
        GetInviteReq.send(activity, "get_wins", listener);
    }
}
