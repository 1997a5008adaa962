// Stand-in for the app's AR-effects video processor in org.webrtc: one shared instance per app.
// No native WebRTC or AR engine here, so it changes no frames.
package org.webrtc;

import android.content.Context;

public class EffectsArVideoProcessor {
    private static EffectsArVideoProcessor instance;

    private final Context context;

    private EffectsArVideoProcessor(Context context) {
        this.context = context;
    }

    public static synchronized EffectsArVideoProcessor getEffectProcessor(Context context) {
        if (instance == null) {
            instance = new EffectsArVideoProcessor(context.getApplicationContext());
        }
        return instance;
    }
}
