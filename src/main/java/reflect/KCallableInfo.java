package reflect;

import java.util.List;
import java.util.Map;

/**
 * Describes a callable: call takes positional arguments and callBy takes a map of arguments.
 */
public interface KCallableInfo extends pc.a_2 {
    Object call(Object... args);

    Object callBy(Map map);

    String getName();

    List getParameters();

    pc.j_2 getReturnType();

    List getTypeParameters();

    pc.k_2 getVisibility();

    boolean isAbstract();

    boolean isFinal();

    boolean isOpen();
}
