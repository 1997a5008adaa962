/*
 * Dagger factory for SessionService: get() takes one value from each of three providers, casts
 * them to CoroutineContext, TimeProvider and DataStore in that order, and hands them to
 * newService, which builds a new service each call. create only wraps the providers, and no value
 * is taken from them until get() runs.
 */
package app.session;

import com.google.firebase.sessions.TimeProvider;

public final class ServiceFactory implements dagger.internal.Factory {
    private final javax.inject.Provider clockProvider;
    private final javax.inject.Provider storeProvider;
    private final javax.inject.Provider settingsProvider;

    public ServiceFactory(javax.inject.Provider clockProvider, javax.inject.Provider storeProvider, javax.inject.Provider settingsProvider) {
        this.clockProvider = clockProvider;
        this.storeProvider = storeProvider;
        this.settingsProvider = settingsProvider;
    }

    public static ServiceFactory create(javax.inject.Provider clockProvider, javax.inject.Provider storeProvider, javax.inject.Provider settingsProvider) {
        return new ServiceFactory(clockProvider, storeProvider, settingsProvider);
    }

    public static SessionService newService(kotlin.coroutines.CoroutineContext clock, TimeProvider store, androidx.datastore.core.DataStore settings) {
        return new SessionService(clock, store, settings);
    }

    @Override
    public SessionService get() {
        // A mismatched binding fails with ClassCastException here, not when create runs.
        return newService((kotlin.coroutines.CoroutineContext) clockProvider.get(), (TimeProvider) storeProvider.get(), (androidx.datastore.core.DataStore) settingsProvider.get());
    }
}
