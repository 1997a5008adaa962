package app.session;

import vb.b0_2;

public interface SessionHandler {

    abstract class Defaults {
        /**
         * Default resolve body that ignores both arguments and returns b0_2.a immediately.
         */
        public static Object resolveDefault(SessionHandler handler, ac.d_2 continuation) {
            return b0_2.a;
        }
    }

    Object resolve(ac.d_2 continuation);

    Boolean isReady();

    sc.a_2 getState();

    Double getScore();
}
