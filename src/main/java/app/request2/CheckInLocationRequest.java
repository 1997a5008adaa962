/*
 * Builds a paged "sop" service request with operation "gci". Its encoded "ed" field carries the
 * app parameters and, when known, the current city. Each returned item is parsed as a StickerPack.
 */
package app.request2;

import android.content.Context;

import app.chat.ServerUrls;
import app.request.LoginRequest;
import app.request.PagedRequest;
import app.util.Util;

import com.melrabex.chatroulette.structs.MyLocation;
import com.velbetro.sayhi.IMWrapper;

import chat.model.StickerPack;

import org.json.JSONObject;

public class CheckInLocationRequest extends PagedRequest {

    public CheckInLocationRequest(Context context) {
        super(true);
        final StringBuilder params = new StringBuilder();
        requester.putString("gt", "gci");
        final StringBuilder request = Util.appendAppParams(context, params);
        final MyLocation myLocation = IMWrapper.getInstance().getLocation();
        // The city pair is appended only when a location exists and its city is non-empty.
        // Otherwise the payload holds the app parameters alone.
        if (myLocation != null) {
            final String city = myLocation.city;
            if (city != null && city.length() > 0) {
                request.append("&");
                request.append("c").append("=").append(myLocation.city);
            }
        }
        final String plainText = request.toString();
        // The plaintext is encoded with LoginRequest.encodeRequest and sent under "ed", next to
        // the plain "gt" field.
        requester.putString("ed", LoginRequest.encodeRequest(plainText));
    }

    @Override
    protected String getUrl() {
        return ServerUrls.serviceUrl + "sop";
    }

    @Override
    protected StickerPack parseItem(JSONObject jsonObject) {
        return StickerPack.fromJson(jsonObject);
    }
}
