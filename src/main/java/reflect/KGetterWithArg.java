/*
 * Getter that reads from a receiver and is also a Function1.
 */
package reflect;

import kotlin.jvm.functions.Function1;

public interface KGetterWithArg extends KCallableMarker, Function1 {
    Object get(Object receiver);
}
