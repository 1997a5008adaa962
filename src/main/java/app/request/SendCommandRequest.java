package app.request;

import android.content.Context;

import org.json.JSONObject;

/**
 * Resends a stored stamp ("W://STAMP_") message as a StampRequest, as ServerStub.sendStamp sent
 * it first. command is the stamp id without its prefix and with the fixed suffix.
 */
public class SendCommandRequest extends SendMessageRequest {

    private final StampRequest stamp;

    public SendCommandRequest(Context context, String id, String from, String command,
                              long timestamp, boolean wantPoints, boolean allSelected) {
        super(context, id, command, null, timestamp, allSelected);
        stamp = new StampRequest(context, id, from, command, timestamp, wantPoints, allSelected);
    }

    @Override
    protected JSONObject fetchJson() {
        stamp.execute();
        return stamp.json;
    }
}
