// Stand-in for the ad-quality SDK: an object whose methods its scripts call by name.
package com.ironsource.adqualitysdk.sdk.connectivity;

import java.util.List;

interface Invokable {
    Object invoke(String methodName, List<Object> args, InvokeContext context);
}
