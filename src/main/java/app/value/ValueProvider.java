/*
 * Declares a single callback that reads a value from a bean for a given property marker.
 */
package app.value;

import reflect.KCallableMarker;

public interface ValueProvider {
    Object getValue(Object bean,KCallableMarker kProperty1);
}
