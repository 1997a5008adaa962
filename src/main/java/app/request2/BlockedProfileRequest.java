/*
 * Builds a request to the service "sop" endpoint whose only parameter is the "gt" operation code
 * "gmbp", set in the constructor.
 */
package app.request2;

import app.chat.ServerUrls;
import app.request.JsonRequest;

public class BlockedProfileRequest extends JsonRequest {
    public BlockedProfileRequest() {
        super(true, true);
        requester.putString("gt",
                "gmbp");
    }

    @Override
    protected String getUrl() {
        return ServerUrls.serviceUrl + "sop";
    }
}
