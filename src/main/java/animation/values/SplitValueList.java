/*
 * Keyframe list for scale values. createAnimation wraps the stored list in a
 * ScaleKeyframeAnimation and builds a new animation on every call.
 */
package animation.values;

import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.ScaleKeyframeAnimation;

import java.util.List;

public class SplitValueList extends BaseValueList {
    public SplitValueList(List values) {
        super(values);
    }

    @Override
    public BaseKeyframeAnimation createAnimation() {
        return new ScaleKeyframeAnimation(this.values);
    }
}
