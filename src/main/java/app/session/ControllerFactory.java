package app.session;

import com.google.firebase.installations.FirebaseInstallationsApi;

import ma.z0_2;

/**
 * Each get call builds a new SessionController, and no instance is kept between calls.
 */
public final class ControllerFactory implements oa.b_2 {
    private final sb.a_2 dbProvider;
    private final sb.a_2 installationsProvider;
    private final sb.a_2 cacheProvider;
    private final sb.a_2 callbackProvider;
    private final sb.a_2 listenerProvider;

    public ControllerFactory(sb.a_2 dbProvider, sb.a_2 installationsProvider, sb.a_2 cacheProvider, sb.a_2 callbackProvider, sb.a_2 listenerProvider) {
        this.dbProvider = dbProvider;
        this.installationsProvider = installationsProvider;
        this.cacheProvider = cacheProvider;
        this.callbackProvider = callbackProvider;
        this.listenerProvider = listenerProvider;
    }

    public static ControllerFactory create(sb.a_2 dbProvider, sb.a_2 installationsProvider, sb.a_2 cacheProvider, sb.a_2 callbackProvider, sb.a_2 listenerProvider) {
        return new ControllerFactory(dbProvider, installationsProvider, cacheProvider, callbackProvider, listenerProvider);
    }

    /**
     * The arguments must stay in the SessionController constructor's order, and get passes the
     * providers in this same order.
     */
    public static SessionController newController(z0_2 db, FirebaseInstallationsApi installations, ma.b_2 cache, SessionCallback callback, SessionSettings listener) {
        return new SessionController(db, installations, cache, callback, listener);
    }

    @Override
    public SessionController get() {
        // Each provider is queried once per call, in field order, and a provider that yields the
        // wrong type throws ClassCastException.
        return newController((z0_2) dbProvider.get(), (FirebaseInstallationsApi) installationsProvider.get(), (ma.b_2) cacheProvider.get(), (SessionCallback) callbackProvider.get(), (SessionSettings) listenerProvider.get());
    }
}
