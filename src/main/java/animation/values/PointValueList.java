/*
 * Keyframe list for point values. createAnimation wraps the stored list in a
 * PointKeyframeAnimation and builds a new animation on every call.
 */
package animation.values;

import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.PointKeyframeAnimation;

import java.util.List;

public class PointValueList extends BaseValueList {
    public PointValueList(List values) {
        super(values);
    }

    @Override
    public BaseKeyframeAnimation createAnimation() {
        return new PointKeyframeAnimation(this.values);
    }
}
