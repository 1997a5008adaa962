// Stand-in for the ad-quality SDK: the base of its filter builders.
package com.ironsource.adqualitysdk.sdk.connectivity;

public abstract class BaseFilterBuilder {
}
