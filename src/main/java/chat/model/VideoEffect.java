/*
 * Describes one video effect with a numeric id and a name, built from a JSON map of id strings to
 * names. showBackground finds the effect's background image from the media CDN through the same
 * chain used elsewhere: memory cache keyed by the URL's MD5 hex, then a file under
 * ServerUrls.unusedB, then IMWrapper.fetchImageAs. When cropping is asked for, it also keeps a 3:4
 * crop in the cache under that key plus "crop". playAnim and runAnim show an animation view on the
 * UI thread through AnimPlayer, and toInfo wraps the id and name into an Event. A static table of
 * per-effect preset settings is parsed once when the class loads.
 */
package chat.model;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.view.View;
import android.view.ViewStub;

import java.io.BufferedInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import live.hala.R;

import app.chat.ServerUrls;
import app.util.AnimPlayer;
import app.util.LogUtil;
import app.util.Util;

import com.velbetro.sayhi.IMWrapper;
import com.velbetro.sayhi.ServerStub;

import callback.UpdateListener;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoEffect {
	/**
	 * Keyed by effect name, each entry holds numeric parameters and, in most entries, a filter
	 * name; it stays null if parsing fails.
	 */
	private static final JSONObject filterPresets;
	static {
		// Starting from null means the final field is assigned exactly once, even when the
		// constructor throws.
		JSONObject json = null;
		try {
			json = new JSONObject(
					"{\"yuguan\":{\"filter\":\"delta\",\"cheek\":0.7,\"eye\":0.3},"
					+ "\"yazui\":{\"filter\":\"delta\",\"shpt\":1,\"blur\":6,\"cheek\":1,\"eye\":1},"
					+ "\"item0209\":{\"filter\":\"delta\",\"shpt\":2,\"cheek\":0.5,\"eye\":1},"
					+ "\"xiaochoumao\":{\"filter\":\"delta\",\"shpt\":0,\"cheek\":0.5,\"eye\":1},"
					+ "\"yellowear\":{\"filter\":\"delta\",\"shpt\":3,\"cheek\":1,\"eye\":1,\"color\":0.3},"
					+ "\"item0214\":{\"filter\":\"delta\",\"shpt\":1,\"cheek\":1,\"eye\":1,\"color\":0.3},"
					+ "\"fu_zh_tuzisha\":{\"filter\":\"delta\",\"shpt\":0,\"cheek\":1,\"eye\":1,\"color\":0.6},"
					+ "\"qingwa_lm_fu\":{\"filter\":\"delta\",\"shpt\":1,\"cheek\":1,\"eye\":1,\"color\":0.2,\"red\":0.7},"
					+ "\"hana\":{\"filter\":\"delta\",\"shpt\":0,\"cheek\":1,\"eye\":1,\"color\":0.2,\"red\":0.7},"
					+ "\"happyrabbi\":{\"filter\":\"delta\",\"shpt\":1,\"cheek\":1,\"eye\":1,\"red\":1},"
					+ "\"item0510\":{\"filter\":\"delta\",\"shpt\":1,\"cheek\":1,\"eye\":1,\"red\":0.5},"
					+ "\"fashi\":{\"shpt\":1,\"cheek\":1,\"eye\":1,\"red\":0.5},"
					+ "\"yutuzi\":{\"filter\":\"delta\",\"shpt\":1,\"cheek\":1,\"eye\":1,\"color\":0.5,\"red\":0.5},"
					+ "\"beagledog\":{\"filter\":\"delta\",\"shpt\":1,\"cheek\":1,\"eye\":1,\"red\":0.8},"
					+ "\"item0204\":{\"filter\":\"delta\",\"shpt\":1,\"cheek\":1,\"eye\":1,\"red\":0.8},"
					+ "\"item0507\":{\"filter\":\"delta\",\"shpt\":0,\"cheek\":1,\"eye\":1,\"red\":0.8},"
					+ "\"huanlady5\":{\"filter\":\"delta\",\"shpt\":0,\"cheek\":1,\"eye\":1,\"red\":0.8},"
					+ "\"huanlady3\":{\"filter\":\"delta\",\"shpt\":0,\"cheek\":1,\"eye\":1,\"red\":0.8},"
					+ "\"huanlady2\":{\"filter\":\"delta\",\"shpt\":0,\"cheek\":1,\"eye\":1,\"red\":0.8},"
					+ "\"sdlr\":{\"filter\":\"delta\",\"shpt\":0,\"cheek\":1,\"eye\":1,\"red\":0.8},"
					+ "\"hongyu\":{\"filter\":\"delta\",\"shpt\":0,\"cheek\":1,\"eye\":1,\"color\":0.2,\"red\":0.8},"
					+ "\"item0508\":{\"filter\":\"cruz\",\"shpt\":0,\"cheek\":1,\"eye\":1,\"red\":0.8},"
					+ "\"nvwu\":{\"filter\":\"cruz\",\"shpt\":1,\"cheek\":1,\"eye\":1,\"red\":0.8},"
					+ "\"pirate\":{\"filter\":\"cruz\",\"shpt\":0,\"cheek\":1,\"eye\":1,\"red\":0.8},"
					+ "\"sdlu\":{\"filter\":\"red tea\",\"shpt\":1,\"cheek\":1,\"eye\":1,\"red\":0.8},"
					+ "\"huanlady1\":{\"filter\":\"red tea\",\"shpt\":1,\"cheek\":1,\"eye\":1,\"red\":0.8},"
					+ "\"sdhdj\":{\"filter\":\"HDR\",\"shpt\":0,\"cheek\":1,\"eye\":1,\"red\":0.8},"
					+ "\"apron2\":{\"filter\":\"cold\",\"shpt\":0,\"cheek\":1,\"eye\":1,\"red\":0.8},"
					+ "\"tanghulu\":{\"filter\":\"red tea\",\"shpt\":1,\"cheek\":1,\"eye\":1,\"red\":0.8},"
					+ "\"pirate2\":{\"filter\":\"autumn\",\"shpt\":2,\"cheek\":1,\"eye\":1,\"red\":0.8},"
					+ "\"jingtan\":{\"filter\":\"pearl\",\"shpt\":2,\"cheek\":1,\"eye\":1,\"red\":0.8}}");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		filterPresets = json;
	}

	private final int effectId;
	private final String name;
	private int flags = 0;
	private int order = -1;
	/**
	 * Set only for type 3 names containing '_' or through setAnimFile; while null, playAnim does
	 * nothing.
	 */
	private String animFile;

	/**
	 * The name becomes the CDN path suffix, the source of the cache key and the sole input to
	 * hashCode.
	 */
	public VideoEffect(Context context, int effectId, String n) {
		this.effectId = effectId;
		this.name = n;
	}

	/**
	 * Returns a raw List of VideoEffect. Each key must be an integer string: a non-numeric key
	 * makes Integer.valueOf throw, and the outer catch then stops parsing and returns only the
	 * effects collected so far.
	 */
	public static List parseList(Context context, JSONObject json) {
		List list = new ArrayList();
		try {
			Iterator iter = json.keys();
			while (iter.hasNext()) {
				final String key = (String) iter.next();
				final int ei = Integer.valueOf(key);
				VideoEffect ve = null;
				String name = null;
				String animFile = null;
				// type 3 may carry an animation file after the first '_'
				if (ei == 3) {
					name = json.getString(key);
					// Splits at the first underscore only, so the value "abc_def_1" gives name
					// "abc" and animFile "def_1".
					int idx = name.indexOf("_");
					if (idx > -1) {
						animFile = name.substring(idx + 1);
						name = name.substring(0, idx);
					}
				} else {
					// Any other id keeps its whole string as the name, underscores included.
					name = json.getString(key);
				}
				ve = new VideoEffect(context, ei, name);
				if (animFile != null) {
					ve.setAnimFile(animFile);
				}
				list.add(ve);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	public void showBackground(final Context context, final View v,
			final boolean crop, UpdateListener listener) {
		try {
			Bitmap bm;
			// The name "cancel" means no background, so the view is cleared without any lookup.
			if (getName().equals("cancel")) {
				v.setBackgroundDrawable(null);
				return;
			}
			final String url = ServerUrls.mediaCdnUrl + getName();
			final String cacheFile = Util.md5Hex(url);
			bm = ServerStub.getCachedBitmap(cacheFile);
			if (bm == null) {
				java.io.FileInputStream fis = null;
				try {
					File imgFile = new File(ServerUrls.unusedB, cacheFile);
					if (imgFile.exists()) {
						fis = new java.io.FileInputStream(imgFile);
						bm = BitmapFactory
								.decodeStream(new BufferedInputStream(fis));
					} else {
						// With no listener the method returns without starting a download, so the
						// view keeps whatever background it had.
						if (listener != null) {
							IMWrapper.getInstance().fetchImageAs(context, url,
									cacheFile, listener);
						}
						return;
					}
					// The full bitmap is cached before cropping, so the uncropped version stays
					// available under cacheFile for non-crop callers.
					ServerStub.cacheBitmap(cacheFile, bm);
					if (crop) {
						// extractThumbnail scales and center-crops to the width by width*4/3; a
						// 600-pixel-wide image yields 600 by 800.
						bm = ThumbnailUtils.extractThumbnail(bm, bm.getWidth(),
								bm.getWidth() * 4 / 3);
						ServerStub.cacheBitmap(cacheFile + "crop", bm);
					}
					v.setBackgroundDrawable(new BitmapDrawable(context
							.getResources(), bm));
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (Exception ignore) {/* */}
					}
				}

			} else {
				// On a memory hit, the crop is reused from the cache if present, and otherwise
				// derived once and cached.
				if (crop) {
					Bitmap cropBm = ServerStub.getCachedBitmap(cacheFile + "crop");
					if (cropBm == null) {
						cropBm = ThumbnailUtils.extractThumbnail(bm, bm.getWidth(),
								bm.getWidth() * 4 / 3);
						ServerStub.cacheBitmap(cacheFile + "crop", cropBm);
					}
					v.setBackgroundDrawable(new BitmapDrawable(
							context.getResources(), cropBm));
				} else {
					v.setBackgroundDrawable(new BitmapDrawable(
							context.getResources(), bm));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return effectId;
	}

	public void playAnim(final Activity activity) {
		if (animFile != null) {
			runAnim(activity, animFile);
		}
	}

	public void runAnim(final Activity activity, final String animFile) {
		// Views are looked up and changed inside runOnUiThread, so the method can be called from
		// any thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					View anim = activity.findViewById(R.id.iv_anim);
					// ViewStub.inflate replaces the stub in the hierarchy, so the inflated iv_anim
					// is looked up first and the stub is inflated only the first time.
					if (anim == null) {
						anim = ((ViewStub) activity
								.findViewById(R.id.stub_anim)).inflate();
					}
					// The plugin package prefix plus the effect name is passed to AnimPlayer
					// alongside animFile.
					String internalRes = "com.renlevik.plugin." + getName();
					new AnimPlayer(activity).play(animFile, anim, activity,
							internalRes, false, new UpdateListener() {
								@Override
								public void onUpdate(int what, Object obj) {
									// A what of zero is treated as success and ignored; any other
									// value is only logged.
									if (what != 0) {
										LogUtil.logInfo("VEffect",
												"error play anim ret:" + what);
									}
								}
							});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void setAnimFile(String animFile) {
		this.animFile = animFile;
	}

	/**
	 * For id 3 and name "x", builds {"e":"aha","k":"effect","gt":{"3":"x"}} and hands it to
	 * Event.fromJson; any failure is printed and null returned.
	 */
	public Event toInfo(Context ctx) {
		try {
			JSONObject _gt = new JSONObject();
			_gt.put(String.valueOf(effectId), getName());
			JSONObject j = new JSONObject();
			j.put("e", "aha");
			j.put("k", "effect");
			j.put("gt", _gt);
			return Event.fromJson(j);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Only the name is hashed, so two effects with the same name and different ids share a hash
	 * code.
	 */
	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
