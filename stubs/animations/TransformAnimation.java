// Stand-in for Lottie's TransformKeyframeAnimation (com.airbnb.lottie.animation.keyframe): the real
// one is built from Lottie's own AnimatableTransform, this one from animation.values.AnimatableTransform.
package animations;

import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.model.animatable.AnimatableValue;

import animation.values.AnimatableTransform;

public class TransformAnimation {
    private final BaseKeyframeAnimation anchorPoint;
    private final BaseKeyframeAnimation position;
    private final BaseKeyframeAnimation scale;
    private final BaseKeyframeAnimation rotation;
    private final BaseKeyframeAnimation opacity;
    private final BaseKeyframeAnimation skew;
    private final BaseKeyframeAnimation skewAngle;
    private final BaseKeyframeAnimation startOpacity;

    public TransformAnimation(AnimatableTransform transform) {
        // A part that the transform lacks has no animation.
        anchorPoint = create(transform.getAnchor());
        position = create(transform.getPosition() != null ? transform.getPosition() : transform.getPath());
        scale = create(transform.getScale());
        rotation = create(transform.getRotation());
        opacity = create(transform.getOpacity());
        skew = create(transform.getSkew());
        skewAngle = create(transform.getSkewAngle());
        startOpacity = create(transform.getStartOpacity());
    }

    private static BaseKeyframeAnimation create(AnimatableValue value) {
        return value == null ? null : value.createAnimation();
    }
}
