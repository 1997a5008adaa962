// Stand-in for the ad-quality SDK: a method recorded in ClassData.
package com.ironsource.adqualitysdk.sdk.connectivity;

public final class MethodEntry {
}
