package transition;

import com.bumptech.glide.load.DataSource;

/**
 * Builds the {@link Transition} to run for a resource, given where it was loaded from.
 */
public interface TransitionFactory {
    Transition build(DataSource dataSource, boolean isFirstResource);
}
