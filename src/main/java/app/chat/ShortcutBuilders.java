/*
 * Creates an empty Android ShortcutInfo.Builder for the given context and shortcut id, for the
 * caller to configure.
 */
package app.chat;

import android.content.Context;
import android.content.pm.ShortcutInfo;

public abstract class ShortcutBuilders {

    public static ShortcutInfo.Builder newShortcutBuilder(
            Context context, String id) {
        return new ShortcutInfo.Builder(context, id);
    }
}
