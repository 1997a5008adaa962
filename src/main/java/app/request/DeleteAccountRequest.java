/*
 * Asks the CDN sop endpoint to delete the account of the given number. The request requires a
 * session and is encrypted, and it can carry a free-text reason together with the device language.
 */
package app.request;

import android.content.Context;

import app.chat.ServerUrls;
import app.util.LogUtil;
import app.util.Util;

import java.net.URLEncoder;

public class DeleteAccountRequest extends JsonRequest {

    public DeleteAccountRequest(final Context context, final String hiNo, String detail) {
        super(true, true);
        try {
            requestHelper.putString("gt", "delete_account");
            requestHelper.putString("h", hiNo);
            // The reason and language are sent only for a non-empty detail. The detail is
            // URL-encoded as UTF-8, and lan falls back to EN when no locale code is available.
            if (detail != null && detail.length() > 0) {
                requestHelper.putString("d", URLEncoder.encode(detail, "UTF-8"));

                String lan = Util.getLocaleCode();
                if (lan == null) {
                    lan = "EN";
                }
                requestHelper.putString("lan", lan);
            }
        } catch (Exception e) {
            LogUtil.logErrorWithException("DeleteAccReq", "ERROR in deleteAcc", e);
        }
    }

    @Override
    protected String getUrl() {
        return ServerUrls.cdnUrl + "sop";
    }
}
