// Stand-in for the ad-quality SDK: a reported event, its payload and its status code.
package com.ironsource.adqualitysdk.sdk.connectivity;

public final class EventResult {
    private final String name;
    private final EventPayload payload;
    private final Metadata metadata;

    EventResult(String name, EventPayload payload, int code) {
        this.name = name;
        this.payload = payload;
        this.metadata = new Metadata(code);
    }

    public String getName() {
        return name;
    }

    public EventPayload getPayload() {
        return payload;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public static final class Metadata {
        private final int code;

        Metadata(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
