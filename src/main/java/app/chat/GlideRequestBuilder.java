/*
 * Raw-typed subclass of Glide's RequestBuilder that re-declares builder calls to return
 * GlideRequestBuilder, each delegating to super and casting, so chains keep this type.
 * cloneBuilder and withValue add new names that map to circleCrop and the single-size override
 * instead of overriding them. The constructor is package-private, so only code in app.chat can
 * create instances.
 */
package app.chat;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.load.Key;

/**
 * Request builder whose calls return this type.
 */
public class GlideRequestBuilder extends RequestBuilder implements Cloneable {

  /**
   * Arguments pass unchanged to RequestBuilder; type is the resource class the load decodes to.
   */
  GlideRequestBuilder(Glide glide, RequestManager requestManager, Class type, Context context) {
    super(glide, requestManager, type, context);
  }

  @Override
  public GlideRequestBuilder addListener(RequestListener listener) {
    // Appends to any listeners already set, whereas listener replaces them with the one given.
    return (GlideRequestBuilder) super.addListener(listener);
  }

  @Override
  public GlideRequestBuilder apply(BaseRequestOptions other) {
    return (GlideRequestBuilder) super.apply(other);
  }

  /**
   * A new name over super.circleCrop(), not an override. A caller holding a RequestBuilder reference cannot
   * reach it.
   */
  public GlideRequestBuilder cloneBuilder() {
    return (GlideRequestBuilder) super.circleCrop();
  }

  @Override
  public GlideRequestBuilder clone() {
    // Glide's clone copies the options as well, so the returned builder can be changed without
    // affecting this one.
    return (GlideRequestBuilder) super.clone();
  }

  @Override
  public GlideRequestBuilder decode(Class type) {
    return (GlideRequestBuilder) super.decode(type);
  }

  @Override
  public GlideRequestBuilder diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy value) {
    return (GlideRequestBuilder) super.diskCacheStrategy(value);
  }

  @Override
  public GlideRequestBuilder downsample(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy value) {
    return (GlideRequestBuilder) super.downsample(value);
  }

  @Override
  public GlideRequestBuilder error(int value) {
    // value is a drawable resource id, shown when the load fails.
    return (GlideRequestBuilder) super.error(value);
  }

  @Override
  public GlideRequestBuilder listener(RequestListener listener) {
    return (GlideRequestBuilder) super.listener(listener);
  }

  @Override
  public GlideRequestBuilder load(Object value) {
    // Overload resolution picks load(String) only when the argument's static type is String; any
    // other argument, including a String held as an Object, comes here.
    return (GlideRequestBuilder) super.load(value);
  }

  @Override
  public GlideRequestBuilder load(String value) {
    return (GlideRequestBuilder) super.load(value);
  }

  @Override
  public GlideRequestBuilder optionalCenterCrop() {
    return (GlideRequestBuilder) super.optionalCenterCrop();
  }

  @Override
  public GlideRequestBuilder optionalCenterInside() {
    return (GlideRequestBuilder) super.optionalCenterInside();
  }

  @Override
  public GlideRequestBuilder optionalCircleCrop() {
    return (GlideRequestBuilder) super.optionalCircleCrop();
  }

  @Override
  public GlideRequestBuilder optionalFitCenter() {
    return (GlideRequestBuilder) super.optionalFitCenter();
  }

  /**
   * Not an override of override(int). Only callers holding a GlideRequestBuilder reference can use this name.
   */
  public GlideRequestBuilder withValue(int value) {
    // super.override(value) uses value as both width and height, so withValue(200) asks for a 200
    // by 200 pixel target.
    return (GlideRequestBuilder) super.override(value);
  }

  @Override
  public GlideRequestBuilder override(int first, int second) {
    return (GlideRequestBuilder) super.override(first, second);
  }

  @Override
  public GlideRequestBuilder priority(com.bumptech.glide.Priority value) {
    return (GlideRequestBuilder) super.priority(value);
  }

  @Override
  public GlideRequestBuilder set(com.bumptech.glide.load.Option key, Object value) {
    return (GlideRequestBuilder) super.set(key, value);
  }

  @Override
  public GlideRequestBuilder signature(Key value) {
    return (GlideRequestBuilder) super.signature(value);
  }

  @Override
  public GlideRequestBuilder sizeMultiplier(float value) {
    return (GlideRequestBuilder) super.sizeMultiplier(value);
  }

  @Override
  public GlideRequestBuilder skipMemoryCache(boolean flag) {
    return (GlideRequestBuilder) super.skipMemoryCache(flag);
  }

  @Override
  public GlideRequestBuilder transform(com.bumptech.glide.load.Transformation value) {
    return (GlideRequestBuilder) super.transform(value);
  }

  @Override
  public GlideRequestBuilder transition(com.bumptech.glide.TransitionOptions value) {
    // Sets the transition used when the loaded resource is displayed.
    return (GlideRequestBuilder) super.transition(value);
  }

  @Override
  public GlideRequestBuilder useAnimationPool(boolean flag) {
    return (GlideRequestBuilder) super.useAnimationPool(flag);
  }
}
