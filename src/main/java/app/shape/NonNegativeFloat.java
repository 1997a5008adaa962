/*
 * Wraps a float, clamped to at least zero only when constructed.
 */
package app.shape;

public class NonNegativeFloat {

    public float value;

    public NonNegativeFloat(float value) {
        this.value = Math.max(value, 0f);
    }
}
