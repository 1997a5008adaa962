/*
 * Keyframe list for integer values. createAnimation wraps the stored list in an
 * IntegerKeyframeAnimation and builds a new animation on every call.
 */
package animation.values;

import com.airbnb.lottie.animation.keyframe.IntegerKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;

import java.util.List;

public class IntegerValueList extends BaseValueList {
    public IntegerValueList(List values) {
        super(values);
    }

    @Override
    public BaseKeyframeAnimation createAnimation() {
        return new IntegerKeyframeAnimation(this.values);
    }
}
