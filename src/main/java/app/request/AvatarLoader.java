package app.request;

import android.app.Activity;
import android.net.Uri;
import android.util.Pair;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.view.ContentInfoCompat;
import androidx.core.view.ViewCompat;

import callback.UpdateListener;

import com.bumptech.glide.Glide;

/**
 * GIF messages ("G://" + the GIF's web address): shows one in a chat row, and turns a GIF or
 * sticker that the keyboard commits into the chat box into such a message.
 */
public class AvatarLoader {

    private static final String[] KEYBOARD_MIME_TYPES = {"image/gif", "image/png", "image/webp", "image/jpeg"};

    /**
     * Loads the GIF (or still picture) at url into the view; Glide plays an animated one.
     */
    public static void loadAvatar(Activity activity, String url, ImageView view) {
        Glide.with(activity).load(url).into(view);
    }

    /**
     * Keyboard content that carries a web link reaches callback as key 0 and the message text
     * "G://" + link, once per commit. Content without a link is left to the edit box.
     */
    public static void attachInputCallback(Activity activity, EditText editText,
                                           final UpdateListener callback) {
        ViewCompat.setOnReceiveContentListener(editText, KEYBOARD_MIME_TYPES, (view, payload) -> {
            final Uri link = payload.getLinkUri();
            if (link == null) {
                return payload;
            }
            final Pair<ContentInfoCompat, ContentInfoCompat> parts =
                    payload.partition(item -> item.getUri() != null);
            if (parts.first != null) {
                activity.runOnUiThread(() -> callback.onUpdate(0, "G://" + link));
            }
            return parts.second;
        });
    }
}
