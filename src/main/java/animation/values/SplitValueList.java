package animation.values;

import animations.KeyframeAnimation;
import animations.SplitKeyframeAnimation;

import java.util.List;

/**
 * Split keyframes; createAnimation builds a new animation on every call.
 */
public class SplitValueList extends BaseValueList {
    public SplitValueList(List values) {
        super(values);
    }

    @Override
    public KeyframeAnimation createAnimation() {
        return new SplitKeyframeAnimation(this.values);
    }
}
