/*
 * Represents one chat contact, identified only by buddyId, and built either from a constructor or
 * from a JSON object with short keys. Static helpers put avatars into image views from the image
 * directory ServerUrls.SP_DIR_IMAGES_B. Names that MessageParser.isZSuffixed accepts are decoded
 * as animated FrameSequences and cached in ImageCache.GIF_CACHE. Other names are decoded as
 * Bitmaps and cached through ServerStub. Aliases live in the default SharedPreferences under the
 * buddy id, mirrored by the static aliasCache map; getAliasName fills that map lazily, putAlias
 * writes through it, and syncAliases clears it after a server fetch.
 */
package chat.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.preference.PreferenceManager;
import android.support.rastermill.FrameSequence;
import android.support.rastermill.FrameSequenceDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.LruCache;

import app.chat.MessageParser;
import app.chat.ServerUrls;

import app.theme.ThemeHelper;

import app.request.BaseRequest;
import app.request.GetNotifyRequest;

import app.util.LogUtil;
import app.util.Util;

import common.customview.CircleBitmapDrawable;

import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.IMWrapper;
import com.velbetro.sayhi.ServerStub;
import com.velbetro.sayhi.profile.ProfileOthersNewActivity;

import callback.UpdateListener;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import live.hala.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Buddy  {
	/**
	 * Shared by all instances and maps a buddy id to its alias. An entry holding an empty string
	 * records that preferences have no alias, so later lookups skip the preference read.
	 */
	private static final HashMap aliasCache = new HashMap();

	static HashMap getAliasMap() {
		return aliasCache;
	}

	private long updateTime;
	private int version;
	public long priority;
	private long joinTime;
	public long newMessageCount;
	/**
	 * Zero means never seen. For ids that are neither preset nor system, getDisplayName then
	 * returns the removed-account text.
	 */
	private long lastSeen = 0;
	public String imageName = "";
	public String hobby = "";
	
	/**
	 * The only identity of a buddy: equals, hashCode and getKey all derive from this value.
	 */
	public final String buddyId;
	private String name;
	public final int gender;
	private String extraInfo;

	public Buddy(String uid, String name, int gender) {
		this(uid, name, gender, "");
	}
	
	public Buddy(String uid, String name, int gender, String extraInfo) {
		this.buddyId = uid;
		this.name =name;
		this.gender = gender;
		this.extraInfo = extraInfo;
	}
    /**
     * Returns a started drawable or null. A cache hit wraps the stored FrameSequence again.
     * Otherwise the file is decoded, wrapped and cached under imgName. A missing file, any
     * Exception or a NoClassDefFoundError yields null. Frame bitmaps come from
     * ImageCache.FRAME_POOL.
     */
    public static FrameSequenceDrawable loadGif(final String imgName, final boolean round) {
        final LruCache<String, FrameSequence> gifCache = ImageCache.GIF_CACHE;

        FrameSequence frameSixftenceCached = gifCache.get(imgName);
        if (frameSixftenceCached != null) {
            final FrameSequenceDrawable ani = new FrameSequenceDrawable(frameSixftenceCached,  ImageCache.FRAME_POOL);
            if (round) {
                ani.setCircleMaskEnabled(true);
            }
            ani.start();
            return ani;
        }

        final File f = new File(ServerUrls.SP_DIR_IMAGES_B, imgName);
        if (!f.exists()) {
            return null;
        }


        InputStream is = null;
        FrameSequenceDrawable ani= null;
        try {
            is = new BufferedInputStream(new FileInputStream(f));
            FrameSequence frameSequence =  FrameSequence.decodeStream(is);
            ani = new FrameSequenceDrawable(frameSequence, ImageCache.FRAME_POOL);
            if (round) {
                ani.setCircleMaskEnabled(true);
            }
            // Only freshly decoded drawables get this loop setting; the cache-hit path above keeps
            // the drawable's default.
            ani.setLoopBehavior(2);
            ani.start();
            // Caching happens after the drawable is built and started, so a failed decode leaves
            // no cache entry.
            gifCache.put(imgName, frameSequence);

            return ani;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } catch (NoClassDefFoundError e1) {
            return null;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
        }

    }

	/**
	 * Turns an UnsatisfiedLinkError from the native decoding code into a null result instead of
	 * letting it propagate to the caller.
	 */
	public static FrameSequenceDrawable loadGifSafe(String imgName, boolean round)  {
	    try {
	        return loadGif(imgName, round);
        } catch (UnsatisfiedLinkError err) {
	        return null;
        }

    }

	/**
	 * Updates the in-memory map first, then persists. A non-empty alias is stored under the buddy
	 * id; null or empty removes the key. The map keeps the value exactly as passed, including
	 * null.
	 */
	public static void putAlias(Context ctx, String buddyId, String newAlias) {
		aliasCache.put(buddyId, newAlias);
		final SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(ctx).edit();
		if (newAlias != null && newAlias.length() > 0) {
			editor.putString(buddyId, newAlias).apply();
		} else {
			editor.remove(buddyId).apply();
		}

	}

	/**
	 * Fades from a transparent layer to the bitmap, drawn through CircleBitmapDrawable, over 100
	 * ms. The drawable is set on the view before the transition starts.
	 */
	private TransitionDrawable fadeInBitmap(Context ctx, ImageView imageView,
			Bitmap bitmap) {

		final Drawable[] layers = new Drawable[2];
		layers[0] = new ColorDrawable(Color.TRANSPARENT);
		layers[1] = new CircleBitmapDrawable(ctx, bitmap);
		final TransitionDrawable td = new TransitionDrawable(layers);
		imageView.setImageDrawable(td);
		td.startTransition(100);
		return td;
	}

	/**
	 * Keys h, n and g are required, and a missing one throws JSONException before any other field
	 * is read. The remaining keys are optional. An exception while reading them is logged, and the
	 * partly filled buddy is still returned.
	 */
	public static Buddy fromJson(JSONObject json) throws JSONException {
		final Buddy b = new Buddy(json.getString("h"), json.getString("n"),
				json.getInt("g"));
		try {

			b.imageName = json.optString("img", "");
			if (json.has("ls")) {
				// The server value is shifted by BaseRequest.timeOffset. Without ls the buddy
				// counts as seen now, so lastSeen is positive and getDisplayName shows the real
				// name.
				b.lastSeen = json.getLong("ls") + BaseRequest.timeOffset;
			} else {
				b.lastSeen = System.currentTimeMillis();
			}
			b.updateTime = json.optLong("ut");
			b.version = json.optInt("v");
			// Read as an int and widened to the long field.
			b.priority = json.optInt("p");
			b.joinTime = json.optLong("j");
			b.newMessageCount = json.optLong("nn");
			b.extraInfo = json.optString("c", "");
			b.hobby = json.optString("hob", "");
		} catch (Exception e) {
			LogUtil.logErrorWithException("Bdy", "ERROR in createFromJSON in Buddy!!!", e);
		}
		return b;
	}

	/**
	 * Skips the fetch once the aliaF preference flag is true. The flag is set only when the
	 * callback gets errCode 0, so a failed fetch is tried again on the next call. Each result pair
	 * is written as buddy id to alias string.
	 */
	public static void syncAliases(final Context ctx) {

		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		if (!prefs.getBoolean("aliaF", false)) {
			GetNotifyRequest.fetch(new UpdateListener() {

				@Override
				public void onUpdate(int errCode, Object result) {
					if (errCode == 0) {
						// The flag is set even when the returned list is empty or null.
						prefs.edit().putBoolean("aliaF", true).apply();
						final List<androidx.core.util.Pair> aliaList = (List<androidx.core.util.Pair>) result;
						if (aliaList != null && aliaList.size() > 0) {
							final SharedPreferences.Editor editor = prefs
									.edit();
							for (androidx.core.util.Pair p : aliaList) {
								editor.putString((String) p.first, (String) p.second);
							}
							editor.apply();
							// Clearing the map makes getAliasName reload each id from preferences.
							// This happens only when at least one alias was written.
							Buddy.getAliasMap().clear();
						}
					} else {
						LogUtil.logError("Bdy", "ERROR occored!!!");
					}
				}

			});
		}
	}

	/**
	 * Same as loadAvatarInto with a round avatar.
	 */
	public static void loadAvatar(final Activity ctx, IMWrapper imWrapper,
			final ImageView imageView, final String imageName,
			final int defRes, final UpdateListener listener) {
		loadAvatarInto(ctx, imWrapper, imageView, imageName, defRes, listener,
				true);
	}

	/**
	 * A null or empty name shows a placeholder from ChatDataHelper (getTrackingCodeB when round,
	 * getTrackingCodeA otherwise), but only when defRes is not -1. No fetch is started in that
	 * case.
	 */
	public static void loadAvatarInto(final Activity ctx,
			IMWrapper imWrapper, final ImageView imageView,

			final String imgName, final int defRes,
			final UpdateListener listener, boolean isRound) {
		if (imgName == null || imgName.length() == 0) {
			if (defRes != -1) {
				if (isRound) {
					imageView
							.setImageResource(ChatDataHelper.getTrackingCodeB(ctx));
				} else {
					imageView
							.setImageResource(ChatDataHelper.getTrackingCodeA(ctx));
				}
			}
			return;
		}
		// Animated path. If loadGif returns null, a fetch is requested and the round placeholder
		// is shown whatever isRound is. A link error shows the placeholder without fetching.
		if (MessageParser.isZSuffixed(imgName)) {

			try {
				FrameSequenceDrawable ani = loadGif(imgName, isRound);
				if (ani != null) {
					imageView.setImageDrawable(ani);
				} else {
					imWrapper.fetchUserIcon(ctx, imgName, listener);
					imageView
							.setImageResource(ChatDataHelper.getTrackingCodeB(ctx));
				}
			} catch (UnsatisfiedLinkError err) {
				imageView
						.setImageResource(ChatDataHelper.getTrackingCodeB(ctx));
			}
		} else {
			BufferedInputStream bis = null;
			ByteArrayOutputStream baos = null;
			// The bitmap cache here is keyed by image name.
			Bitmap bm = ServerStub.getCachedBitmap(imgName);
			if (bm == null) {
				final File f = new File(ServerUrls.SP_DIR_IMAGES_B, imgName);
				if (f.exists()) {
					try {
						baos = new ByteArrayOutputStream();
						bis = new BufferedInputStream(new FileInputStream(f));
						// If decoding returns null or throws, the view is left unchanged and no
						// fetch is requested.
						bm = BitmapFactory.decodeStream(bis);
						try {
							bis.close();
						} catch (Exception e) {

						}
						if (bm != null) {
							// The bitmap is cached before it is shown, so the next call for this
							// name skips the file read.
							ServerStub.cacheBitmap(imgName, bm);
							if (isRound) {
								imageView
										.setImageDrawable(new CircleBitmapDrawable(
												ctx, bm));
							} else {
								imageView.setImageBitmap(bm);
							}
						}
					} catch (Exception e) {
					} finally {
						try {
							baos.close();
						} catch (Exception e) {

						}
					}
				} else {

					// No local file: show a themed placeholder when allowed, then ask imWrapper to
					// fetch the icon with the caller's listener.
					if (defRes != -1) {
						if (isRound) {
							imageView
									.setImageDrawable(ThemeHelper
											.getResourceDrawable(
													ctx,
													ChatDataHelper.getTrackingCodeB(ctx)));
						} else {
							imageView
									.setImageDrawable(ThemeHelper
											.getResourceDrawable(
													ctx,
													ChatDataHelper.getTrackingCodeA(ctx)));
						}
					}
					imWrapper.fetchUserIcon(ctx, imgName, listener);
				}
			} else {
				if (isRound) {
					imageView.setImageDrawable(new CircleBitmapDrawable(ctx, bm));
				} else {
					imageView.setImageBitmap(bm);
				}
			}
		}
	}

	/**
	 * Tests the bit with value 4. For example, 5 (binary 101) returns true and 3 (binary 011)
	 * returns false.
	 */
	public static boolean hasBannedFlag(long statusFlags) {
		return (statusFlags & 4L) != 0;
	}

	/**
	 * Also refreshes the title view, but only when the activity is ProfileOthersNewActivity.
	 */
	public void saveAlias(final Activity ctx, final String alias) {
		Buddy.putAlias(ctx, getBuddyId(), alias);
		if (ctx instanceof ProfileOthersNewActivity) {
			((TextView) ctx.findViewById(R.id.tv_title))
					.setText(Util.processText(ctx, getBestName(ctx)));

		}
	}

	public void setExtraInfo(String info) {
		this.extraInfo = info;
	}

	public void setHobby(String hobby) {
		this.hobby = hobby;
	}

	/**
	 * Returns false when the stored name already equals icon. A name without '_' gets a fixed
	 * prefix plus '_'. The comparison uses the raw argument, so passing the same unprefixed name
	 * twice reports a change both times.
	 */
	public boolean setImageName(String icon) {
		if (getImageName().equals(icon)) {
			return false;
		} else {
			if (icon.indexOf('_') == -1) {
				this.imageName = "moca-icon" + '_' + icon;
			} else {
				this.imageName = icon;
			}
			return true;
		}
	}

	public void setLastSeen(long ll) {
		this.lastSeen = ll;
	}

	/**
	 * Returns whether the name changed, so callers can skip redundant refreshes.
	 */
	public boolean setName(String newName) {
		if (name.equals(newName)) {
			return false;
		} else {
			name = newName;
			return true;
		}
	}

	public void setNewMessageCount(long i) {
		newMessageCount = i;
	}

	public void setPriority(long i) {
		priority = i;
	}

	public void setUpdateTime(long utf) {
		updateTime = utf;
	}

	/**
	 * True when lastSeen holds one specific fixed value and the id is not a preset one.
	 */
	public boolean isSpecialAccount() {
		return lastSeen == 1688888L
				&& !Util.isPresetUserId(getBuddyId());
	}

	/**
	 * Decodes the file on every call with no caching. Returns null when the name is empty, the
	 * file is absent, or decoding fails.
	 */
	public Bitmap loadBitmap() {
		Bitmap bm = null;
		final String imageName = getImageName();
		if (imageName == null || imageName.length() == 0) {
			return null;
		}
		BufferedInputStream bis;
		try {
			final File f = new File(ServerUrls.SP_DIR_IMAGES_B, imageName);
			if (!f.exists()) {
				return null;
			}
			bis = new BufferedInputStream(new FileInputStream(f));
			bm = BitmapFactory.decodeStream(bis);
			bis.close();
		} catch (Exception e) {

		}

		return bm;
	}

	@Override
	public boolean equals(Object o) {
		return this.getKey().equals(((Buddy) o).getKey());
	}

	/**
	 * Always shows a round image. Returns false only when the image file is missing, in which case
	 * the placeholder is shown. Empty names, successes and swallowed decode failures all return
	 * true.
	 */
	public boolean loadImageInto(Context ctx, ImageView iv) {
		String img = this.imageName;
		if (img == null || img.length() == 0) {
			iv.setImageResource(ChatDataHelper.getTrackingCodeB(ctx));
			return true;
		}
		if (MessageParser.isZSuffixed(this.imageName)) {
			final LruCache<String, FrameSequence> ht = ImageCache.GIF_CACHE;

			// Uses the same cache and key as loadGif, so the two methods share decoded sequences.
			final FrameSequence frameSixftenceCached = ht.get(this.imageName);
			if (frameSixftenceCached != null) {
				final FrameSequenceDrawable ani = new FrameSequenceDrawable(frameSixftenceCached, ImageCache.FRAME_POOL);
				ani.setCircleMaskEnabled(true);
				ani.start();
				iv.setImageDrawable(ani);
				return true;
			}
			final File f = new File(ServerUrls.SP_DIR_IMAGES_B, this.imageName);
			if (!f.exists()) {
				iv.setImageResource(ChatDataHelper.getTrackingCodeB(ctx));
				return false;
			}

			InputStream is = null;
			try {

				is = new BufferedInputStream(new FileInputStream(f));
				final FrameSequence frameSequence = FrameSequence
						.decodeStream(is);
				final FrameSequenceDrawable ani = new FrameSequenceDrawable(
						frameSequence,  ImageCache.FRAME_POOL);
				ani.setCircleMaskEnabled(true);
				ani.start();
				ht.put(this.imageName, frameSequence);
				iv.setImageDrawable(ani);

			} catch (Exception e) {
				e.printStackTrace();

			} catch (Error e1) {
				iv.setImageResource(ChatDataHelper.getTrackingCodeB(ctx));

			} finally {
				try {
					if (is != null) {
						is.close();
					}
				} catch (Exception e) {
				}
			}

		} else {
			// Here the bitmap cache is keyed by buddy id, while loadAvatarInto keys it by image
			// name, so entries from one method are not found by the other.
			Bitmap bm = ServerStub.getCachedBitmap(getBuddyId());
			if (bm != null) {
				iv.setImageDrawable(new CircleBitmapDrawable(iv.getContext(),
						bm));
			} else {
				File f = new File(ServerUrls.SP_DIR_IMAGES_B, imageName);
				String imgName = this.imageName;
				// Falls back to a file named with the md5 hex of the name after
				// MessageParser.replaceIconPrefix.
				if (!f.exists()) {
					imgName = Util.md5Hex(MessageParser
							.replaceIconPrefix(imageName));
					f = new File(ServerUrls.SP_DIR_IMAGES_B, imgName);
				}
				if (!f.exists()) {
					iv.setImageResource(ChatDataHelper.getTrackingCodeB(ctx));
					return false;

				}
				try {
					BufferedInputStream bis = null;
					bis = new BufferedInputStream(new FileInputStream(f));
					bm = BitmapFactory.decodeStream(bis);
					try {

						bis.close();
					} catch (Exception e) {

					}
					try {
						ServerStub.cacheBitmap(getBuddyId(), bm);
						fadeInBitmap(ctx, iv, bm);
					} catch (Exception e) {
					}
				} catch (Exception e) {
				}
			}
		}

		return true;
	}

	@Override
	public int hashCode() {

		// Matches equals, since getKey returns the buddy id.
		return this.getBuddyId().hashCode();
	}

	public String getBuddyId() {

		return this.buddyId;
	}

	/**
	 * The first lookup for an id reads preferences, using an empty string if absent, and caches
	 * the result. Later lookups read only the map, so preference changes made without putAlias or
	 * a map clear are not seen.
	 */
	public String getAliasName(Context context) {
		final String buddyId = this.getBuddyId();
		final HashMap ht = aliasCache;
		if (ht.containsKey(buddyId)) {
			return (String) ht.get(buddyId);
		} else {
			final String nick = PreferenceManager
					.getDefaultSharedPreferences(context).getString(buddyId, "");
			ht.put(buddyId, nick);
			return nick;
		}
	}

	/**
	 * Prefers a non-empty alias. Otherwise, or if the alias lookup throws, it falls back to
	 * resolveName.
	 */
	public String getBestName(Context context) {
		try {
			String name = getAliasName(context);
			if (name != null && name.length() > 0) {
				return name;
			}
			return resolveName(context);
		} catch (Exception ex) {
			return resolveName(context);
		}
	}

	public String getExtraInfo() {

		return this.extraInfo;
	}

	/**
	 * Preset and system ids always show their name. Other ids show it only while lastSeen is
	 * positive.
	 */
	public String getDisplayName() {
		if (Util.isPresetUserId(buddyId) || isSystem() ) {
			return this.name;
		} else {
			if (this.lastSeen > 0) {
				return this.name;
			} else {
				return "ACCOUNT REMOVED";
			}
		}
	}

	/**
	 * Checks run in this order: the system id gets the message-center string, then bit 4 of
	 * updateTime gets the banned string. Otherwise the have-me list is loaded when ServerStub is
	 * disconnected, and getDisplayName is returned in both cases. For example, an updateTime of 12
	 * (binary 1100) reports banned.
	 */
	public String resolveName(Context context) {
		if (this.isSystem()) {
			return context.getString(R.string.message_center);
		}
		if (((int) updateTime & 4) != 0) {
			return context.getString(R.string.account_banned);
		}
		if (!ServerStub.isConnected()) {
			ServerStub.loadHaveMeList(context);
		}
		return getDisplayName();

	}

	public int getGender() {
		return gender;
	}

	public String getHobby() {
		return this.hobby;
	}

	public String getImageName() {
		return this.imageName;
	}

	public String getKey() {
		return this.getBuddyId();
	}

	public long getLastSeen() {
		return this.lastSeen;
	}

	public String getName() {
		return this.name;
	}

	public long getUpdateTime() {
		return this.updateTime;
	}

	public boolean isNeverSeen() {
		return this.lastSeen == 0;
	}

	public boolean isBanned() {
		// Casting to int keeps the low bits, so this matches masking the long directly.
		return ((int) updateTime & 4) != 0;
	}

	public boolean isSystem() {
		// The system account is one fixed id.
		return this.getBuddyId().equals("10003");
	}

	public boolean isValidId() {

		return Util.isPresetUserId(getBuddyId());
	}

}
