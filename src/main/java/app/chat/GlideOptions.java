package app.chat;

import i4.a_2;

import q3.b_2;
import q3.f_2;
import q3.g_2;

/**
 * Request options whose calls return this type.
 */
public final class GlideOptions extends i4.h_2 implements Cloneable {

  /**
   * Each override only calls super and casts the result. This keeps chained calls typed as
   * GlideOptions, as long as super returns a GlideOptions.
   */
  @Override
  public GlideOptions W(int first, int second) {
    return (GlideOptions) super.W(first, second);
  }

  @Override
  public GlideOptions X(com.bumptech.glide.h_2 value) {
    return (GlideOptions) super.X(value);
  }

  @Override
  public GlideOptions b0(g_2 key, Object value) {
    return (GlideOptions) super.b0(key, value);
  }

  @Override
  public GlideOptions c0(f_2 value) {
    return (GlideOptions) super.c0(value);
  }

  @Override
  public GlideOptions d0(float value) {
    return (GlideOptions) super.d0(value);
  }

  @Override
  public GlideOptions e0(boolean flag) {
    return (GlideOptions) super.e0(flag);
  }

  @Override
  public GlideOptions g0(q3.l_2 value) {
    return (GlideOptions) super.g0(value);
  }

  @Override
  public GlideOptions j0(boolean flag) {
    return (GlideOptions) super.j0(flag);
  }

  @Override
  public GlideOptions a(a_2 other) {
    return (GlideOptions) super.a(other);
  }

  @Override
  public GlideOptions b() {
    return (GlideOptions) super.b();
  }

  /**
   * The cast holds when super.clone keeps the runtime class, as Object.clone does.
   */
  @Override
  public GlideOptions clone() {
    return (GlideOptions) super.clone();
  }

  @Override
  public GlideOptions e(Class type) {
    return (GlideOptions) super.e(type);
  }

  @Override
  public GlideOptions f(s3.j_2 value) {
    return (GlideOptions) super.f(value);
  }

  @Override
  public GlideOptions g(z3.p_2 value) {
    return (GlideOptions) super.g(value);
  }

  @Override
  public GlideOptions h(int value) {
    return (GlideOptions) super.h(value);
  }

  @Override
  public GlideOptions i(b_2 value) {
    return (GlideOptions) super.i(value);
  }

  @Override
  public GlideOptions P() {
    return (GlideOptions) super.P();
  }

  @Override
  public GlideOptions Q() {
    return (GlideOptions) super.Q();
  }

  @Override
  public GlideOptions R() {
    return (GlideOptions) super.R();
  }

  @Override
  public GlideOptions S() {
    return (GlideOptions) super.S();
  }
}
