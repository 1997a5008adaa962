/*
 * Shared base of the value lists: it stores one raw keyframe list, exposes it unchanged as the
 * keyframes, and leaves the choice of animation type to each subclass.
 */
package animation.values;

import com.airbnb.lottie.model.animatable.AnimatableValue;
import com.airbnb.lottie.value.Keyframe;

import java.util.Arrays;
import java.util.List;

abstract class BaseValueList implements AnimatableValue {
    final List values;

    BaseValueList(List values) {
        this.values = values;
    }

    @Override
    public List getKeyframes() {
        return this.values;
    }

    @Override
    public boolean isStatic() {
        // Static when there are no keyframes, or when there is exactly one keyframe that reports
        // itself static; two keyframes give false even if their values are equal.
        return this.values.isEmpty() || this.values.size() == 1 && ((Keyframe)this.values.get(0)).isStatic();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // An empty list yields an empty string rather than a values=[] entry.
        if (!this.values.isEmpty()) {
            sb.append("values=").append(Arrays.toString(this.values.toArray()));
        }

        return sb.toString();
    }
}
