// Stand-in for the ad-quality SDK: builds an event from its name and metadata, and writes it out.
package com.ironsource.adqualitysdk.sdk.connectivity;

import org.json.JSONObject;

final class PayloadBuilder {
    /** The status code of an event that is built and not sent yet. */
    static final int BUILT = 0;

    private PayloadBuilder() {
    }

    static EventResult create(JSONObject metadata, String name) {
        return new EventResult(name, new EventPayload(JsonUtils.copyJson(metadata)), BUILT);
    }

    static String serialize(EventResult result) {
        return result.getName() + " " + result.getPayload().toJson();
    }
}
