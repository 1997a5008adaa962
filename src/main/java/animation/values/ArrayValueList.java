/*
 * Keyframe list whose animation is a ShapeKeyframeAnimation, built directly over the raw list held
 * by the base class.
 */
package animation.values;

import com.airbnb.lottie.animation.keyframe.ShapeKeyframeAnimation;

import java.util.List;

public class ArrayValueList extends BaseValueList {
    public ArrayValueList(List values) {
        super(values);
    }

    @Override
    public ShapeKeyframeAnimation createAnimation() {
        return new ShapeKeyframeAnimation(this.values);
    }
}
