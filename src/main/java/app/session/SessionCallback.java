package app.session;

import kotlin.jvm.functions.Function2;

import java.util.Map;

/**
 * Implementations receive a map, two Function2 handlers and a continuation, which is always the last
 * parameter.
 */
public interface SessionCallback {
    Object execute(Map map, Function2 handler, Function2 otherHandler, kotlin.coroutines.Continuation continuation);
}
