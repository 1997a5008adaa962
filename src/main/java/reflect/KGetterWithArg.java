package reflect;

import ic.l_2;

/**
 * A getter that reads its value from the receiver passed in.
 */
public interface KGetterWithArg extends KCallableMarker, l_2 {
    Object get(Object receiver);
}
