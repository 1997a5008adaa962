// Stand-in for WebRTC's org.webrtc.EglBase: the shared rendering context of a call. This build has
// no native WebRTC, so the context holds no EGL objects; it only tracks that it was released.
package org.webrtc;

public interface EglBase {

    /** The context handed to renderers. */
    interface Context {
    }

    static EglBase create() {
        return new EglBase() {
            private boolean released;
            private final Context context = new Context() {
            };

            @Override
            public Context getEglBaseContext() {
                if (released) {
                    throw new IllegalStateException("EglBase released");
                }
                return context;
            }

            @Override
            public void release() {
                released = true;
            }
        };
    }

    Context getEglBaseContext();

    void release();
}
