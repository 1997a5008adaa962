/*
 * Settings contract: ratio, count, flag, enabled check and suspend-style SessionConfig loading.
 */
package app.session;

public interface SessionSettings {
    Double getRatio();

    Object load(SessionConfig sessionConfig, kotlin.coroutines.Continuation continuation);

    Integer getCount();

    boolean isEnabled();

    Boolean getFlag();
}
