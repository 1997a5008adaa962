// Stand-in for the ad-quality SDK: the modifiers and superclass depth of a member search.
package com.ironsource.adqualitysdk.sdk.connectivity;

public abstract class BaseFilter {
    boolean searchSuperclass;
    int superclassDepth;
    int requiredModifiers;
    int excludedModifiers;

    protected void reset() {
        searchSuperclass = false;
        superclassDepth = -1;
        requiredModifiers = 0;
        excludedModifiers = 0;
    }

    public final boolean isSearchSuperclass() {
        return searchSuperclass;
    }

    public final int getSuperclassDepth() {
        return superclassDepth;
    }
}
