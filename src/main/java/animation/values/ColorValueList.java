package animation.values;

import animations.ColorKeyframeAnimation;
import animations.KeyframeAnimation;

import java.util.List;

/**
 * Colour keyframes; createAnimation builds a new animation on every call.
 */
public class ColorValueList extends BaseValueList {
    public ColorValueList(List values) {
        super(values);
    }

    @Override
    public KeyframeAnimation createAnimation() {
        return new ColorKeyframeAnimation(this.values);
    }
}
