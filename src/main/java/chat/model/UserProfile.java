/*
 * Holds a user's profile read from a JSON object: the Buddy built from the same object, the raw
 * JSON text, and optional fields such as last seen, verification, status, hobbies, time zone and
 * premium level. fromJson also stores the Buddy in ServerStub.userCache under its buddy id, and
 * returns null if any step throws. Hobbies are indexes into a lazily built array of 57 string
 * resource ids; hobbyNames and hobbyNamesFromJson turn them into display text.
 */
package chat.model;

import android.content.Context;

import live.hala.R;

import org.json.JSONArray;
import org.json.JSONObject;

import com.velbetro.sayhi.ServerStub;

public class UserProfile{

	private final Buddy user;
	private String intro;
	private String signature;
	public String hobby;
	public long lastSeen;
	public boolean verified;
	private int status;
	public int timezone;
	private int premiumLevel;
	/**
	 * Keeps the whole input object as text, including fields this class does not read.
	 */
	public final String json;

	private UserProfile(final Buddy user, String json) {
		this.user = user;
		this.json=json;
	}

	/**
	 * Built on the first hobbyIds call; every caller then gets the same array, so writing into a
	 * returned array changes it for all later callers.
	 */
	private static int[] hobbyIdCache;
	/**
	 * Position i of the result is the text for hobbyIds()[i]; the loop runs backwards but fills
	 * every slot, so the order is unchanged.
	 */
	public static String[] hobbyNames(final Context ctx) {
		final int[] ids = hobbyIds();
		final String[] res = new String[ids.length];
		for (int i = res.length - 1; i >= 0; --i) {
			res[i] = ctx.getString(ids[i]);
		}
		return res;

	}

	public static int[] hobbyIds() {
		if (hobbyIdCache != null) return hobbyIdCache;

		// The position in this array is the hobby index stored in JSON, so hobby_001 is index 0
		// and hobby_057 is index 56.
		return hobbyIdCache = new int[] { R.string.hobby_001,
				R.string.hobby_002, R.string.hobby_003, R.string.hobby_004,
				R.string.hobby_005, R.string.hobby_006, R.string.hobby_007,
				R.string.hobby_008, R.string.hobby_009, R.string.hobby_010,
				R.string.hobby_011, R.string.hobby_012, R.string.hobby_013,
				R.string.hobby_014, R.string.hobby_015, R.string.hobby_016,
				R.string.hobby_017, R.string.hobby_018, R.string.hobby_019,
				R.string.hobby_020, R.string.hobby_021, R.string.hobby_022,
				R.string.hobby_023, R.string.hobby_024, R.string.hobby_025,
				R.string.hobby_026, R.string.hobby_027, R.string.hobby_028,
				R.string.hobby_029, R.string.hobby_030, R.string.hobby_031,
				R.string.hobby_032, R.string.hobby_033, R.string.hobby_034,
				R.string.hobby_035, R.string.hobby_036, R.string.hobby_037,
				R.string.hobby_038, R.string.hobby_039, R.string.hobby_040,
				R.string.hobby_041, R.string.hobby_042, R.string.hobby_043,
				R.string.hobby_044, R.string.hobby_045, R.string.hobby_046,
				R.string.hobby_047, R.string.hobby_048, R.string.hobby_049,
				R.string.hobby_050, R.string.hobby_051, R.string.hobby_052,
				R.string.hobby_053, R.string.hobby_054, R.string.hobby_055,
				R.string.hobby_056, R.string.hobby_057

		};

	}

	// hobbies come as a JSON object whose "d" array holds indexes into hobbyIds()
	public static String[] hobbyNamesFromJson(final Context ctx, final String hobbies) {
		// Empty text, a missing "d" or an empty array gives null. For example, {"d":[0,2]} gives
		// the texts of hobby_001 and hobby_003. A null string, bad JSON or an index outside 0 to
		// 56 throws inside the try and also gives null.
		try {
			if (hobbies.length() == 0) return null;
			final JSONObject json = new JSONObject(hobbies);
			if (!json.has("d")) return null;
			final JSONArray a = json.getJSONArray("d");
			final int len = a.length();
			if (len == 0) return null;
			int[] hobbyIds = hobbyIds();
			final String[] res = new String[len];
			for (int i = 0; i < len; ++i) {
				res[i] = ctx.getString(hobbyIds[a.getInt(i)]);
			}
			return res;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

	public String getIntro() {
		return intro;
	}

	public String getSignature() {
		return signature;
	}

	public Buddy getUser() {
		return user;
	}

	/**
	 * Only levels above 1 count as premium; setPremium writes 2 or 0 to match.
	 */
	public boolean isPremium() {
		return premiumLevel>1;
	}
	/**
	 * Status 1 or 3 counts as active; a profile without "st" keeps status 0 and is inactive.
	 */
	public boolean isActive(){
		return status==1 || status==3;
	}

	public static UserProfile fromJson(JSONObject jo) {
		try {

			// The Buddy is parsed from the same object, so a failure there makes the whole method
			// return null.
			final UserProfile p = new UserProfile(Buddy.fromJson(jo), jo.toString());
			// Each optional field keeps its default (0, false or null) when its key is absent.
			if(jo.has("zc")){
				p.lastSeen = jo.getLong("zc");
			}

			if(jo.has("z")){
				p.verified = jo.getInt("z")==1;
			}
			if(jo.has("st")){
				p.status = jo.getInt("st");
			}
			if(jo.has("hob")){
				p.hobby = jo.getString("hob");
			}
			if(jo.has("tz")){
				p.timezone = jo.getInt("tz");
			}
			if(jo.has("bst")){
				p.premiumLevel = jo.getInt("bst");
			}

			// Intro and signature default to empty strings, so their getters do not return null
			// after a successful parse.
			p.intro = jo.optString("i", "");
			p.signature = jo.optString("sm", "");
			// Every successful parse stores its Buddy in the shared user cache under the buddy id
			// before returning.
			ServerStub.userCache.put(p.user.getBuddyId(), p.user );
			return p;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Maps true to 2 and false to 0, so any earlier level, such as 1, is overwritten.
	 */
	public void setPremium(boolean premiumType) {
		if(premiumType) {
			premiumLevel = 2;
		} else {
			premiumLevel = 0;
		}
	}
}
