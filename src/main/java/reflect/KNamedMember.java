package reflect;

/**
 * A member identified by its name and descriptor, with matches comparing it against an object.
 */
public interface KNamedMember extends pc.d_2, pc.a_2 {
    String getName();

    String getDescriptor();

    boolean matches(Object obj);
}
