/*
 * Position value whose x and y coordinates come from two separate scalar lists. createAnimation
 * builds a float animation for each axis and joins them in a SplitDimensionPathKeyframeAnimation,
 * so there is no combined keyframe list.
 */
package animation.values;

import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.SplitDimensionPathKeyframeAnimation;
import com.airbnb.lottie.model.animatable.AnimatableValue;

import java.util.List;

public class SplitDimensionValueList implements AnimatableValue {
    private final ScalarValueList xDimension;
    private final ScalarValueList yDimension;

    public SplitDimensionValueList(ScalarValueList xDimension, ScalarValueList yDimension) {
        this.xDimension = xDimension;
        this.yDimension = yDimension;
    }

    @Override
    public BaseKeyframeAnimation createAnimation() {
        return new SplitDimensionPathKeyframeAnimation(this.xDimension.createAnimation(), this.yDimension.createAnimation());
    }

    @Override
    public List getKeyframes() {
        // Always throws, because the keyframes live in the two axis lists; callers must check for
        // this type or use createAnimation instead.
        throw new UnsupportedOperationException("Cannot call getKeyframes on AnimatableSplitDimensionPathValue.");
    }

    @Override
    public boolean isStatic() {
        // Static only when both axes are static; one animated axis makes the whole value
        // non-static.
        return this.xDimension.isStatic() && this.yDimension.isStatic();
    }
}
