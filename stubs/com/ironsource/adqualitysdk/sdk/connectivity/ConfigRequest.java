// Stand-in for the ad-quality SDK: a config request, its URL, its fallback URL and its cache key.
package com.ironsource.adqualitysdk.sdk.connectivity;

final class ConfigRequest {
    private String url;
    private final String fallbackUrl;
    private final String cacheKey;

    ConfigRequest(String url, String fallbackUrl, String cacheKey) {
        this.url = url;
        this.fallbackUrl = fallbackUrl;
        this.cacheKey = cacheKey;
    }

    String getUrl() {
        return url;
    }

    String getCacheKey() {
        return cacheKey;
    }

    void switchToFallback() {
        url = fallbackUrl;
    }
}
