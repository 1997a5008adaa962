package app.session;

import android.content.Context;

/**
 * Each get call builds a new ContextBuilder from the Context the provider currently supplies.
 */
public final class ContextBuilderFactory implements oa.b_2 {
    private final sb.a_2 provider;

    public ContextBuilderFactory(sb.a_2 provider) {
        this.provider = provider;
    }

    public static ContextBuilderFactory create(sb.a_2 provider) {
        return new ContextBuilderFactory(provider);
    }

    public static ContextBuilder createBuilder(Context context) {
        return new ContextBuilder(context);
    }

    @Override
    public ContextBuilder get() {
        // Nothing is cached, so every call returns a new builder.
        return createBuilder((Context) provider.get());
    }
}
