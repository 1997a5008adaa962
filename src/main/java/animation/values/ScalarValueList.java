package animation.values;

import animations.KeyframeAnimation;
import animations.ScalarKeyframeAnimation;

import java.util.List;

/**
 * Scalar keyframes; createAnimation builds a new animation on every call.
 */
public class ScalarValueList extends BaseValueList {
    public ScalarValueList(List values) {
        super(values);
    }

    @Override
    public KeyframeAnimation createAnimation() {
        return new ScalarKeyframeAnimation(this.values);
    }
}
