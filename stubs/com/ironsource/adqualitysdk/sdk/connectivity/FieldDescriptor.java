// Stand-in for the ad-quality SDK: the description of a field in ClassData.
package com.ironsource.adqualitysdk.sdk.connectivity;

public final class FieldDescriptor {
}
