package transition;

/**
 * A {@link Transition} that does nothing.
 */
public class NoTransition implements Transition {
    /**
     * Shared by getNoTransition and every Factory build; the class holds no state, so one instance
     * serves all callers.
     */
    static final NoTransition INSTANCE = new NoTransition();
    private static final TransitionFactory FACTORY = new Factory();

    /**
     * Returns a singleton instance of this class.
     */
    public static Transition getNoTransition() {
        return INSTANCE;
    }

    /**
     * Returns a default factory that produces {@link NoTransition}s.
     */
    public static TransitionFactory getFactory() {
        return FACTORY;
    }

    public NoTransition() { }

    @Override
    public boolean transition(Object current, ViewAdapter adapter) {
        // Never touches the adapter; false reports that no drawable was set.
        return false;
    }

    /**
     * A factory class that produces {@link NoTransition}s.
     */
    public static class Factory implements TransitionFactory {
        @Override
        public Transition build(com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
            return INSTANCE;
        }
    }
}
