/*
 * Dagger factory for SessionEngine: get() takes one value from each of its two providers, casts
 * them to ApplicationInfo and CoroutineContext in that order, and passes them to newEngine, which
 * builds a new engine each call.
 */
package app.session;

public final class EngineFactory implements dagger.internal.Factory {
    private final javax.inject.Provider mainProvider;
    private final javax.inject.Provider dependencyProvider;

    public EngineFactory(javax.inject.Provider mainProvider, javax.inject.Provider dependencyProvider) {
        this.mainProvider = mainProvider;
        this.dependencyProvider = dependencyProvider;
    }

    public static EngineFactory create(javax.inject.Provider mainProvider, javax.inject.Provider dependencyProvider) {
        return new EngineFactory(mainProvider, dependencyProvider);
    }

    public static SessionEngine newEngine(com.google.firebase.sessions.ApplicationInfo main, kotlin.coroutines.CoroutineContext dependency) {
        return new SessionEngine(main, dependency);
    }

    @Override
    public SessionEngine get() {
        // A provider that yields another type fails here with ClassCastException.
        return newEngine((com.google.firebase.sessions.ApplicationInfo) mainProvider.get(), (kotlin.coroutines.CoroutineContext) dependencyProvider.get());
    }
}
