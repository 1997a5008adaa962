/*
 * Holds one fixed integer resource identifier for a layout resource.
 */
package resid;

public abstract class LayoutRes {
    public static final int layoutId = 2130969005;
}
