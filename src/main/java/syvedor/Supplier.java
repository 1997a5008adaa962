package syvedor;

import injection.InstanceProvider;

/**
 * Adds no members; only makes a Supplier also an InstanceProvider.
 */
public interface Supplier<T> extends InstanceProvider {}
