// Stand-in for the ad-quality SDK: a field recorded in ClassData.
package com.ironsource.adqualitysdk.sdk.connectivity;

public final class FieldEntry {
}
