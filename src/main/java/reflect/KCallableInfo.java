/*
 * Describes a Kotlin callable by its name, parameters, return type, type parameters, visibility
 * and modifiers; call invokes it positionally, callBy with a parameter map.
 */
package reflect;

import java.util.List;
import java.util.Map;

public interface KCallableInfo extends kotlin.reflect.KAnnotatedElement {
    Object call(Object... args);

    Object callBy(Map map);

    String getName();

    List getParameters();

    kotlin.reflect.KType getReturnType();

    List getTypeParameters();

    kotlin.reflect.KVisibility getVisibility();

    boolean isAbstract();

    boolean isFinal();

    boolean isOpen();
}
