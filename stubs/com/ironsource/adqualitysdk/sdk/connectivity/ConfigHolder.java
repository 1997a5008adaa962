// Stand-in for the ad-quality SDK: holds the config value that the injected script carries.
package com.ironsource.adqualitysdk.sdk.connectivity;

import androidx.lifecycle.MutableLiveData;

final class ConfigHolder {
    private static final ConfigHolder instance = new ConfigHolder();
    private final MutableLiveData<String> config = new MutableLiveData<>();

    static ConfigHolder getInstance() {
        return instance;
    }

    MutableLiveData<String> getConfig() {
        return config;
    }
}
