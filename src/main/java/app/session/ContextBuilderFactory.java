/*
 * Dagger factory that builds a new ContextBuilder on each get() from the Context its provider
 * returns; createBuilder builds one directly without a provider.
 */
package app.session;

import android.content.Context;

public final class ContextBuilderFactory implements dagger.internal.Factory {
    private final javax.inject.Provider provider;

    public ContextBuilderFactory(javax.inject.Provider provider) {
        this.provider = provider;
    }

    public static ContextBuilderFactory create(javax.inject.Provider provider) {
        return new ContextBuilderFactory(provider);
    }

    public static ContextBuilder createBuilder(Context context) {
        return new ContextBuilder(context);
    }

    @Override
    public ContextBuilder get() {
        return createBuilder((Context) provider.get());
    }
}
