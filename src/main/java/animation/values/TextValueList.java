package animation.values;

import animations.KeyframeAnimation;
import animations.TextKeyframeAnimation;

import java.util.List;

/**
 * Text keyframes; createAnimation builds a new animation on every call.
 */
public class TextValueList extends BaseValueList {
    public TextValueList(List values) {
        super(values);
    }

    @Override
    public KeyframeAnimation createAnimation() {
        return new TextKeyframeAnimation(this.values);
    }
}
