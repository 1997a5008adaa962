package app.session;

/**
 * Each get call builds a new SessionModel, with the source handler first and the settings handler
 * second, as the constructor expects.
 */
public final class ModelFactory implements oa.b_2 {
    private final sb.a_2 sourceProvider;
    private final sb.a_2 settingsProvider;

    public ModelFactory(sb.a_2 sourceProvider, sb.a_2 settingsProvider) {
        this.sourceProvider = sourceProvider;
        this.settingsProvider = settingsProvider;
    }

    public static ModelFactory create(sb.a_2 sourceProvider, sb.a_2 settingsProvider) {
        return new ModelFactory(sourceProvider, settingsProvider);
    }

    public static SessionModel newModel(SessionHandler source, SessionHandler settings) {
        return new SessionModel(source, settings);
    }

    @Override
    public SessionModel get() {
        return newModel((SessionHandler) sourceProvider.get(), (SessionHandler) settingsProvider.get());
    }
}
