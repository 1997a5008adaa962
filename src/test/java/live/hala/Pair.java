package live.hala;

import android.content.Context;
import android.net.Uri;

/** The name SoloCallTest still calls; it is the tests' one helper in Users. */
public final class Pair {
    private Pair() {
    }

    public static int count(Context c, Uri uri, String where, String... args) {
        return Users.count(uri, where, args);
    }
}
