// Stand-in for the ad-quality SDK: the context of a call made by name.
package com.ironsource.adqualitysdk.sdk.connectivity;

interface InvokeContext {
}
