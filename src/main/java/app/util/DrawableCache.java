/*
 * Decodes image files into BitmapDrawables and caches them by path, so repeated requests for a
 * path return the same instance. recycleAll frees the bitmaps of every cached drawable type it
 * recognizes, then empties the cache so later loads decode again.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import common.customview.CircleBitmapDrawable;
import common.customview.DisabledDimDrawable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;

public class DrawableCache {
	/**
	 * Raw map from file path to Drawable. It is package-visible, which is why recycleAll handles
	 * more drawable types than loadDrawable stores.
	 */
	HashMap cache = new HashMap();
	private Resources resources;

	public DrawableCache(Context context) {
		resources = context.getResources();
	}

	public void recycleAll() {
		// An exception stops the loop over the remaining entries, but clear() below still runs.
		try {
			final Collection<Drawable> values = cache.values();
			for (Drawable d : values) {
				if (d instanceof BitmapDrawable) {
					((BitmapDrawable) d).getBitmap().recycle();
				} else if (d instanceof LayerDrawable) {
					// Assumes both layers are BitmapDrawables; any cast or recycle failure skips
					// only this entry.
					try {
						final LayerDrawable ld = (LayerDrawable) d;
						((BitmapDrawable) ld.getDrawable(0)).getBitmap()
								.recycle();
						((BitmapDrawable) ld.getDrawable(1)).getBitmap()
								.recycle();
					} catch (Exception ignored) {
					}
				} else if (d instanceof CircleBitmapDrawable) {
					((CircleBitmapDrawable) d).recycleBitmap();
				} else if (d instanceof DisabledDimDrawable) {
					((BitmapDrawable) ((DisabledDimDrawable) d).getDrawable(0)).getBitmap().recycle();
				}
			}
		} catch (Exception ignored) {
		}
		// Cleared unconditionally, so recycled bitmaps are never handed out again.
		cache.clear();
	}

	public Drawable loadDrawable(String fileName) {
		// Only successful decodes are cached; a missing or undecodable file is retried on each
		// call.
		if (cache.containsKey(fileName)) {
			return (Drawable) cache.get(fileName);
		}
		File imagePath = new File(fileName);
		Bitmap bitmap = null;
		InputStream ins = null;
		try {
			ins = new BufferedInputStream(new FileInputStream(imagePath));
			bitmap = BitmapFactory.decodeStream(ins);
			// decodeStream returns null for data it cannot decode, and that null goes back to the
			// caller uncached.
			if (bitmap != null) {
				BitmapDrawable d = new BitmapDrawable(this.resources, bitmap);
				cache.put(fileName, d);
				return d;
			} else {
				return null;
			}
		} catch (Exception e) {
			LogUtil.logErrorWithException("ChDrble", "ERROR in getDrawable()", e);
			return null;
		} finally {
			if (ins != null) {
				try {
					ins.close();
				} catch (Exception e) {
					LogUtil.logErrorWithException("ChDrble", "ERROR in getDrawable()", e);
				}
			}
		}

	}

}
