/*
 * Marker with no members of its own; the getter and property interfaces extend it.
 */
package reflect;

public interface KCallableMarker extends KCallableInfo {
}
