/*
 * Fetches one page of event history from the "sop" service with operation "geh". It sends the
 * offset and current uptime in the encoded "ed" field and parses each item as an ExchangeRecord.
 */
package app.request2;

import app.chat.ServerUrls;
import app.request.LoginRequest;
import app.request.PagedRequest;

import chat.model.ExchangeRecord;

import com.velbetro.sayhi.IMWrapper;

import org.json.JSONObject;

public class EventHistoryRequest extends PagedRequest {

    public EventHistoryRequest(int offset) {
        super(true);
        requester.putString("gt",
                "geh");

        final long ts = IMWrapper.getInstance().getUptime();
        final StringBuilder sb = new StringBuilder();
        // For example, offset 20 with uptime 5000 encodes the plaintext of=20&vts=5000.
        sb.append("of").append("=").append(offset).append("&")
                .append("vts").append("=").append(ts);
        requester.putString("ed",
                LoginRequest.encodeRequest(sb.toString()));
    }

    @Override
    protected String getUrl() {
        return ServerUrls.serviceUrl + "sop";
    }

    @Override
    protected ExchangeRecord parseItem(JSONObject jsonObject) {
        return ExchangeRecord.fromJson(jsonObject);
    }
}
