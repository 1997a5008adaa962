package reflect;

/**
 * A getter without a receiver, where get returns the current value.
 */
public interface KGetter extends KCallableMarker, ic.a_2 {
    Object get();
}
