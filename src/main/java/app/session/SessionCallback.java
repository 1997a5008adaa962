package app.session;

import ic.p_2;

import java.util.Map;

/**
 * Implementations receive a map, two p_2 handlers and a continuation, which is always the last
 * parameter.
 */
public interface SessionCallback {
    Object execute(Map map, p_2 handler, p_2 otherHandler, ac.d_2 continuation);
}
