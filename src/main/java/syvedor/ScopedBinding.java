/*
 * Adds no members; it only names a Supplier of T as a separate type.
 */
package syvedor;

public interface ScopedBinding<T> extends Supplier<T> {}
