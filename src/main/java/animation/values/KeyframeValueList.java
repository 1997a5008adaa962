package animation.values;

import animations.KeyframeAnimation;
import animations.KeyframeListAnimation;
import animations.PointKeyframeAnimation;

import frames.Keyframe;

import java.util.List;

public class KeyframeValueList implements AnimatableValueList {
    private final List values;

    public KeyframeValueList(List values) {
        this.values = values;
    }

    @Override
    public KeyframeAnimation createAnimation() {
        // Needs a non-empty list. The first keyframe alone decides between a point animation and a
        // list animation.
        return ((Keyframe)values.get(0)).isStatic() ? new PointKeyframeAnimation(values) : new KeyframeListAnimation(values);
    }

    @Override
    public List getKeyframes() {
        return this.values;
    }

    @Override
    public boolean isStatic() {
        // Unlike BaseValueList, an empty list does not count as static here.
        return this.values.size() == 1 && ((Keyframe)this.values.get(0)).isStatic();
    }
}
