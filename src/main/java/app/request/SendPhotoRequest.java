package app.request;

import android.content.Context;

import app.chat.MessageParser;

import org.json.JSONObject;

/**
 * Resends a stored picture message: the picture and its "_s" thumbnail are uploaded again, as
 * the first send did (UploadPhotoRequest).
 */
public class SendPhotoRequest extends SendMessageRequest {

    private final UploadPhotoRequest upload;

    public SendPhotoRequest(Context context, String id, String photoId, long timestamp) {
        super(context, id, MessageParser.buildPicUrl(photoId), null, timestamp, false);
        upload = new UploadPhotoRequest(context, id, photoId, timestamp);
    }

    @Override
    protected JSONObject fetchJson() {
        upload.execute();
        return upload.json;
    }
}
