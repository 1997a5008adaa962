/*
 * Integer helpers that slide a target onto the same remainder as a current value, modulo a step,
 * using a remainder that is never negative.
 */
package mathutil;

public abstract class MathUtils {
    /**
     * For a positive step with current below target, target drops to the largest value not above
     * it that is congruent to current. For example, with current 3, target 10 and step 4, (10 mod
     * 4) minus (3 mod 4) is -1, which wraps to 3, giving 7. A negative step moves target up to the
     * nearest congruent value instead. When current is not behind target, target is returned
     * unchanged.
     */
    public static final int alignToStep(int current, int target, int step) {
        if (step > 0) {
            if (current < target)
                target -= modularDistance(target, current, step);
        } else if (step < 0) {
            if (current > target)
                target += modularDistance(current, target, -step);
        } else
            throw new IllegalArgumentException("Step is zero.");

        return target;
    }

    /**
     * Java's % keeps the dividend's sign, so -1 % 4 is -1; adding mod brings it to 3.
     */
    private static final int positiveMod(int value, int mod) {
        int result = value % mod;
        return result < 0 ? result + mod : result;
    }

    private static final int modularDistance(int left, int right, int mod) {
        return positiveMod(positiveMod(left, mod) - positiveMod(right, mod), mod);
    }
}
