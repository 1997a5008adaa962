/*
 * An empty abstract base type with no members.
 */
package common.customview;

public abstract class BaseTabStrip {
}
