/*
 * Dagger factory for SessionController. create only stores the five providers, and get() takes one
 * value from each of them. It casts each value to the type newController expects and passes them
 * on by position, first provider to first parameter. Nothing is cached, so each get() call builds
 * a new controller.
 */
package app.session;

import com.google.firebase.installations.FirebaseInstallationsApi;

import com.google.firebase.sessions.TimeProvider;

public final class ControllerFactory implements dagger.internal.Factory {
    private final javax.inject.Provider dbProvider;
    private final javax.inject.Provider installationsProvider;
    private final javax.inject.Provider cacheProvider;
    private final javax.inject.Provider callbackProvider;
    private final javax.inject.Provider listenerProvider;

    public ControllerFactory(javax.inject.Provider dbProvider, javax.inject.Provider installationsProvider, javax.inject.Provider cacheProvider, javax.inject.Provider callbackProvider, javax.inject.Provider listenerProvider) {
        this.dbProvider = dbProvider;
        this.installationsProvider = installationsProvider;
        this.cacheProvider = cacheProvider;
        this.callbackProvider = callbackProvider;
        this.listenerProvider = listenerProvider;
    }

    public static ControllerFactory create(javax.inject.Provider dbProvider, javax.inject.Provider installationsProvider, javax.inject.Provider cacheProvider, javax.inject.Provider callbackProvider, javax.inject.Provider listenerProvider) {
        return new ControllerFactory(dbProvider, installationsProvider, cacheProvider, callbackProvider, listenerProvider);
    }

    public static SessionController newController(TimeProvider db, FirebaseInstallationsApi installations, com.google.firebase.sessions.ApplicationInfo cache, SessionCallback callback, SessionSettings listener) {
        return new SessionController(db, installations, cache, callback, listener);
    }

    @Override
    public SessionController get() {
        // The cast order is TimeProvider, FirebaseInstallationsApi, ApplicationInfo,
        // SessionCallback, SessionSettings; a provider bound to another type fails here with
        // ClassCastException.
        return newController((TimeProvider) dbProvider.get(), (FirebaseInstallationsApi) installationsProvider.get(), (com.google.firebase.sessions.ApplicationInfo) cacheProvider.get(), (SessionCallback) callbackProvider.get(), (SessionSettings) listenerProvider.get());
    }
}
