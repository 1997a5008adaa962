package animation.values;

import animations.KeyframeAnimation;
import animations.SplitDimensionAnimation;

import java.util.List;

/**
 * Two independent scalar lists, one per axis. There is no single keyframe list, so getKeyframes
 * always throws.
 */
public class SplitDimensionValueList implements AnimatableValueList {
    private final ScalarValueList xDimension;
    private final ScalarValueList yDimension;

    public SplitDimensionValueList(ScalarValueList xDimension, ScalarValueList yDimension) {
        this.xDimension = xDimension;
        this.yDimension = yDimension;
    }

    @Override
    public KeyframeAnimation createAnimation() {
        return new SplitDimensionAnimation(this.xDimension.createAnimation(), this.yDimension.createAnimation());
    }

    @Override
    public List getKeyframes() {
        throw new UnsupportedOperationException("Cannot call getKeyframes on AnimatableSplitDimensionPathValue.");
    }

    @Override
    public boolean isStatic() {
        // Static only when both axes are static.
        return this.xDimension.isStatic() && this.yDimension.isStatic();
    }
}
