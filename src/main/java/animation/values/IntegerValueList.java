package animation.values;

import animations.IntegerKeyframeAnimation;
import animations.KeyframeAnimation;

import java.util.List;

/**
 * Integer keyframes; createAnimation builds a new animation on every call.
 */
public class IntegerValueList extends BaseValueList {
    public IntegerValueList(List values) {
        super(values);
    }

    @Override
    public KeyframeAnimation createAnimation() {
        return new IntegerKeyframeAnimation(this.values);
    }
}
