package app.session;

/**
 * Each get call builds a new SessionEngine and reads both providers at that moment.
 */
public final class EngineFactory implements oa.b_2 {
    private final sb.a_2 mainProvider;
    private final sb.a_2 dependencyProvider;

    public EngineFactory(sb.a_2 mainProvider, sb.a_2 dependencyProvider) {
        this.mainProvider = mainProvider;
        this.dependencyProvider = dependencyProvider;
    }

    public static EngineFactory create(sb.a_2 mainProvider, sb.a_2 dependencyProvider) {
        return new EngineFactory(mainProvider, dependencyProvider);
    }

    public static SessionEngine newEngine(ma.b_2 main, ac.g_2 dependency) {
        return new SessionEngine(main, dependency);
    }

    @Override
    public SessionEngine get() {
        // A provider that supplies a different type throws ClassCastException at the cast.
        return newEngine((ma.b_2) mainProvider.get(), (ac.g_2) dependencyProvider.get());
    }
}
