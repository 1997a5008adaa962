package app.session;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kotlin.Unit;

import androidx.datastore.core.Serializer;

public final class SessionConfigSerializer implements Serializer {
    public static final SessionConfigSerializer instance = new SessionConfigSerializer();
    /**
     * getDefaultValue() returns this config when there is no stored value, and every field in it is null.
     */
    private static final SessionConfig DEFAULT_CONFIG = new SessionConfig(null, null, null, null, null);

    private SessionConfigSerializer() {
    }

    @Override
    public Object writeTo(Object value, OutputStream stream, kotlin.coroutines.Continuation continuation) {
        try {
            return writeConfig((SessionConfig) value, stream, continuation);
        } catch (IOException exception) {
            throw SessionConfigSerializer.<RuntimeException>rethrow(exception);
        }
    }

    @Override
    public Object readFrom(InputStream stream, kotlin.coroutines.Continuation continuation) {
        // Any failure while reading or decoding the stream is rethrown as CorruptionException with the cause
        // attached, including malformed text.
        try {
            kotlinx.serialization.json.Json json = kotlinx.serialization.json.Json.Default;
            String text = kotlin.text.StringsKt.decodeToString(kotlin.io.ByteStreamsKt.readBytes(stream));
            json.getSerializersModule();
            return json.decodeFromString(SessionConfig.Companion.serializer(), text);
        } catch (Exception exception) {
            throw SessionConfigSerializer.<RuntimeException>rethrow(new androidx.datastore.core.CorruptionException("Cannot parse session configs", exception));
        }
    }

    @Override
    public SessionConfig getDefaultValue() {
        return DEFAULT_CONFIG;
    }

    public Object writeConfig(SessionConfig config, OutputStream stream, kotlin.coroutines.Continuation continuation) throws IOException {
        // Writes the config as encoded JSON text and does not close the stream.
        stream.write(kotlin.text.StringsKt.encodeToByteArray(kotlinx.serialization.json.Json.Default.encodeToString(SessionConfig.Companion.serializer(), config)));
        return Unit.INSTANCE;
    }

    /**
     * Throws a checked exception on through writeTo and readFrom, which declare none (Kotlin's
     * Serializer), so DataStore still gets the IOException or CorruptionException itself.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E rethrow(Throwable throwable) throws E {
        throw (E) throwable;
    }
}
