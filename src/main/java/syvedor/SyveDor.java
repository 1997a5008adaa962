package syvedor;

import dagger.internal.Preconditions;

/**
 * Wraps a {@link Supplier} and memoizes the value it returns the first time it is requested.
 */
public final class SyveDor<T> implements Supplier<T> {
    /**
     * Sentinel that no delegate result can equal, so a null result is cached as well and the
     * delegate runs only once.
     */
    private static final Object UNINITIALIZED = new Object();

    /**
     * Volatile so other threads see the delegate cleared once the value is cached.
     */
    private volatile Supplier<T> delegate;
    @SuppressWarnings("unchecked")
    private volatile T instance = (T) UNINITIALIZED;

    private SyveDor(Supplier<T> delegate) {
        this.delegate = delegate;
    }

    /**
     * Returns a scoped view of the given {@code delegate}. A delegate that is already a
     * {@link SyveDor} is returned unchanged.
     */
    public static <T> Supplier<T> of(Supplier<T> delegate) {
        Preconditions.checkNotNull(delegate);
        // Wrapping an existing SyveDor again would only add a second lock and cache.
        return (delegate instanceof SyveDor<?>) ? delegate : new SyveDor<>(delegate);
    }

    // Fails when a recursive call has already stored a different value.
    private static Object checkRecursion(Object oldValue, Object newValue) {
        // delegate.get() can re-enter get() on this thread and store a value first; the same
        // object is accepted, a different one throws.
        if (oldValue != UNINITIALIZED && oldValue != newValue) {
            throw new IllegalStateException(
                    "Scoped provider was invoked recursively returning "
                            + "different results: "
                            + oldValue
                            + " & "
                            + newValue
                            + ". This is likely "
                            + "due to a circular dependency.");
        }
        return newValue;
    }

    @SuppressWarnings("unchecked") // cast only happens when result comes from the delegate
    @Override
    public T get() {
        // double-checked locking
        Object result = instance;
        if (result == UNINITIALIZED) {
            synchronized (this) {
                result = instance;
                if (result == UNINITIALIZED) {
                    // Runs under the lock, so at most one thread calls the delegate at a time.
                    result = delegate.get();
                    instance = (T) checkRecursion(instance, result);

                    /* Null out the reference to the delegate. It is never needed again, so it
                     * can be garbage collected. */
                    delegate = null;

                }
            }
        }
        return (T) result;
    }
}
