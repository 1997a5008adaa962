package animation.values;

import animations.KeyframeAnimation;
import animations.PointKeyframeAnimation;

import java.util.List;

/**
 * Point keyframes; createAnimation builds a new animation on every call.
 */
public class PointValueList extends BaseValueList {
    public PointValueList(List values) {
        super(values);
    }

    @Override
    public KeyframeAnimation createAnimation() {
        return new PointKeyframeAnimation(this.values);
    }
}
