// Stand-in for the ad-quality SDK: reads the arguments of a call made by name.
package com.ironsource.adqualitysdk.sdk.connectivity;

import java.util.List;

final class ArgumentHelper {

    private ArgumentHelper() {
    }

    static <T> T getArgument(List<Object> args, int index, Class<T> type) {
        return type.cast(args.get(index));
    }
}
