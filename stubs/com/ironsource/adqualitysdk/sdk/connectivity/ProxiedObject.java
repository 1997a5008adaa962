// Stand-in for the ad-quality SDK: marks the proxies that ProxyUtils makes.
package com.ironsource.adqualitysdk.sdk.connectivity;

public interface ProxiedObject {
}
