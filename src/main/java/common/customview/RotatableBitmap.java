/*
 * Pairs a bitmap with a rotation angle in degrees and reports the size and transform needed to
 * draw it rotated. Width and height swap when the angle is an odd multiple of 90.
 * getRotationMatrix builds its transform from those swapped sizes.
 */
package common.customview;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class RotatableBitmap {

	private Bitmap bitmap;
	private int rotation;

	public RotatableBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		this.rotation = 0;
	}

	public RotatableBitmap(Bitmap bitmap, int rotation) {
		this.bitmap = bitmap;
		// The angle is reduced modulo 360, so 450 becomes 90; setRotation stores its value
		// unreduced.
		this.rotation = rotation % 360;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public int getWidth() {
		return isRotated() ? bitmap.getHeight() : bitmap.getWidth();
	}

	public Matrix getRotationMatrix() {
		final Matrix matrix = new Matrix();
		if (rotation != 0) {
			// The matrix moves the bitmap's centre to the origin, rotates, and then moves to the
			// centre of the rotated frame; for example, a 100x60 bitmap at 90 degrees is
			// translated by (-50,-30) and then by (30,50).
			matrix.preTranslate(-(bitmap.getWidth() / 2), -(bitmap.getHeight() / 2));
			matrix.postRotate(rotation);
			matrix.postTranslate(getWidth() / 2, getHeight() / 2);
		}
		return matrix;
	}

	public int getRotation() {
		return rotation;
	}

	public int getHeight() {
		return isRotated() ? bitmap.getWidth() : bitmap.getHeight();
	}

	public boolean isRotated() {
		// Integer division counts quarter turns: 90 gives 1 and counts as rotated, 180 gives 2 and
		// does not, and 270 gives 3 and does.
		return rotation/90 % 2 != 0;
	}

	public void recycle() {
		// The null check makes a second call harmless, but the size methods need a bitmap set
		// again before use.
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}
}
