/*
 * Holds a sticker pack parsed from JSON: its id, name, count, link and image names. loadThumbs
 * makes sure a container has one ImageView per image and hides any extra children. It then finds
 * each bitmap by trying three places in turn: the in-memory cache keyed by the MD5 hex of the
 * image URL, then a file of that name under ServerUrls.unusedB, then a network fetch through
 * IMWrapper that is given the caller's listener. loadImage does the same lookup for a single URL
 * and ImageView.
 */
package chat.model;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

import app.chat.ServerUrls;
import app.util.Util;

import chat.ChatCache;

import com.velbetro.sayhi.IMWrapper;
import com.velbetro.sayhi.ServerStub;

import callback.UpdateListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerPack {
	private final int packId;
	public final String link;
	private final int count;
	private final String name;
	private String[] images;
	/**
	 * Copies each jArray entry into images in order; the array length, not c, decides how many
	 * thumbnails loadThumbs shows.
	 */
	public StickerPack(int pack, String n, int c, String l,
			JSONArray jArray) throws JSONException {
		packId = pack;
		link = l;
		count = c;
		name = n;
		int len = jArray.length();
		this.images = new String[len];
		for (int i = 0; i < len; ++i) {
			images[i] = jArray.getString(i);
		}
	}

	public int getCount() {
		return count;
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return packId;
	}

	/**
	 * Maps gt to id, n to name, d to count, link to link and c to the images; any failure is
	 * printed and null returned, so callers must null-check.
	 */
	public static StickerPack fromJson(JSONObject o) {
		try {
			return new StickerPack(o.getInt("gt"), o.getString("n"), o
					.getInt("d"), o.getString("link"), o.getJSONArray("c"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public void loadThumbs(Activity context, ViewGroup container,
			UpdateListener listener) {
		try {
			final int len = images.length;
			int containerChildCount = container.getChildCount();
			// The container only ever grows; surplus children from earlier packs stay attached and
			// are hidden below.
			if (containerChildCount < len) {
				for (int i = 0; i < len - containerChildCount; ++i) {
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							-2, -1);
					lp.leftMargin = lp.rightMargin = Util.dpToPx(context, 2);
					container.addView(new ImageView(context), lp);
				}
				containerChildCount = container.getChildCount();
			}
			// After growing, max equals the child count; with 5 children and 3 images, children 0
			// to 2 are shown and 3 to 4 set GONE.
			final int max = Math.max(containerChildCount, len);
			for (int i = 0; i < max; ++i) {
				if (i < len) {
					container.getChildAt(i).setVisibility(View.VISIBLE);
				} else {
					container.getChildAt(i).setVisibility(View.GONE);
				}
			}
			for (int i = 0; i < len; ++i) {
				// The lowercased image name is appended to flagDir, and the MD5 hex of that URL
				// serves as both the memory cache key and the disk file name.
				String url = ChatCache.flagDir + images[i].toLowerCase(Locale.ENGLISH);
				String cacheFile = Util.md5Hex(url);
				Bitmap bm = ServerStub.getCachedBitmap(cacheFile);
				if (bm != null) {
					((ImageView) container.getChildAt(i)).setImageBitmap(bm);
				} else {
					File imgFile = new File(ServerUrls.unusedB, cacheFile);
					if (imgFile.exists()) {
						try {
							bm = BitmapFactory.decodeFile(ServerUrls.unusedB + cacheFile);
							if (bm != null) {
								ServerStub.cacheBitmap(cacheFile, bm);
								((ImageView) container.getChildAt(i)).setImageBitmap(bm);
							}
						} catch (Exception e) {
							e.fillInStackTrace();
						}
					} else {
						// The ImageView is left unchanged here; the listener passed to fetchImage
						// is how the caller learns of the download.
						IMWrapper.getInstance().fetchImage(context, url, listener);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void loadImage(Activity context, String url,
			final ImageView iv, UpdateListener listener) {
		if (url == null || url.length() == 0) {
			iv.setImageDrawable(null);
			return;
		}
		java.io.FileInputStream fis = null;
		// Unlike loadThumbs, the URL is hashed as given, without lowercasing.
		String md5 = Util.md5Hex(url);
		Bitmap bm = ServerStub.getCachedBitmap(md5);
		if (bm == null) {
			try {
				File imgFile = new File(ServerUrls.unusedB, md5);
				if (!imgFile.exists()) {
					IMWrapper.getInstance().fetchImage(context, url, listener);
					return;
				} else {
					fis = new java.io.FileInputStream(imgFile);
					bm = BitmapFactory.decodeStream(new BufferedInputStream(fis));
				}
				// The decoded bitmap goes into the memory cache so later calls skip the disk read.
				ServerStub.cacheBitmap(md5, bm);
				iv.setImageBitmap(bm);
			} catch (FileNotFoundException e) {
				// Only the background is cleared here; the existing image drawable is kept.
				iv.setBackgroundDrawable(null);
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (Exception ignore) {/* */}
				}
			}

		} else {
			iv.setImageBitmap(bm);
		}
	}
}
