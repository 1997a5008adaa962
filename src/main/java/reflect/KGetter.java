/*
 * Getter that takes no receiver and is also a Function0.
 */
package reflect;

public interface KGetter extends KCallableMarker, kotlin.jvm.functions.Function0 {
    Object get();
}
