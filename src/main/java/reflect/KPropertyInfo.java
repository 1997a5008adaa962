/*
 * Property callable that is also a Function2, exposing its accessor function and setValue on a
 * receiver.
 */
package reflect;

import kotlin.jvm.functions.Function2;

public interface KPropertyInfo extends KCallableMarker, Function2 {

    KPropertyAccessor getAccessor();

    Object setValue(Object receiver, Object value);

    interface KPropertyAccessor extends KFunctionInfo, Function2 {

    }
}
