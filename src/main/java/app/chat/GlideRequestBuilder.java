package app.chat;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import i4.a_2;
import i4.g_2;

import q3.f_2;

/**
 * Request builder whose calls return this type.
 */
public class GlideRequestBuilder extends RequestBuilder implements Cloneable {

  /**
   * Package-private, so only code in app.chat can create a builder directly.
   */
  GlideRequestBuilder(Glide glide, RequestManager requestManager, Class type, Context context) {
    super(glide, requestManager, type, context);
  }

  /**
   * Each override only calls super and casts the result. This keeps chained calls typed as
   * GlideRequestBuilder, as long as super returns a GlideRequestBuilder.
   */
  @Override
  public GlideRequestBuilder k0(g_2 listener) {
    return (GlideRequestBuilder) super.k0(listener);
  }

  @Override
  public GlideRequestBuilder a(a_2 other) {
    return (GlideRequestBuilder) super.a(other);
  }

  /**
   * A new name over super.c(), not an override. A caller holding a RequestBuilder reference cannot
   * reach it.
   */
  public GlideRequestBuilder cloneBuilder() {
    return (GlideRequestBuilder) super.c();
  }

  @Override
  public GlideRequestBuilder clone() {
    return (GlideRequestBuilder) super.clone();
  }

  @Override
  public GlideRequestBuilder e(Class type) {
    return (GlideRequestBuilder) super.e(type);
  }

  @Override
  public GlideRequestBuilder f(s3.j_2 value) {
    return (GlideRequestBuilder) super.f(value);
  }

  @Override
  public GlideRequestBuilder g(z3.p_2 value) {
    return (GlideRequestBuilder) super.g(value);
  }

  @Override
  public GlideRequestBuilder h(int value) {
    return (GlideRequestBuilder) super.h(value);
  }

  @Override
  public GlideRequestBuilder x0(g_2 listener) {
    return (GlideRequestBuilder) super.x0(listener);
  }

  @Override
  public GlideRequestBuilder y0(Object value) {
    return (GlideRequestBuilder) super.y0(value);
  }

  @Override
  public GlideRequestBuilder z0(String value) {
    return (GlideRequestBuilder) super.z0(value);
  }

  @Override
  public GlideRequestBuilder P() {
    return (GlideRequestBuilder) super.P();
  }

  @Override
  public GlideRequestBuilder Q() {
    return (GlideRequestBuilder) super.Q();
  }

  @Override
  public GlideRequestBuilder R() {
    return (GlideRequestBuilder) super.R();
  }

  @Override
  public GlideRequestBuilder S() {
    return (GlideRequestBuilder) super.S();
  }

  /**
   * Not an override of V. Only callers holding a GlideRequestBuilder reference can use this name.
   */
  public GlideRequestBuilder withValue(int value) {
    return (GlideRequestBuilder) super.V(value);
  }

  @Override
  public GlideRequestBuilder W(int first, int second) {
    return (GlideRequestBuilder) super.W(first, second);
  }

  @Override
  public GlideRequestBuilder X(com.bumptech.glide.h_2 value) {
    return (GlideRequestBuilder) super.X(value);
  }

  @Override
  public GlideRequestBuilder b0(q3.g_2 key, Object value) {
    return (GlideRequestBuilder) super.b0(key, value);
  }

  @Override
  public GlideRequestBuilder c0(f_2 value) {
    return (GlideRequestBuilder) super.c0(value);
  }

  @Override
  public GlideRequestBuilder d0(float value) {
    return (GlideRequestBuilder) super.d0(value);
  }

  @Override
  public GlideRequestBuilder e0(boolean flag) {
    return (GlideRequestBuilder) super.e0(flag);
  }

  @Override
  public GlideRequestBuilder g0(q3.l_2 value) {
    return (GlideRequestBuilder) super.g0(value);
  }

  @Override
  public GlideRequestBuilder E0(com.bumptech.glide.m_2 value) {
    return (GlideRequestBuilder) super.E0(value);
  }

  @Override
  public GlideRequestBuilder j0(boolean flag) {
    return (GlideRequestBuilder) super.j0(flag);
  }
}
