/*
 * Holds one fixed integer resource identifier for a dimension resource.
 */
package resid;

public abstract class DimenRes {
    public static final int dimenId = 2131165285;
}
