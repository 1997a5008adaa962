/*
 * Position keyframe list that chooses between a point animation and a path animation from its
 * first keyframe. It reports itself static only for a single static keyframe.
 */
package animation.values;

import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.PathKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.PointKeyframeAnimation;

import com.airbnb.lottie.model.animatable.AnimatableValue;
import com.airbnb.lottie.value.Keyframe;

import java.util.List;

public class KeyframeValueList implements AnimatableValue {
    private final List values;

    public KeyframeValueList(List values) {
        this.values = values;
    }

    @Override
    public BaseKeyframeAnimation createAnimation() {
        // Only the first keyframe decides: if it is static the list animates as plain points,
        // otherwise as a path. An empty list makes get(0) throw IndexOutOfBoundsException.
        return ((Keyframe)values.get(0)).isStatic() ? new PointKeyframeAnimation(values) : new PathKeyframeAnimation(values);
    }

    @Override
    public List getKeyframes() {
        return this.values;
    }

    @Override
    public boolean isStatic() {
        // Unlike BaseValueList, an empty list is not static here, because the size must be exactly
        // one.
        return this.values.size() == 1 && ((Keyframe)this.values.get(0)).isStatic();
    }
}
