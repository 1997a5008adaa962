/*
 * Posts the app's status-bar notifications for chats, group messages, buddy messages and plain
 * text, and all of them use the "hala_notif" channel, which every show method registers again on
 * Android 8 and later before it builds. Sound and vibration preferences live in static fields that
 * initSettings loads from the default preferences; until then the show methods post without sound
 * or vibration. A "GCM" preference file holds per-group counters that showGroupNotification
 * updates and the two keyed cancel methods clear. Buddy notifications are posted under the hash of
 * the buddy id, so a newer one for the same buddy replaces the older. When no avatar is cached,
 * posting can move into an icon-fetch callback.
 */
package app.chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.melrabex.chatroulette.structs.Group;
import com.velbetro.sayhi.IMWrapper;
import com.velbetro.sayhi.ServerStub;
import com.velbetro.sayhi.receiver.BootReceiver;

import app.util.LogUtil;
import app.util.Util;

import chat.model.Buddy;

import live.hala.HalaActivity;
import live.hala.R;
import live.hala.Tracking;

import compat.NotificationChannels;

import callback.UpdateListener;

import ui.SmileyManager;

public abstract class NotificationHelper {


	/**
	 * Removes every notification this app has posted, but unlike the keyed cancel methods below it
	 * leaves the "GCM" counters in place.
	 */
	public static void cancelAllNotifications(Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		nm.cancelAll();
	}
	/**
	 * The id key.hashCode() matches the ids the show methods post under, which is a buddy id or a
	 * group id. Removing the key from "GCM" clears that group's counter, so showGroupNotification
	 * starts fresh for it.
	 */
	public static void cancelNotificationByKey(Context context, String key) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(key.hashCode());
		context.getApplicationContext().getSharedPreferences("GCM", Context.MODE_PRIVATE).edit().remove(key).apply();
	}

	/**
	 * Same steps as cancelNotificationByKey, for a sender's buddy or group id; a null sender
	 * throws at hashCode.
	 */
	public static void dismissNotification(Context context, String sender) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(sender.hashCode());
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("GCM", Context.MODE_PRIVATE);
		prefs.edit().remove(sender).apply();
	}

	/**
	 * "pre_vibrate" defaults to true. A missing "pre_sound" reads as the placeholder "unknown" and
	 * maps to the system default notification sound, while any stored string is parsed unchecked.
	 */
	public static void initSettings(Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		setVibrate(prefs.getBoolean("pre_vibrate", true));
		String soundUri = prefs.getString("pre_sound", "unknown");
		if (soundUri.equals("unknown")) {
			setSoundUri(Settings.System.DEFAULT_NOTIFICATION_URI);
		} else {
			setSoundUriFromString(soundUri);
		}
		initialized = true;
	}

	/**
	 * True only after initSettings has run; the setters alone do not set it.
	 */
	public static boolean isInitialized() {
		return initialized;
	}


	public static void setVibrate(boolean set) {
		vibrateEnabled = set;
	}


	public static void setSoundUri(Uri set) {
		soundUri = set;
	}

	static Uri getSoundUri() {
		return soundUri;
	}

	public static void setSoundUriFromString(String set) {
		soundUri = Uri.parse(set);
	}



	/**
	 * 展示 chat notification.
	 *
	 * @param context  the context
	 * @param noti     要显示的通知类型
	 */
	public static void showChatNotification(final Context context, final Buddy buddy, final int noti, final boolean silently) {
		final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


		final String buddyName = buddy.getBestName(context);
		int icon;
		String typeName;
		// Only type 6 gets the missed-call label and icon, and every other type leaves the text
		// empty and the small icon 0.
		if (noti != 6) {
			typeName = "";
			icon = 0;
		} else {
			typeName = context.getString(R.string.call_missed);
			icon = R.drawable.type_receive_missed;
		}

		// The application object must be a Tracking or this cast throws; it supplies the activity
		// that opens on tap.
		final Intent intent = new Intent(context, ((Tracking) context.getApplicationContext()).getMainActivityClass());
		intent.setAction("aha.aim");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The category joins buddy id, name, gender and the current time with "_%_". The timestamp
		// makes each intent differ under Intent.filterEquals, so getActivity creates a new
		// PendingIntent instead of returning an earlier one for request code 0.
		intent.addCategory(
				new StringBuilder(buddy.getBuddyId()).append("_%_").append(buddyName).append("_%_").append(buddy.getGender())
						.append("_%_").append(System.currentTimeMillis()).toString()
		);
		PendingIntent pendingintent;

		pendingintent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

		// Registering the channel on every call does no harm, because once it exists the system
		// keeps its importance, lights and vibration and updates only its name and description.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotifyCompat.ensureChannelSupport();
			NotificationChannel nc = NotificationChannels.create("hala_notif", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
			nc.setDescription(context.getString(R.string.notif_new_msg));
			nc.enableLights(true);
			nc.setLightColor(lightColor);
			nc.enableVibration(true);
			nm.createNotificationChannel(nc);
		}


		final NotificationCompat.Builder eb = new NotificationCompat.Builder(context, "hala_notif")
				.setContentTitle(buddyName)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(typeName))
				.setContentText(typeName)
				.setSmallIcon(icon)
				.setContentIntent(pendingintent)
				.setAutoCancel(true)
				.setTicker(buddyName + ":" + typeName)
				.setLights(lightColor, 200, 2000);
		// With no cached avatar, a true return from fetchUserIcon hands posting to the callback.
		// The callback posts whatever the status, and it adds the avatar only when the status is 0
		// and the bitmap then loads. A false return falls through and posts at once without an
		// avatar.
		final Bitmap ico = buddy.loadBitmap();
		if (ico != null) {
			eb.setLargeIcon(ico);
		} else {
			final String img = buddy.getImageName();
			if (img != null && img.length() > 0 && IMWrapper.getInstance().fetchUserIcon(context, img, new UpdateListener() {
				@Override
				public void onUpdate(final int status, final Object cookie) {
					if (status == 0) {
						final Bitmap face = buddy.loadBitmap();
						if(face!=null) {
							ServerStub.cacheBitmap(img, face);
							eb.setLargeIcon(face);
						}
					}
					try {
						eb.setSound(null);
					} catch (Exception ignore) {
					}
					final Notification n = eb.build();

					// Same id as showMessageNotification, so chat and message notifications for
					// one buddy replace each other.
					nm.notify(buddy.getBuddyId().hashCode(), n);
				}
			})) { //get new icon
				return;
			}
		}
		try {
			eb.setSound(null);
		} catch (Exception ignore) {
		}
		final Notification n = eb.build();

		nm.notify(buddy.getBuddyId().hashCode(), n);
	}


	/**
	 * Show group notification.
	 */
	public static void showGroupNotification(final Context context, final Group group, String message, final boolean increase) {
		final SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("GCM", Context.MODE_PRIVATE);
		final String gidStr = group.getGroupId();
		// Two calls with increase true leave the count at 2 and post twice. A call with false then
		// lowers it to 1 and returns without posting, the next lowers it to 0, and the next finds
		// 0, removes the key and posts. With no key stored, a false call posts straight away.
		if (increase) {
			int i = prefs.getInt(gidStr, 0);
			prefs.edit().putInt(gidStr, i + 1).apply();
		} else {
			if (prefs.contains(gidStr)) {
				int i = prefs.getInt(gidStr, 0);
				if (i > 0) {
					prefs.edit().putInt(gidStr, i - 1).apply();
					return;
				} else {
					prefs.edit().remove(gidStr).apply();
				}
			}
		}


		final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The group id serves as the intent category prefix and, hashed, as the notification id;
		// the visible title is group.getName().
		final String buddyName = group.getGroupId();

		if (message == null || message.length() == 0) {
			message = context.getString(R.string.notif_new_msg);
		} else if (message.length() > 5 && message.charAt(1) == ':' && message.charAt(2) == '/' && message.charAt(3) == '/') {
			switch (message.charAt(0)) {
				case 'W':
					message = message.startsWith("W://STAMP_")
							? context.getString(R.string.winks_receive)
							: context.getString(R.string.please_update_to_see);
					break;
				default:
					message = context.getString(R.string.please_update_to_see);
					break;
			}
		} else {
			message = SmileyManager.replaceWithEmoji(context, message);
		}

		final Intent intent = new Intent(context, HalaActivity.class);
		intent.setAction("live.aha.sig");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addCategory(new StringBuilder(buddyName).append("_%_").append(System.currentTimeMillis()).toString());
		final long[] vpt;
		// The pattern alternates wait and buzz in milliseconds: wait 100, buzz 250, pause 100,
		// buzz 500. {0, 0} never buzzes. On Android 8 and later the channel's vibration setting
		// applies instead.
		if (vibrateEnabled) {
			vpt = new long[]{100, 250, 100, 500};
		} else {
			vpt = new long[]{0, 0};
		}
		PendingIntent appIntent;

		appIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotifyCompat.ensureChannelSupport();
			NotificationChannel nc = NotificationChannels.create("hala_notif", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
			nc.setDescription(context.getString(R.string.notif_new_msg));
			nc.enableLights(true);
			nc.setLightColor(NotificationHelper.lightColor);
			nc.enableVibration(true);
			nm.createNotificationChannel(nc);
		}

		final NotificationCompat.Builder eb = new NotificationCompat.Builder(context, "hala_notif")
				.setContentTitle(group.getName())
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setContentText(message)
				.setSmallIcon(R.drawable.statusbar_notif_hala)
				.setContentIntent(appIntent)
				.setAutoCancel(true)
				.setTicker(message)
				.setVibrate(vpt)
				.setLights(NotificationHelper.lightColor, 200, 2000);
		try {
			// Group notifications ignore quiet hours, and sound plays whenever a non-empty sound
			// Uri is set.
			if (soundUri != null && soundUri.toString().length() > 0) {
				eb.setSound(soundUri, AudioManager.STREAM_NOTIFICATION);
			} else {
				eb.setSound(null);
			}
		} catch (Exception ignore) {
		}

		Bitmap ico = group.getBitmap();
		if (ico != null) {
			eb.setLargeIcon(ico);
		}

		final Notification n = eb.build();

		n.flags |= Notification.FLAG_SHOW_LIGHTS;
		nm.notify(buddyName.hashCode(), n);
	}

	/**
	 * A fixed id, so each simple notification replaces the previous one instead of stacking.
	 */
	private static final int SIMPLE_NOTIFICATION_ID = 79799;
	private static boolean initialized;
	/**
	 * Null until initSettings or a setter runs, and while it is null or empty the show methods
	 * post without sound.
	 */
	private static Uri soundUri;
	/**
	 * False until initSettings or setVibrate runs, which gives the {0, 0} pattern.
	 */
	private static boolean vibrateEnabled;
	/**
	 * Colours the channel light and the group notification light; the simple and message
	 * notifications pass Color.GREEN directly.
	 */
	private static int lightColor = Color.GREEN;

	/**
	 * Show simple notification.
	 *
	 * @param context the context Context to show the notification
	 * @param msg     String stores the content message
	 */
	public static void showSimpleNotification(final Context context, String msg) {
		// Quiet hours turn off vibration and sound and mark the notification silent.
		boolean bQuiet = OptionStore.isInQuietHours(context);
		final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		final Intent intent = new Intent(context, ((Tracking) context.getApplicationContext()).getMainActivityClass());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent appIntent;

		appIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

		long[] vpt;
		if (vibrateEnabled && !bQuiet) {
			vpt = new long[]{100, 250, 100, 500};
		} else {
			vpt = new long[]{0, 0};
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotifyCompat.ensureChannelSupport();
			NotificationChannel nc = NotificationChannels.create("hala_notif", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
			nc.setDescription(context.getString(R.string.notif_new_msg));
			nc.enableLights(true);
			nc.setLightColor(lightColor);
			nc.enableVibration(true);
			nm.createNotificationChannel(nc);
		}

		final NotificationCompat.Builder eb = new NotificationCompat.Builder(context, "hala_notif")
				.setContentTitle(msg)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setContentText(msg)
				.setSmallIcon(Tracking.getStatusBarIcon())
				.setContentIntent(appIntent)
				.setAutoCancel(true)
				.setTicker(msg)
				.setVibrate(vpt)
				.setLights(Color.GREEN, 200, 2000);
		// On Android 8+ the channel makes the sound and vibration; a silent notification skips them.
		eb.setSilent(bQuiet);
		try {
			if (soundUri != null && soundUri.toString().length() > 0 && !bQuiet) {
				eb.setSound(soundUri, AudioManager.STREAM_NOTIFICATION);
			} else {
				eb.setSound(null);
			}
		} catch (Exception ignore) {
		}


		final Notification n = eb.build();

		n.flags |= Notification.FLAG_SHOW_LIGHTS;
		nm.notify(SIMPLE_NOTIFICATION_ID, n);
	}

	public static void showMessageNotification(final Context context, final Buddy buddy, String msg, final long chatMsgId) {
		final boolean bQuiet = OptionStore.isInQuietHours(context);
		final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// the unconverted message decides below whether a direct reply is offered
		final String rawMsg = msg;


		if (msg == null || msg.length() == 0) {
			msg = context.getString(R.string.notif_new_msg);
		} else if (msg.length() > 3 && msg.charAt(1) == ':' && msg.charAt(2) == '/' && msg.charAt(3) == '/') {
			final char protoType = msg.charAt(0);
			switch (protoType) {
				case 'w':
					msg = context.getString(R.string.winks_receive);
					break;
				case 'Z':
					msg = context.getString(R.string.zan_got_new_likes_aha);
					break;
				case 'W':
					msg = msg.startsWith("W://STAMP_") ? context.getString(R.string.winks_receive) : context.getString(R.string.please_update_to_see);
					break;

				case 's':
					msg = MessageParser.stripProtocolPrefix(msg);
					break;

				case 'p':
					msg = context.getString(R.string.status_pic_arrived);
					break;

				case 'V':
					msg = context.getString(R.string.status_video_arrived);
					break;

				case 'n':
					msg = context.getString(R.string.new_friend_request_received);
					break;

				case 'a':
					msg = context.getString(R.string.friend_each_other);
					break;

				case 'c':
					msg = MessageParser.getCallLabel(context, msg);
					break;

				case 'm':
					msg = context.getString(R.string.new_user_in_phonebook_joined);
					break;

				case 'G':
					msg = context.getString(R.string.gif);
					break;

				default:
					msg = context.getString(R.string.please_update_to_see);
			}
		} else {
			msg = SmileyManager.replaceWithEmoji(context, msg);
		}

		final String buddyName = buddy.getBestName(context);
		final Intent intent = new Intent(context, ((Tracking) context.getApplicationContext()).getMainActivityClass());
		intent.setAction("aha.aim");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addCategory(new StringBuilder(buddy.getBuddyId())
				.append("_%_")
				.append(buddyName)
				.append("_%_")
				.append(buddy.getGender())
				.append("_%_")
				.append(System.currentTimeMillis())
				.toString()
		);

		final long[] vpt;
		if (vibrateEnabled && !bQuiet) {
			vpt = new long[]{100, 250, 100, 500};
		} else {
			vpt = new long[]{0, 0};
		}
		final boolean supportsReply;
		// No reply action for preset or system users, for a chatMsgId of 0, or when MessageParser
		// gives the unconverted text a type other than 0.
		if (Util.isPresetUserId(buddy.getBuddyId()) || buddy.isSystem() || chatMsgId == 0 || MessageParser.getMessageType(rawMsg) != 0) {
			supportsReply = false;
		} else {
			supportsReply = true;
		}

		PendingIntent appIntent;

		appIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);


		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotifyCompat.ensureChannelSupport();
			NotificationChannel nc = NotificationChannels.create("hala_notif", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
			nc.setDescription(context.getString(R.string.notif_new_msg));
			nc.enableLights(true);
			nc.setLightColor(NotificationHelper.lightColor);
			nc.enableVibration(true);
			nm.createNotificationChannel(nc);
		}

		final NotificationCompat.Builder eb = new NotificationCompat.Builder(context, "hala_notif")
				.setContentTitle(buddyName)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setContentText(msg)
				.setSmallIcon(Tracking.getStatusBarIcon())
				.setContentIntent(appIntent)
				.setAutoCancel(true)
				.setTicker(buddyName + ":" + msg)
				.setVibrate(vpt)
				.setLights(Color.GREEN, 200, 2000);
		// On Android 8+ the channel makes the sound and vibration; a silent notification skips them.
		eb.setSilent(bQuiet);

		if(supportsReply){
			String label = context.getString(R.string.show_reply_to, buddyName);

			RemoteInput ri = new RemoteInput
					.Builder(CHAT_REPLY_MSG)
					.setLabel(label)
					.build();
			PendingIntent replyPendingIntent;
			// Inline reply in the notification arrived with Android 7, so older versions get an
			// action that just opens the chat activity. From 7 on it broadcasts to BootReceiver
			// with "live.aha.dt" set to buddyId_gender_chatMsgId. FLAG_MUTABLE lets the system add
			// the typed reply, and FLAG_UPDATE_CURRENT with request code buddy.hashCode() replaces
			// the extras of a matching earlier PendingIntent.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				replyPendingIntent = PendingIntent.getActivity(context, buddy.hashCode(),
						intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
			} else {
				Intent rIntent = new Intent("live.aha.nmsg");
				rIntent.setPackage(context.getPackageName());
				rIntent.setClass(context, BootReceiver.class);
				rIntent.putExtra("live.aha.dt", buddy.getBuddyId()+"_"+buddy.getGender()+"_"+chatMsgId);

				replyPendingIntent = PendingIntent.getBroadcast(context, buddy.hashCode(), rIntent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
			}
			NotificationCompat.Action nab = new NotificationCompat.Action.Builder(R.drawable.img_send, context.getString(R.string.reply), replyPendingIntent).addRemoteInput(ri).build();
			eb.addAction(nab);
		}





		final Bitmap bf = buddy.loadBitmap();
		if (bf != null) {
			eb.setLargeIcon(bf);

		} else {
			final String img = buddy.getImageName();
			if (img != null && img.length() > 0) {
				// The deferred path repeats the immediate one below: the same sound and
				// quiet-hours rule, light flag and id, built from the shared builder once the
				// fetch reports.
				final boolean fetch = IMWrapper.getInstance().fetchUserIcon(context, img, new UpdateListener() {
					@Override
					public void onUpdate(int status, Object cookie) {
						if (status == 0) {
							final Bitmap bf = buddy.loadBitmap();
							if(bf!=null) {
								ServerStub.cacheBitmap(img, bf);
								eb.setLargeIcon(bf);
							}
						}
						try {
							if (soundUri != null && soundUri.toString().length() > 0 && !bQuiet) {
								eb.setSound(soundUri, AudioManager.STREAM_NOTIFICATION);
							} else {
								eb.setSound(null);
							}
						} catch (Exception ignore) {
						}

						final Notification n = eb.build();

						n.flags |= Notification.FLAG_SHOW_LIGHTS;
						nm.notify(buddy.getBuddyId().hashCode(), n);
					}
				});
				LogUtil.logInfo("NotifyMgr","hhzz4 fetch:"+fetch);
				if (fetch) {
					return;
				}
			}
		}


		try {
			if (soundUri != null && soundUri.toString().length() > 0 && !bQuiet) {
				eb.setSound(soundUri, AudioManager.STREAM_NOTIFICATION);
			} else {
				eb.setSound(null);
			}
		} catch (Exception ignore) {
		}

		final Notification n = eb.build();

		n.flags |= Notification.FLAG_SHOW_LIGHTS;
		nm.notify(buddy.getBuddyId().hashCode(), n);
	}

	/**
	 * The key under which the typed reply appears in the RemoteInput results.
	 */
	private static final String CHAT_REPLY_MSG = "ktReply";
}
