/*
 * Translates text into a given language through the "translate" endpoint and hands the first
 * translated string to a listener. translate checks preconditions, then builds and runs the
 * request on the shared executor; the constructor packs language, URL-encoded text, session id and
 * app parameters into the encoded "ed" parameter.
 */
package app.request;

import android.content.Context;

import app.chat.ServerUrls;

import app.util.Util;

import com.velbetro.sayhi.ServerStub;

import callback.UpdateListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class TranslateRequest extends JsonRequest {
    public static void translate(Context context, String language, String origin, UpdateListener listener) {
        if (checkPreconditions(context, listener)) {
            ServerStub.executor.execute(() -> {
                try {
                    final JsonRequest request = new TranslateRequest(context, language, origin);
                    final int response = request.execute();
                    // The text is read whatever the result code; if the reply lacks a "d" array
                    // with an element 0, the exception is only printed and the listener is not
                    // called.
                    String translatedText = request.json.getJSONArray("d").getString(0);
                    listener.onUpdate(response, translatedText);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    @Override
    protected String getUrl() {
        return ServerUrls.ahaCdnUrl + "translate";
    }

    private TranslateRequest(Context context, String language, String origin) throws UnsupportedEncodingException {
        super(false, true);
        final StringBuilder param = new StringBuilder(512);
        // The language code is added as given, without URL encoding, while the text to translate
        // is encoded.
        param.append("lan").append("=").append(language).append("&");
        param.append("d").append("=").append(URLEncoder.encode(origin, "UTF-8")).append("&");
        param.append("s").append("=").append(sessionId).append("&");
        final StringBuilder fullParam = Util.appendAppParams(context, param);
        RequestParams.put("ed", LoginRequest.encodeRequest(fullParam.toString()));
    }
}
