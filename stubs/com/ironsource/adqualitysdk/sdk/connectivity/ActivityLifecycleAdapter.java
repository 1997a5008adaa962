// Stand-in for the ad-quality SDK: the base of its lifecycle listeners.
package com.ironsource.adqualitysdk.sdk.connectivity;

abstract class ActivityLifecycleAdapter implements ActivityLifecycleListener {
}
