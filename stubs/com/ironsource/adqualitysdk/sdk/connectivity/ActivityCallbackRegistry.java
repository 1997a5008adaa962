// Stand-in for the ad-quality SDK: the registry of its lifecycle listeners (the SDK's start, which
// hands them the application's callbacks, is not part of this build).
package com.ironsource.adqualitysdk.sdk.connectivity;

import java.util.LinkedHashSet;
import java.util.Set;

final class ActivityCallbackRegistry {
    private static final ActivityCallbackRegistry instance = new ActivityCallbackRegistry();
    private final Set<ActivityLifecycleListener> listeners = new LinkedHashSet<>();

    static ActivityCallbackRegistry getInstance() {
        return instance;
    }

    synchronized void register(ActivityLifecycleListener listener) {
        listeners.add(listener);
    }

    synchronized void registerListener(ActivityLifecycleListener listener) {
        listeners.add(listener);
    }

    synchronized void unregisterListener(ActivityLifecycleListener listener) {
        listeners.remove(listener);
    }
}
