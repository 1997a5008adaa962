/*
 * Bundles the animatable properties of one transform, each held as its own keyframe list and fixed
 * at construction: position, an optional motion path, scale, rotation, opacity, anchor, skew, skew
 * angle and a start opacity. Consumers read the properties through the getters. createTransform
 * wraps the whole model in a TransformAnimation. The class keeps no other state and does no work
 * beyond storing and returning these references.
 */
package animation.values;

import animations.TransformAnimation;

import com.airbnb.lottie.model.content.ContentModel;

import com.airbnb.lottie.animation.content.Content;

import com.airbnb.lottie.model.animatable.AnimatableValue;
import com.airbnb.lottie.model.layer.BaseLayer;

public class AnimatableTransform implements ContentModel {
    private final KeyframeValueList position;
    private final SplitValueList scale;
    private final ScalarValueList anchor;
    private final IntegerValueList opacity;
    private final ScalarValueList rotation;
    private final ScalarValueList skew;
    private final ScalarValueList skewAngle;
    private final AnimatableValue path;
    private final ScalarValueList startOpacity;

    /**
     * Builds an empty transform with every property null, so each getter returns null and
     * consumers must treat a null list as an absent property.
     */
    public AnimatableTransform() {
        this(null, null, null, null, null,
                null, null, null, null);
    }

    /**
     * The parameter order differs from the field order, with path second and opacity fifth, so
     * positional calls must follow this signature rather than the field list.
     */
    public AnimatableTransform(KeyframeValueList position, AnimatableValue path,
                               SplitValueList scale, ScalarValueList rotation,
                               IntegerValueList opacity, ScalarValueList anchor,
                               ScalarValueList skew, ScalarValueList skewAngle,
                               ScalarValueList startOpacity) {
        this.position = position;
        this.path = path;
        this.scale = scale;
        this.rotation = rotation;
        this.opacity = opacity;
        this.anchor = anchor;
        this.skew = skew;
        this.skewAngle = skewAngle;
        this.startOpacity = startOpacity;
    }

    /**
     * Each call creates a new TransformAnimation over this same model; no instance is cached.
     */
    public TransformAnimation createTransform() {
        return new TransformAnimation(this);
    }

    @Override
    public Content toContent(com.airbnb.lottie.LottieDrawable composition, BaseLayer layer) {
        return null;
    }

    public KeyframeValueList getPosition() {
        return this.position;
    }

    public ScalarValueList getSkew() {
        return this.skew;
    }

    public IntegerValueList getOpacity() {
        return this.opacity;
    }

    public AnimatableValue getPath() {
        return this.path;
    }

    public ScalarValueList getRotation() {
        return this.rotation;
    }

    public SplitValueList getScale() {
        return this.scale;
    }

    public ScalarValueList getSkewAngle() {
        return this.skewAngle;
    }

    public ScalarValueList getStartOpacity() {
        return this.startOpacity;
    }

    public ScalarValueList getAnchor() {
        return this.anchor;
    }
}
