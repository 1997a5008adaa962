package app.session;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import vb.b0_2;

import z0.e0_2;

public final class SessionConfigSerializer implements e0_2 {
    public static final SessionConfigSerializer instance = new SessionConfigSerializer();
    /**
     * a() returns this config when there is no stored value, and every field in it is null.
     */
    private static final SessionConfig DEFAULT_CONFIG = new SessionConfig(null, null, null, null, null);

    private SessionConfigSerializer() {
    }

    @Override
    public Object b(Object value, OutputStream stream, ac.d_2 continuation) throws IOException {
        return writeConfig((SessionConfig) value, stream, continuation);
    }

    @Override
    public Object c(InputStream stream, ac.d_2 continuation) throws z0.d_2 {
        // Any failure while reading or decoding the stream is rethrown as z0.d_2 with the cause
        // attached, including malformed text.
        try {
            jd.b_2 json = jd.b_2.d;
            String text = rc.g_2.l(gc.a_2.c(stream));
            json.d();
            return (SessionConfig) json.a(SessionConfig.Companion.serializer(), text);
        } catch (Exception exception) {
            throw new z0.d_2("Cannot parse session configs", exception);
        }
    }

    @Override
    public SessionConfig a() {
        return DEFAULT_CONFIG;
    }

    public Object writeConfig(SessionConfig config, OutputStream stream, ac.d_2 continuation) throws IOException {
        // Writes the config as encoded JSON text and does not close the stream.
        stream.write(rc.g_2.m(jd.b_2.d.b(SessionConfig.Companion.serializer(), config)));
        return b0_2.a;
    }
}
