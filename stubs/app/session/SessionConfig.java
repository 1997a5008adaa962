// Stand-in for firebase-sessions' SessionConfigs (the cached session settings, stored as JSON by
// SessionConfigSerializer), under the name app.session uses: the five values and their JSON
// serializer, the only members app.session calls.
package app.session;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

public final class SessionConfig {
    public static final Companion Companion = new Companion();

    private final Boolean sessionsEnabled;
    private final Double sessionSamplingRate;
    private final Integer sessionTimeoutSeconds;
    private final Integer cacheDurationSeconds;
    private final Long cacheUpdatedTimeMs;

    public SessionConfig(Boolean sessionsEnabled, Double sessionSamplingRate, Integer sessionTimeoutSeconds, Integer cacheDurationSeconds, Long cacheUpdatedTimeMs) {
        this.sessionsEnabled = sessionsEnabled;
        this.sessionSamplingRate = sessionSamplingRate;
        this.sessionTimeoutSeconds = sessionTimeoutSeconds;
        this.cacheDurationSeconds = cacheDurationSeconds;
        this.cacheUpdatedTimeMs = cacheUpdatedTimeMs;
    }

    public static final class Companion {
        private static final KSerializer<SessionConfig> SERIALIZER = new JsonSerializer();

        private Companion() {
        }

        public KSerializer<SessionConfig> serializer() {
            return SERIALIZER;
        }
    }

    /**
     * A JSON object with one member per value; a null value is left out, a missing or null member
     * reads back as null.
     */
    private static final class JsonSerializer implements KSerializer<SessionConfig> {
        private static final KSerializer<JsonObject> OBJECT = JsonObject.Companion.serializer();

        @Override
        public SerialDescriptor getDescriptor() {
            return OBJECT.getDescriptor();
        }

        @Override
        public void serialize(Encoder encoder, SessionConfig config) {
            Map<String, JsonElement> members = new LinkedHashMap<>();
            if (config.sessionsEnabled != null) {
                members.put("sessionsEnabled", JsonElementKt.JsonPrimitive(config.sessionsEnabled));
            }
            putNumber(members, "sessionSamplingRate", config.sessionSamplingRate);
            putNumber(members, "sessionTimeoutSeconds", config.sessionTimeoutSeconds);
            putNumber(members, "cacheDurationSeconds", config.cacheDurationSeconds);
            putNumber(members, "cacheUpdatedTimeMs", config.cacheUpdatedTimeMs);
            encoder.encodeSerializableValue(OBJECT, new JsonObject(members));
        }

        private static void putNumber(Map<String, JsonElement> members, String name, Number value) {
            if (value != null) {
                members.put(name, JsonElementKt.JsonPrimitive(value));
            }
        }

        @Override
        public SessionConfig deserialize(Decoder decoder) {
            JsonObject json = decoder.decodeSerializableValue(OBJECT);
            JsonElement enabled = json.get("sessionsEnabled");
            JsonElement rate = json.get("sessionSamplingRate");
            JsonElement timeout = json.get("sessionTimeoutSeconds");
            JsonElement duration = json.get("cacheDurationSeconds");
            JsonElement updated = json.get("cacheUpdatedTimeMs");
            return new SessionConfig(
                    enabled == null ? null : JsonElementKt.getBooleanOrNull(JsonElementKt.getJsonPrimitive(enabled)),
                    rate == null ? null : JsonElementKt.getDoubleOrNull(JsonElementKt.getJsonPrimitive(rate)),
                    timeout == null ? null : JsonElementKt.getIntOrNull(JsonElementKt.getJsonPrimitive(timeout)),
                    duration == null ? null : JsonElementKt.getIntOrNull(JsonElementKt.getJsonPrimitive(duration)),
                    updated == null ? null : JsonElementKt.getLongOrNull(JsonElementKt.getJsonPrimitive(updated)));
        }
    }
}
