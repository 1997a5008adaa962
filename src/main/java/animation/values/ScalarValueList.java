/*
 * Keyframe list for float values. createAnimation wraps the stored list in a
 * FloatKeyframeAnimation and builds a new animation on every call.
 */
package animation.values;

import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.FloatKeyframeAnimation;

import java.util.List;

public class ScalarValueList extends BaseValueList {
    public ScalarValueList(List values) {
        super(values);
    }

    @Override
    public BaseKeyframeAnimation createAnimation() {
        return new FloatKeyframeAnimation(this.values);
    }
}
