/*
 * Session component contract with a suspend-style resolve; Defaults.resolveDefault returns Unit at
 * once, touching neither handler nor continuation.
 */
package app.session;

import kotlin.Unit;

public interface SessionHandler {

    abstract class Defaults {
        public static Object resolveDefault(SessionHandler handler, kotlin.coroutines.Continuation continuation) {
            return Unit.INSTANCE;
        }
    }

    Object resolve(kotlin.coroutines.Continuation continuation);

    Boolean isReady();

    kotlin.time.Duration getState();

    Double getScore();
}
