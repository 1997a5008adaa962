// Stand-in for the ad-quality SDK: joins method lists.
package com.ironsource.adqualitysdk.sdk.connectivity;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

final class MethodArrayUtils {

    private MethodArrayUtils() {
    }

    /** The methods of both arrays, each once, in their order. */
    static Method[] merge(Method[] first, Method[] second) {
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(first));
        methods.addAll(Arrays.asList(second));
        return methods.toArray(new Method[0]);
    }
}
