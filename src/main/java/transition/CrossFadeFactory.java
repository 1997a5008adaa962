/*
 * Chooses a transition for each load. Resources from Glide's memory cache get the shared
 * NoTransition. All others get a single CrossFadeTransition, created on first use and reused after
 * that. The Builder defaults to 300 ms.
 */
package transition;

/**
 * A factory that produces {@link CrossFadeTransition}s, or no transition for resources
 * loaded from the memory cache.
 */
public class CrossFadeFactory implements TransitionFactory {
    private final int duration;
    private final boolean crossFadeEnabled;
    private Transition transition;

    protected CrossFadeFactory(int duration, boolean crossFadeEnabled) {
        this.duration = duration;
        this.crossFadeEnabled = crossFadeEnabled;
    }
    /**
     * Created lazily on the first non-memory-cache load, then reused for later loads.
     */
    private Transition getTransition() {
        if (transition == null) {
            transition = new CrossFadeTransition(duration, crossFadeEnabled);
        }

        return transition;
    }

    @Override
    public Transition build(com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
        return dataSource == com.bumptech.glide.load.DataSource.MEMORY_CACHE ? NoTransition.getNoTransition() : getTransition();
    }

    /**
     * A Builder class for constructing new {@link CrossFadeFactory}s.
     */
    public static class Builder {
        private final int duration;
        private boolean crossFadeEnabled;

        public Builder() {
            this(300);
        }

        public Builder(int durationMillis) {
            duration = durationMillis;
        }

        public CrossFadeFactory build() {
            return new CrossFadeFactory(duration, crossFadeEnabled);
        }
    }
}
