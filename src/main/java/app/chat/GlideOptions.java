/*
 * Subclass of Glide's RequestOptions that re-declares chainable option calls with GlideOptions as
 * the return type, so a chain keeps this type with no casts at the call site. Each override only
 * delegates to super and casts the result, which relies on super returning this object or a copy
 * of the same class.
 */
package app.chat;

import com.bumptech.glide.request.BaseRequestOptions;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;

/**
 * Request options whose calls return this type.
 */
public final class GlideOptions extends com.bumptech.glide.request.RequestOptions implements Cloneable {

  @Override
  public GlideOptions override(int first, int second) {
    // first is the target width and second the target height, in pixels.
    return (GlideOptions) super.override(first, second);
  }

  @Override
  public GlideOptions priority(com.bumptech.glide.Priority value) {
    return (GlideOptions) super.priority(value);
  }

  @Override
  public GlideOptions set(Option key, Object value) {
    return (GlideOptions) super.set(key, value);
  }

  @Override
  public GlideOptions signature(Key value) {
    return (GlideOptions) super.signature(value);
  }

  @Override
  public GlideOptions sizeMultiplier(float value) {
    // Glide rejects values outside 0 to 1 with an IllegalArgumentException.
    return (GlideOptions) super.sizeMultiplier(value);
  }

  @Override
  public GlideOptions skipMemoryCache(boolean flag) {
    return (GlideOptions) super.skipMemoryCache(flag);
  }

  @Override
  public GlideOptions transform(com.bumptech.glide.load.Transformation value) {
    return (GlideOptions) super.transform(value);
  }

  @Override
  public GlideOptions useAnimationPool(boolean flag) {
    return (GlideOptions) super.useAnimationPool(flag);
  }

  @Override
  public GlideOptions apply(BaseRequestOptions other) {
    // Copies the options set in other onto this one; where both set a value, other's value wins.
    return (GlideOptions) super.apply(other);
  }

  @Override
  public GlideOptions autoClone() {
    // After this call, later modifying calls work on a copy instead of this instance.
    return (GlideOptions) super.autoClone();
  }

  @Override
  public GlideOptions clone() {
    // The cast holds because cloning keeps the runtime class.
    return (GlideOptions) super.clone();
  }

  @Override
  public GlideOptions decode(Class type) {
    return (GlideOptions) super.decode(type);
  }

  @Override
  public GlideOptions diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy value) {
    return (GlideOptions) super.diskCacheStrategy(value);
  }

  @Override
  public GlideOptions downsample(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy value) {
    return (GlideOptions) super.downsample(value);
  }

  @Override
  public GlideOptions error(int value) {
    return (GlideOptions) super.error(value);
  }

  @Override
  public GlideOptions format(DecodeFormat value) {
    return (GlideOptions) super.format(value);
  }

  @Override
  public GlideOptions optionalCenterCrop() {
    return (GlideOptions) super.optionalCenterCrop();
  }

  @Override
  public GlideOptions optionalCenterInside() {
    return (GlideOptions) super.optionalCenterInside();
  }

  @Override
  public GlideOptions optionalCircleCrop() {
    return (GlideOptions) super.optionalCircleCrop();
  }

  @Override
  public GlideOptions optionalFitCenter() {
    return (GlideOptions) super.optionalFitCenter();
  }
}
