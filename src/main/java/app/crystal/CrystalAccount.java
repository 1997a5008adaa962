package app.crystal;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import app.chat.ServerUrls;
import app.request.BaseRequest;
import app.request.JsonRequest;
import app.request.LoginRequest;

import callback.UpdateListener;

import com.velbetro.sayhi.IMWrapper;
import com.velbetro.sayhi.ServerStub;

/**
 * The user's crystals: the balance and the total earned, as the server last reported them. The
 * balance is shared with ServerStub's last code, which the gift and crystal events update.
 */
public class CrystalAccount {

    private static CrystalAccount instance;

    /** {balance, earned}, or null until the server has reported them. */
    private long[] crystals;

    /** The user whose crystals these are. */
    private String owner;

    private CrystalAccount() {
    }

    public static synchronized CrystalAccount getInstance(Context context) {
        if (instance == null) {
            instance = new CrystalAccount();
        }
        return instance;
    }

    /**
     * Stores the balance k and the total earned l.
     */
    public synchronized void setCrystals(long k, long l) {
        crystals = new long[]{k, l};
        owner = ServerStub.deviceId;
        ServerStub.updateLastCode((int) k, IMWrapper.getUptime());
    }

    /**
     * Returns a copy of the known crystals while an event has not changed the balance since, for
     * the same user.
     * Otherwise returns null, asks the server, and reports onUpdate(0, long[]{balance, earned}) on
     * a worker thread, or the error code with null.
     */
    public long[] getCrystals(final Activity activity, final UpdateListener listener) {
        synchronized (this) {
            if (crystals != null && crystals[0] == ServerStub.getLastCode() && TextUtils.equals(owner, ServerStub.deviceId)) {
                return crystals.clone();
            }
        }
        if (!BaseRequest.checkPreconditions(activity, listener)) {
            return null;
        }
        ServerStub.executor.execute(new Runnable() {
            @Override
            public void run() {
                long[] result = null;
                int r;
                try {
                    final JsonRequest request = new CrystalRequest();
                    r = request.execute();
                    if (r == 0) {
                        setCrystals(request.json.getLong("k"), request.json.getLong("l"));
                        result = new long[]{request.json.getLong("k"), request.json.getLong("l")};
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    r = 159;
                }
                listener.onUpdate(r, result);
            }
        });
        return null;
    }

    /**
     * Returns the known crystals as getCrystals does, and asks the server all the same, reporting
     * as getCrystals does: a cash-out changes the server's balance with no event.
     */
    public long[] fetchCounts(Activity activity, UpdateListener listener) {
        final long[] known = getCrystals(activity, listener);
        if (known != null) {
            synchronized (this) {
                crystals = null;
            }
            getCrystals(activity, listener);
        }
        return known;
    }

    /** Asks for the crystal balance and total earned: reply k, l. */
    private static class CrystalRequest extends JsonRequest {

        CrystalRequest() {
            super(true, true);
            requester.addParam("gt", "gcw");
            requester.addParam("ed",
                    LoginRequest.encodeRequest("vts" + "=" + IMWrapper.getUptime()));
        }

        @Override
        protected String getUrl() {
            return ServerUrls.serviceUrl + "sop";
        }
    }
}
