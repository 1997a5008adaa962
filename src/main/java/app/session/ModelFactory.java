/*
 * Dagger factory for SessionModel whose two providers must both yield SessionHandler values; get()
 * passes them by position and builds a new model on each call.
 */
package app.session;

public final class ModelFactory implements dagger.internal.Factory {
    private final javax.inject.Provider sourceProvider;
    private final javax.inject.Provider settingsProvider;

    public ModelFactory(javax.inject.Provider sourceProvider, javax.inject.Provider settingsProvider) {
        this.sourceProvider = sourceProvider;
        this.settingsProvider = settingsProvider;
    }

    public static ModelFactory create(javax.inject.Provider sourceProvider, javax.inject.Provider settingsProvider) {
        return new ModelFactory(sourceProvider, settingsProvider);
    }

    public static SessionModel newModel(SessionHandler source, SessionHandler settings) {
        return new SessionModel(source, settings);
    }

    @Override
    public SessionModel get() {
        // Both casts are the same, so swapping the providers swaps the arguments with no error.
        return newModel((SessionHandler) sourceProvider.get(), (SessionHandler) settingsProvider.get());
    }
}
