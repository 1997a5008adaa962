/*
 * Uploads a photo and its thumbnail as one multipart request to the aux server's sp path. The
 * session id, timestamp and type travel encrypted in the URL's ed parameter. fetchJson replaces
 * the normal fetch, so execute still returns the server's r from the upload reply.
 */
package app.request;

import android.content.Context;

import app.chat.ServerUrls;
import app.util.LogUtil;
import app.util.MultipartUploader;
import app.util.Util;

import org.json.JSONObject;

import java.io.File;
import java.net.URL;

public class UploadPhotoRequest extends JsonRequest {

    private final File photoFile;
    private final File thumbFile;
    private final long timestamp;
    private final Context context;
    private final String type;

    public UploadPhotoRequest(final Context context, final String hiNo, final String photoFilename, final long timestamp) {
        super(false, true);
        // The number passed in is stored as type and later sent as the t parameter.
        this.type = hiNo;
        this.photoFile = new File(ServerUrls.photoDir, photoFilename);
        // The thumbnail sits beside the photo with _s appended to its name, so a.jpg pairs with
        // a.jpg_s in photoDir.
        this.thumbFile = new File(ServerUrls.photoDir, photoFilename + "_s");
        this.context = context;
        this.timestamp = timestamp;
    }

    @Override
    protected String getUrl() {
        StringBuilder sb;
        sb = new StringBuilder(ServerUrls.auxServerUrl);
        sb.append("sp");

        {
            StringBuilder paramsToEncode = new StringBuilder();

            paramsToEncode.append("s").append("=").append(sessionId).append("&");
            paramsToEncode.append("m").append("=").append(timestamp).append("&");
            paramsToEncode.append("t").append("=").append(type).append("&");

            paramsToEncode = Util.appendAppParams(context, paramsToEncode);
            sb.append("?ed=").append(LoginRequest.encodeRequest(paramsToEncode.toString()));
        }
        return sb.toString();
    }

    /**
     * Posts the photo as part i and the thumbnail as part p. Any failure, including a missing file
     * or a reply that is not JSON, returns null, which execute maps to 128.
     */
    @Override
    protected JSONObject fetchJson() {
        try {
            final URL url = new URL(getUrl());
            final MultipartUploader multer = new MultipartUploader(url);
            multer.addFilePart("i", photoFile);
            multer.addFilePart("p", thumbFile);
            final String ret = multer.finish();
            LogUtil.logInfo("IRequest", "send pic ret:" + ret);
            return new JSONObject(ret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
