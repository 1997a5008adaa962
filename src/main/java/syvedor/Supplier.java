/*
 * Extends the raw javax.inject Provider, so T is not applied to get() here.
 */
package syvedor;

import javax.inject.Provider;

public interface Supplier<T> extends Provider {}
