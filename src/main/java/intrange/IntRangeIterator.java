/*
 * Iterates ints from start to end by step, with both ends included, as a Kotlin IntIterator.
 */
package intrange;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

public final class IntRangeIterator extends IntIterator {
    private final int step;
    private final int end;
    private boolean pending;
    private int next;

    public IntRangeIterator(int start, int end, int step) {
        this.step = step;
        this.end = end;
        if (step > 0 ? start <= end : start >= end) {
            pending = true;
        } else {
            pending = false;
        }
        // For an empty range, next starts at end, so the first nextInt throws instead of returning
        // a value.
        next = !pending ? end : start;
    }

    @Override
    public int nextInt() {
        int value = next;

        // end is matched with ==, so start must reach it exactly; for example 1, 7, step 3 yields
        // 1, 4, 7.
        if (value == end) {
            if (!pending) {
                throw new NoSuchElementException();
            }
            pending = false;
        } else {
            next += step;
        }
        return value;
    }

    @Override
    public boolean hasNext() {
        return pending;
    }
}
