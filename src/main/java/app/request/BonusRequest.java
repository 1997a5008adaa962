/*
 * Queries the CDN bonus endpoint with a version string and reads the bonus amount, the remaining
 * points and a long l value from the JSON that execute stores. The request needs a session and is
 * encrypted.
 */
package app.request;

import app.chat.ServerUrls;
import app.util.LogUtil;

public class BonusRequest extends JsonRequest {

    public BonusRequest(final String ver) {
        super(true, true);
        requestHelper.putString("d", ver);
    }

    @Override
    protected String getUrl() {
        return ServerUrls.cdnUrl + "cdbn";
    }

    /**
     * Call this only after execute has filled json. A missing key or a null json is caught, logged
     * and turned into 0.
     */
    public int getBonus() {
        try {
            return json.getInt("d");
        } catch (Exception e) {
            LogUtil.logError("IRequest", "ERROR in getBonusResult");

        }
        return 0;
    }

    /**
     * Returns -1 on failure rather than 0, so a real balance of zero points can still be told
     * apart from a failed read.
     */
    public int getPointsLeft() {
        try {
            return json.getInt("pts");
        } catch (Exception e) {
            LogUtil.logError("IRequest", "ERROR in getPointsLeft");

        }
        return -1;
    }

    public long getLeft() {
        try {
            return json.getLong("l");
        } catch (Exception e) {
            LogUtil.logError("IRequest", "ERROR in getBonusResult");

        }
        return 0;
    }

}
