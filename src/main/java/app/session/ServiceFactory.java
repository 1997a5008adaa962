package app.session;

import ma.z0_2;

/**
 * Each get call builds a new SessionService and reads the providers in clock, store, settings
 * order.
 */
public final class ServiceFactory implements oa.b_2 {
    private final sb.a_2 clockProvider;
    private final sb.a_2 storeProvider;
    private final sb.a_2 settingsProvider;

    public ServiceFactory(sb.a_2 clockProvider, sb.a_2 storeProvider, sb.a_2 settingsProvider) {
        this.clockProvider = clockProvider;
        this.storeProvider = storeProvider;
        this.settingsProvider = settingsProvider;
    }

    public static ServiceFactory create(sb.a_2 clockProvider, sb.a_2 storeProvider, sb.a_2 settingsProvider) {
        return new ServiceFactory(clockProvider, storeProvider, settingsProvider);
    }

    public static SessionService newService(ac.g_2 clock, z0_2 store, z0.i_2 settings) {
        return new SessionService(clock, store, settings);
    }

    @Override
    public SessionService get() {
        // A provider that supplies a different type throws ClassCastException at the matching
        // cast.
        return newService((ac.g_2) clockProvider.get(), (z0_2) storeProvider.get(), (z0.i_2) settingsProvider.get());
    }
}
