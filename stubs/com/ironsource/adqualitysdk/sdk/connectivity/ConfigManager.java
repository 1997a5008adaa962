// Stand-in for the ad-quality SDK: fetches its configs (through ConfigResponseHandler), caches them
// and keeps the tasks that wait for them; the access$ methods are the accessors its callers use.
package com.ironsource.adqualitysdk.sdk.connectivity;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ConfigManager {
    private static String configKey;
    private final Map<String, String> cache = new HashMap<>();
    private final List<Runnable> pendingTasks = new ArrayList<>();
    private final ConnectivityReceiver connectivityMonitor;

    /** @param key the password of the encrypted configs */
    ConfigManager(Context context, String key) {
        connectivityMonitor = new ConnectivityReceiver(context);
        configKey = key;
    }

    void requestConfig(ConfigRequest request, ConfigCallback callback) {
        TaskRunner.execute(new ConfigResponseHandler(this, request.getUrl(), request, request.getCacheKey(), callback));
    }

    ConnectivityReceiver getConnectivityMonitor() {
        return connectivityMonitor;
    }

    static Map<String, String> access$800(ConfigManager manager) {
        return manager.cache;
    }

    static ConfigManager access$900(ConfigManager manager) {
        return manager;
    }

    static String access$1000() {
        return configKey;
    }

    static List<Runnable> access$1100(ConfigManager manager) {
        return manager.pendingTasks;
    }

    static void access$1200(ConfigManager manager, ConfigRequest request, ConfigCallback callback) {
        manager.requestConfig(request, callback);
    }
}
