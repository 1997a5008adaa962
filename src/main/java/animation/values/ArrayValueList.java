package animation.values;

import animations.ArrayKeyframeAnimation;

import java.util.List;

/**
 * Array keyframes; createAnimation builds a new animation on every call.
 */
public class ArrayValueList extends BaseValueList {
    public ArrayValueList(List values) {
        super(values);
    }

    @Override
    public ArrayKeyframeAnimation createAnimation() {
        return new ArrayKeyframeAnimation(this.values);
    }
}
