// Stand-in for the ad-quality SDK: what a method search asks for (-1: any parameter count; null:
// any parameter types or return type; limit: the matches skipped before the first one taken).
package com.ironsource.adqualitysdk.sdk.connectivity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SearchCriteria extends BaseFilter {
    int limit;
    int parameterCount;
    List<Class> parameterTypes;
    Class<?> returnType;
    boolean exactReturnType;
    final Set<Class<?>> excludedReturnTypes = new HashSet<>();

    public SearchCriteria() {
        reset();
    }

    @Override
    protected void reset() {
        super.reset();
        limit = 0;
        parameterCount = -1;
        parameterTypes = null;
        returnType = null;
        exactReturnType = true;
        excludedReturnTypes.clear();
    }

    public final int getLimit() {
        return limit;
    }

    public final int getRequiredModifiers() {
        return requiredModifiers;
    }

    public final int getExcludedModifiers() {
        return excludedModifiers;
    }

    public final Set<Class<?>> getExcludedReturnTypes() {
        return excludedReturnTypes;
    }

    public final int getParameterCount() {
        return parameterCount;
    }

    public final List<Class> getParameterTypes() {
        return parameterTypes;
    }

    public final Class<?> getReturnType() {
        return returnType;
    }

    public final boolean isExactReturnType() {
        return exactReturnType;
    }
}
