/*
 * Static helpers used by chat screens. They look up a country by number prefix from an asset table
 * and map mood indexes to drawable resources. They also parse status JSON into text and mood icon,
 * and provide a placeholder friend-requests buddy. The rest fetch the install referrer's
 * utm_source through a query-string parser and open an SMS chooser for an invite.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.text.TextUtils;

import callback.UpdateListener;

import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.ServerStub;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import live.hala.R;

import chat.model.Buddy;

import org.json.JSONObject;

public abstract class HalaUtils {

	static HashMap parseQuery(final String query) throws UnsupportedEncodingException {
		return decodeQueryParams(query);
	}

	public static String getCountryFromAssets(Context context, String buddyId) {
		AssetManager am;
		BufferedReader in = null;
		try {
			am = context.getAssets();
			in = new BufferedReader(new InputStreamReader(am.open("mobilecode")));
			while (true) {
				String line = in.readLine();
				if (line == null) {
					break;
				}
				String[] res = line.split(" ");

				if (buddyId.startsWith(res[1])) {
					return res[0];
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ignore) {
				}
			}
		}
		// Reached when no prefix matched or reading failed; the locale's country may be empty.
		return Locale.getDefault().getCountry();
	}

	/**
	 * @return the resource id given the mood
	 **/
	public static int getMoodResId(int mood) {
		int resId;
		final int[] ids = getMoodResIds();
		// Out-of-range moods, negative or too large, fall back to the first resource.
		if (mood >= 0 && mood < ids.length) {
			resId = ids[mood];
		} else {
			resId = ids[0];
		}
		return resId;
	}

	public static int[] getMoodResIds() {
		// Array position is the mood index used by getMoodResId and indexOfMoodRes, so reordering
		// changes the meaning of stored moods. A new array is built on each call.
		return new int[]{
				R.drawable.mood_happy,
				R.drawable.mood_excited,
				R.drawable.mood_angry,
				R.drawable.mood_crazy,
				R.drawable.mood_inadaze,
				R.drawable.mood_lonely,
				R.drawable.mood_sad,
				R.drawable.mood_laughtocry,
				R.drawable.mood_dispirited,
				R.drawable.mood_awkward,
				R.drawable.mood_rollingeyes,
				R.drawable.mood_thinking,
				R.drawable.mood_sinistersmile,
				R.drawable.mood_afraid,
				R.drawable.mood_distressed,
				R.drawable.mood_irritable,
				R.drawable.mood_despair,
				R.drawable.mood_sleepy,
				R.drawable.mood_resentment,
				R.drawable.mood_anxiety,
				R.drawable.mood_lust
		};
	}


	public static Buddy ensureFriendRequestsBuddy(final Context context) {
		// A cached buddy is only given a fresh lastSeen. A new one is built, cached and written to
		// the content store.
		Buddy buddy = ServerStub.getUserOrCached(context, "10004");
		if (buddy == null) {
			buddy = new Buddy("10004", context.getString(R.string.friend_requests), 1);
			buddy.setImageName("moca-icon_10004_1478929886131");
			ServerStub.userCache.put("10004", buddy);
			buddy.setLastSeen(System.currentTimeMillis());
			ChatDataHelper.refreshBuddy(context.getContentResolver(), buddy);
		} else {
			buddy.setLastSeen(System.currentTimeMillis());
		}
		return buddy;
	}
	public static void fetchInstallReferrer(final Context context,final UpdateListener callback){
		LogUtil.logInfo("HALAReferrer", "start get install referrer");
		final com.android.installreferrer.api.InstallReferrerClient client = com.android.installreferrer.api.InstallReferrerClient.newBuilder(context).build();
		try{
			client.startConnection(new com.android.installreferrer.api.InstallReferrerStateListener() {
				@Override
				public void onInstallReferrerSetupFinished(int status) {
					LogUtil.logInfo("HALAReferrer","on install referrer setup finished:"+status);
					// Any nonzero setup status is reported as 195 and the connection is closed.
					if(status != 0){
						try{
							callback.onUpdate(195,null);//referrer error
							client.endConnection();
						}catch (Exception e){
							e.printStackTrace();
						}
						return;
					}
					//获取referrer
					try{
						final String res = client.getInstallReferrer().getInstallReferrer();
						LogUtil.logInfo("HALAReferrer","get install referrer:"+res);
						final HashMap map = parseQuery(res);
						final String source = (String) map.get("utm_source");
						LogUtil.logInfo("HALAReferrer", "source:" + source);
						// An empty or missing utm_source gives 195. Success passes the source
						// string as payload, and a parse failure passes the exception with 159.
						if(TextUtils.isEmpty(source)){
							callback.onUpdate(195,null);
						}else{
							callback.onUpdate(0,source);//获取referrer成功
						}
					}catch (Exception e){
						e.printStackTrace();
						callback.onUpdate(159,e);
					}

					// Ended after either outcome so the referrer service connection is released.
					try{
						client.endConnection();
					}catch (Exception e){
						e.printStackTrace();
					}

				}

				@Override
				public void onInstallReferrerServiceDisconnected() {
					LogUtil.logInfo("HALAReferrer","on install referrer service disconnected");
				}
			});
		}catch (Exception e){
			// If startConnection itself throws, the listener is never called and 159 is reported
			// here.
			e.printStackTrace();
			callback.onUpdate(159,e);
		}
	}

	/**
	 * 图片对应的position值
	 */
	public static int indexOfMoodRes(final int resId) {
		final int[] ids = getMoodResIds();
		// Linear search; -1 means the resource is not a mood icon.
		for (int i = 0, I = ids.length; i < I; i++) {
			if (ids[i] == resId) return i;
		}
		return -1;
	}

	public static androidx.core.util.Pair parseStatus(final Context context, final String statusString) {
		int moodIdx = -1;
		String status = null;
		try {
			// "s" holds the text and "m" the mood index. A null or empty string yields the default
			// text with no mood.
			if (statusString != null && statusString.length() > 0) {
				final JSONObject json = new JSONObject(statusString);
				status = json.optString("s", context.getString(R.string.status_default));
				moodIdx = json.optInt("m", -1);
			} else {
				status = context.getString(R.string.status_default);
			}
			// -1 maps to resource 0, meaning no icon. For example, {"m":25} exceeds the 21 entries
			// and shows the first mood.
			int moodResId = moodIdx == -1 ? 0 : HalaUtils.getMoodResId(moodIdx);
			return new androidx.core.util.Pair(status, moodResId);
		} catch (Exception e) {
			e.printStackTrace();
			return new androidx.core.util.Pair(context.getString(R.string.status_default), 0);
		}
	}

	/**
	 * Only the first phone number is used, with "+" added where it has none, so "15551234567"
	 * and "+15551234567" both become "+15551234567". An empty list throws inside run() and is
	 * only logged.
	 */
	public static void sendSmsInvite(final Activity context, PermissionHelper permissionHelper, String msg, List<String> phoneNumbers, List<Integer> emails) {


		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					//直接利用Intent 发短信
					final String phoneNumber = phoneNumbers.get(0).startsWith("+") ? phoneNumbers.get(0) : "+" + phoneNumbers.get(0);
					String bodyText = msg;
					Intent smsSIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("smsto:" + phoneNumber));
					smsSIntent.setData(Uri.parse("smsto:" + phoneNumber));
					smsSIntent.putExtra("sms_body", bodyText);
					// If no app handles smsto, nothing is shown and no error is reported.
					if (smsSIntent.resolveActivity(context.getPackageManager()) != null) {
						context.startActivity(Intent.createChooser(smsSIntent, context.getString(R.string.add_by_sms)));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private static HashMap decodeQueryParams(final String query) throws UnsupportedEncodingException {
		final HashMap<String, String> map = new LinkedHashMap();
		// Each pair splits at its first '=' and both halves are URL-decoded, so
		// "utm_source=a%20b&x=1" gives {utm_source:"a b", x:"1"}. A pair with no '=', including an
		// empty query, throws StringIndexOutOfBoundsException. Later duplicate keys overwrite
		// earlier ones.
		final String[] pairs = query.split("&");
		for (int i = 0, I = pairs.length; i < I; i++) {
			final String pair = pairs[i];
			final int firstEqual = pair.indexOf("=");
			final String key = URLDecoder.decode(pair.substring(0, firstEqual), "UTF-8");
			final String value = URLDecoder.decode(pair.substring(firstEqual + 1), "UTF-8");
			map.put(key, value);
		}
		return map;
	}
}
