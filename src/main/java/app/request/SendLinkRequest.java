package app.request;

import android.content.Context;

/**
 * Resends a stored "g://" message, rebuilt from its two parts around '~', to the chat id.
 */
public class SendLinkRequest extends SendMessageRequest {

    public SendLinkRequest(Context context, String id, String firstPart, String secondPart,
                           long timestamp) {
        super(context, id, "g://" + firstPart + "~" + secondPart, null, timestamp, false);
    }
}
