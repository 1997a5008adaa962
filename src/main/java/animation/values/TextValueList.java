/*
 * Keyframe list for text values. createAnimation wraps the stored list in a TextKeyframeAnimation
 * and builds a new animation on every call.
 */
package animation.values;

import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.TextKeyframeAnimation;

import java.util.List;

public class TextValueList extends BaseValueList {
    public TextValueList(List values) {
        super(values);
    }

    @Override
    public BaseKeyframeAnimation createAnimation() {
        return new TextKeyframeAnimation(this.values);
    }
}
