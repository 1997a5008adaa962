package reflect;

import ic.p_2;

/**
 * A property that exposes its accessor, where setValue writes a value on the given receiver.
 */
public interface KPropertyInfo extends KCallableMarker, p_2 {

    KPropertyAccessor getAccessor();

    Object setValue(Object receiver, Object value);

    interface KPropertyAccessor extends KFunctionInfo, p_2 {

    }
}
