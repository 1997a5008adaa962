/*
 * Named member with a descriptor string and a matches test against an object.
 */
package reflect;

public interface KNamedMember extends kotlin.reflect.KDeclarationContainer, kotlin.reflect.KAnnotatedElement {
    String getName();

    String getDescriptor();

    boolean matches(Object obj);
}
