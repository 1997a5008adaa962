package app.request;

import android.content.Context;

/**
 * Resends a stored text message (types 0 and 28) to the chat id under its first timestamp.
 */
public class SendTextRequest extends SendMessageRequest {

    public SendTextRequest(Context context, String id, String message, String translated,
                           long timestamp, boolean allSelected) {
        super(context, id, message, translated, timestamp, allSelected);
    }
}
