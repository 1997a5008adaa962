/*
 * Draws a bitmap inside a rounded rectangle or a circle by painting that shape with a
 * BitmapShader, so only pixels inside the shape show. The public constructors chain to a private
 * one, which stores the corner radius and a square size equal to the bitmap's shorter side.
 * onBoundsChange sizes the rectangle that draw later fills. Alpha and color filter go to the
 * single shader paint.
 */
package common.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import app.chat.OptionStore;

public class CircleBitmapDrawable extends Drawable {

	private final Paint paint;
	private final BitmapShader shader;
	private final float cornerRadius;
	private int size;
	private final RectF rect = new RectF();
	private Bitmap bitmap;

	public CircleBitmapDrawable(Context context, Bitmap bitmap) {
		this(context, bitmap, OptionStore.getPixelSize(context, false));
	}

	/**
	 * This frees the bitmap's pixels, but the shader still refers to the bitmap, so the drawable
	 * must not be drawn afterwards.
	 */
	public void recycleBitmap() {
		bitmap.recycle();
	}

	public CircleBitmapDrawable(Context context, Bitmap bitmap, int cornerRadius) {
		// The intrinsic size is the shorter bitmap side; for example, a 200x120 bitmap gives 120.
		this(context, bitmap, cornerRadius, Math.min(bitmap.getWidth(), bitmap.getHeight()));
	}

	private CircleBitmapDrawable(Context context, Bitmap bitmap, int cornerRadius, int size) {
		this.cornerRadius = cornerRadius;
		this.bitmap = bitmap;
		// CLAMP repeats the edge pixels wherever the rectangle extends past the bitmap.
		shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setShader(shader);
		paint.setFilterBitmap(true);
		this.size = size;
	}

	@Override
	public void draw(Canvas canvas) {
		// a corner radius of 1 draws a full circle
		if (cornerRadius == 1.0F) {
			// size >> 1 halves the size, so a 120px drawable gets 60px radii, which rounds the
			// square into a circle.
			canvas.drawRoundRect(rect, size >> 1, size >> 1, paint);
		} else {
			canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
		}

	}

	@Override
	public int getIntrinsicHeight() {
		return size;
	}


	@Override
	public int getIntrinsicWidth() {
		return size;
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		// The rectangle is kept at the origin with the bounds' size, which matches the shader
		// because it maps the bitmap from the canvas origin.
		rect.set(0, 0, bounds.width(), bounds.height());

	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}

}
