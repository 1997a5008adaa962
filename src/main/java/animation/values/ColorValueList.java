/*
 * Keyframe list for color values. createAnimation wraps the stored list in a
 * ColorKeyframeAnimation and builds a new animation on every call.
 */
package animation.values;

import com.airbnb.lottie.animation.keyframe.ColorKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;

import java.util.List;

public class ColorValueList extends BaseValueList {
    public ColorValueList(List values) {
        super(values);
    }

    @Override
    public BaseKeyframeAnimation createAnimation() {
        return new ColorKeyframeAnimation(this.values);
    }
}
