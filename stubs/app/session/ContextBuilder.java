// Stand-in for firebase-sessions' LocalOverrideSettings (settings from the app's manifest
// meta-data), under the name app.session uses; compile-only: ContextBuilderFactory builds it, and
// nothing in the app calls the settings.
package app.session;

import android.content.Context;

public final class ContextBuilder {
    private final Context context;

    public ContextBuilder(Context context) {
        this.context = context;
    }
}
