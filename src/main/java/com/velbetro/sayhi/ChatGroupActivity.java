/*
 * Group chat screen: a nested fragment builds the message list, input box and buttons from
 * createChatView, and the activity sends text, picks media and loads messages through the
 * IMWrapper singleton. onCreate resolves the group from a JSON or parcelable extra, swaps in
 * IMWrapper's stored copy and adds the fragment. onStart registers the broadcast receiver and
 * calls sendMessage with listCallback, whose lists are added to the GroupMessageAdapter; text,
 * picked items and uploads report back through updateCallback. Both callbacks switch to the UI
 * thread before touching the adapter, and broadcasts and activity results can reload messages,
 * replace the group, add smileys or close the screen.
 */
package com.velbetro.sayhi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import chat.ChatCursorAdapter;
import chat.GroupMessageAdapter;

import callback.AdapterProvider;
import callback.InputHost;
import callback.ListCallback;
import listener.SendCallback;

import app.chat.MessageParser;
import app.chat.NotificationHelper;
import app.chat.OptionStore;

import chatui.ChatActions;
import chatui.ChatMenuHelper;
import app.chat.ui.GroupMenuHelper;
import app.chat.ui.SmileyHelper;

import com.melrabex.chatroulette.structs.Group;
import com.melrabex.chatroulette.structs.GroupMsg;

import common.customview.RevealColorView;

import java.util.List;

import live.hala.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.theme.ThemeHelper;

import app.util.LogUtil;
import app.util.NavTransitions;
import app.util.PermissionHelper;
import app.util.PhotoCapture;
import app.util.Util;

public class ChatGroupActivity extends SwipeActionBarActivity implements
		SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
		SensorEventListener, AdapterProvider, InputHost {

	/**
	 * Fragment placed in android.R.id.content by onCreate; its view comes from the activity's
	 * createChatView, and once the activity exists it creates the GroupMessageAdapter, stores it
	 * in activity.adapter and titles the action bar with the group name.
	 */
	public static class ChatListFragment extends Fragment implements
			android.view.View.OnClickListener {
		private ChatGroupActivity activity;
		private RevealColorView revealView;

		@Override
		public void onActivityCreated(final Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// The adapter is assigned only here, so activity.adapter stays null until this runs;
			// onDestroy checks for that.
			activity = (ChatGroupActivity) getActivity();
			final RecyclerView rv = (RecyclerView) activity.findViewById(android.R.id.list);
			rv.setAdapter(activity.adapter = new GroupMessageAdapter(activity,
					activity.group,rv));
			activity.getSupportActionBar().setTitle(activity.group.getName());
		}

		@Override
		public View onCreateView(final LayoutInflater inflater,
				final ViewGroup container, final Bundle savedInstanceState) {
			final View v = createViewFor((ChatGroupActivity) getActivity());
			// The picture button, which onClick knows by its id 19341, and the reveal it plays.
			final View media = v.findViewById(R.id.bt_media);
			media.setId(19341);
			media.setOnClickListener(this);
			revealView = v.findViewById(R.id.reveal_view);
			return v;
		}

		@Override
		public void onClick(View v) {
			final Activity parentActivity = getActivity();
			final int[] location = new int[2];
			v.getLocationOnScreen(location);
			// Centre of the clicked view in screen coordinates, where the reveal starts; for
			// example a 100-pixel-wide button at screen x 40 gives x 90.
			final int x = location[0] + v.getWidth() / 2;
			final int y = location[1] + v.getHeight() / 2;
			revealView.startReveal(x, y);
			// Dialog 1193 is built by onCreateDialog and offers a photo or the gallery.
			if (v.getId() == 19341)
				parentActivity.showDialog(1193);
		}
	}

	/**
	 * Static package-level accessors let other classes here, such as MediaUploadTask and the
	 * nested fragment, reach private fields and methods of a given activity.
	 */
	static boolean isPullPending(ChatGroupActivity activity) {
		return activity.pullPending;
	}

	static SendCallback getUpdateCallback(ChatGroupActivity activity) {
		return activity.updateCallback;
	}

	static ListCallback getListCallback(ChatGroupActivity activity) {
		return activity.listCallback;
	}

	static EditText getInputText(ChatGroupActivity activity) {
		return activity.inputText;
	}

	static View getHistoryButton(ChatGroupActivity activity) {
		return activity.historyButton;
	}

	static PhotoCapture getMediaPicker(ChatGroupActivity activity) {
		return activity.mediaPicker;
	}

	static ChatMenuHelper getChatMenu(ChatGroupActivity activity) {
		return activity.menuHelper;
	}

	static IMWrapper getGroupManager(ChatGroupActivity activity) {
		return activity.groupManager;
	}

	static void setPullPending(ChatGroupActivity activity, boolean pull) {
		activity.pullPending = pull;
	}

	static View createViewFor(ChatGroupActivity activity) {
		return activity.createChatView();
	}

	static void sendTextFromInput(ChatGroupActivity activity, String text) {
		activity.sendText(text);
	}

	private ChatMenuHelper menuHelper;
	/**
	 * The fragment sets adapter, while group is replaced by onCreate, onActivityResult and the
	 * receiver; MediaUploadTask reads group directly.
	 */
	public GroupMessageAdapter adapter;
	public Group group;

	private PhotoCapture mediaPicker;
	private RecyclerView recyclerView;
	private SwipeRefreshLayout swipeRefresh;
	private SensorManager sensorManager;
	/**
	 * Static, so the 900 ms send throttle in sendTextMessage spans every instance of this
	 * activity, not just the current screen.
	 */
	private static long lastSendTime = 0l;
	/**
	 * Last trimmed text sent; an identical next text is refused, and onImagePicked resets it to
	 * empty.
	 */
	private String lastMessage = "";
	private String lastSentText = "";
	private Menu optionsMenu;

	private View historyButton;
	private boolean started = false;
	private boolean pullPending = false;
	private EditText inputText;
	/**
	 * Set by onResume and cleared by onPause; onKeyDown ignores all keys while it is false.
	 */
	boolean resumed = true;
	private PermissionHelper permissionHelper = null;

	/**
	 * Also creates menuHelper and sets historyButton, inputText, swipeRefresh and recyclerView,
	 * which the click, send, refresh and lifecycle methods use, so these stay null until the
	 * fragment's onCreateView calls this.
	 */
	private View createChatView() {
		View v = ThemeHelper.inflateThemedView(this, R.layout.chat_group, false);

		getSupportActionBar().setElevation(Util.dpToPx(this, 8));

		menuHelper = new ChatMenuHelper(this, v);

		historyButton = v.findViewById(R.id.bt_view_history);
		historyButton.setOnClickListener(this);

		final RecyclerView lv = v.findViewById(android.R.id.list);
		ThemeHelper.applyChatBackground(this, v, lv, null);

		final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		// Stacking from the end keeps the newest messages at the bottom when the list is shorter
		// than the screen.
		layoutManager.setStackFromEnd(true);

		lv.setLayoutManager(layoutManager);
		swipeRefresh = (SwipeRefreshLayout) v
				.findViewById(R.id.progressbar);
		// Sets the refresh listener
		swipeRefresh.setOnRefreshListener(this);
		ThemeHelper.applySwipeRefreshTint(swipeRefresh);

		lv.setOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView,
					int newState) {
				// Once the first fully visible item is past position 0 the user has scrolled away
				// from the top, so the history button shown by onRefresh fades out.
				if (layoutManager.findFirstCompletelyVisibleItemPosition() > 0
						&& historyButton.getVisibility() == View.VISIBLE) {
					historyButton.setVisibility(View.GONE);
					historyButton.startAnimation(AnimationUtils.loadAnimation(
							ChatGroupActivity.this, android.R.anim.fade_out));
				}
				// Starting a drag closes the smiley panel if it is open, otherwise the keyboard.
				if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
					if (menuHelper.smileyHelper.isShowing()) {
						menuHelper.smileyHelper.hide();
					} else {
						Util.hideKeyboard(ChatGroupActivity.this, inputText);
					}
				}
			}
		});
		recyclerView = lv;

		inputText = (EditText) v.findViewById(R.id.et);
		inputText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter or D-pad centre sends non-empty text and consumes the key; with an empty
				// field the key passes through.
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
						|| keyCode == KeyEvent.KEYCODE_ENTER) {
					if (inputText.getText().length() > 0) {
						sendText(inputText.getText().toString());
						return true;
					}
				}
				return false;
			}
		});
		ImageView smileyButton = (ImageView) v.findViewById(android.R.id.custom);
		smileyButton.setOnClickListener(this);

		ImageView voiceOrSendButton = (ImageView) v.findViewById(R.id.bt_voice_or_send);
		voiceOrSendButton.setOnClickListener(this);
		ThemeHelper.applyImageTint(smileyButton, voiceOrSendButton, inputText);
		return v;
	}

	/**
	 * Given to PhotoCapture in onCreate; MediaUploadTask saves the picture and passes it on, on a
	 * new thread.
	 */
	private void uploadMedia(final Uri uri, final boolean capture) {
		(new Thread(new MediaUploadTask(this, uri))).start();
	}

	/**
	 * Registered with NavTransitions.handleBackPress in onCreate; returns true only when it closed
	 * the smiley panel.
	 */
	private boolean hidePopupIfShown() {
		if (menuHelper.smileyHelper.isShowing()) {
			menuHelper.smileyHelper.toggle();
			return true;
		}
		return false;
	}

	private void sendText(String text) {
		sendTextMessage(text, true);
	}

	private void sendTextMessage(String text, boolean content) {
		final String trimmed = text.trim();
		if (trimmed.length() > 0) {
			if (content) {
				if (trimmed.startsWith("W://") || trimmed.startsWith("o://")) {
					Util.showLongToast(this, "Invalid Character");
					inputText.setText("");
					return;
				}
			}
			long now = System.currentTimeMillis();
			long delta = now - lastSendTime;
			if (delta < 900) {
				Util.showLongToastRes(this, R.string.error_action_too_fast);
			} else {
				// lastSendTime moves before the duplicate check, so a refused duplicate still
				// restarts the 900 ms window.
				lastSendTime = now;
				if (trimmed.equals(lastMessage)) {
					Util.showLongToastRes(this,
							R.string.warning_no_duplicate_words);
				} else {
					lastMessage = trimmed;
					// The trimmed text goes to sendImage with updateCallback, which adds the
					// returned message to the adapter.
					groupManager.sendImage(this, group.getGroupId(), trimmed,
							updateCallback);
					inputText.setText("");
					// Hide smiley
					if (OptionStore.isActive()) {
						if (menuHelper.smileyHelper.isShowing()) {
							menuHelper.smileyHelper.hide();
						} else {
							Util.hideKeyboard(this, inputText);
						}
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart and unregistered in onStop, so broadcasts are handled only while the
	 * screen is started; any exception, such as one from a missing extra, is logged and swallowed.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			try {
				final String action = intent.getAction();
				LogUtil.logInfo("ChatGrpAct", "recvIt action:" + action);
				// For the current group only, clears its notification and calls sendMessage again
				// with the adapter's count, its first and last message ids and pullPending, with
				// results going to listCallback.
				if (action.equals("agpse")) {
					String groupID = intent.getStringExtra("live.aha.dt2");
					if (groupID.equals(group.getGroupId())) {
						getGroupManager(ChatGroupActivity.this)
								.removeNotification(true);
						getGroupManager(ChatGroupActivity.this).sendMessage(
								context, group.getGroupId(),
								adapter.getItemCount(), listCallback, false,
								adapter.getFirstMessageId(),
								adapter.getLastMessageId(), pullPending);
					}
				} else if (action.equals("agud")) {
					// Both branches compare the id in live.aha.dt: with live.aha.dt2 present a
					// match closes the screen, otherwise a match reloads the group from IMWrapper
					// and keeps it only if found.
					if (intent.hasExtra("live.aha.dt2")) {
						final String groupId = intent
								.getStringExtra("live.aha.dt");
						if (groupId.equals(group.getGroupId())) {
							finish();
						}
					} else {
						final String groupId = intent
								.getStringExtra("live.aha.dt");
						if (groupId.equals(group.getGroupId())) {
							Group g = IMWrapper.getInstance().findGroup(
									ChatGroupActivity.this, groupId);
							if (g != null) {
								group = g;
							}
						}
					}
				} else if (action.equals("aha.avtard")) {
				} else if (action.equals("aha.animadded")) {
					final String m = intent.getStringExtra("live.aha.dt");
					menuHelper.smileyHelper.addCustomSmiley(m);
				}
			} catch (final Exception e) {
				LogUtil.logError("ChatGrpAct", "ERROR in onReceive");
				e.printStackTrace();
			}
		}
	};
	/**
	 * Built in the constructor with the four actions the receiver handles.
	 */
	private final IntentFilter filter;

	public ChatGroupActivity() {
		super();
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("agpse");
		intentFilter.addAction("agud");
		intentFilter.addAction("aha.avtard");
		intentFilter.addAction("aha.animadded");
		filter = intentFilter;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Clearing lastMessage means the next non-blank text can never match it, so it is not refused
	 * as a duplicate.
	 */
	@Override
	public void onImagePicked(final String message) {
		lastSentText = message;
		getGroupManager(this).uploadAvatar(this, group.getGroupId(), message,
				updateCallback);
		lastMessage = "";
		SmileyHelper.addRecent(this, message);
	}

	/**
	 * Pulling to refresh loads nothing here: it only reveals the history button with a fade-in and
	 * stops the spinner at once.
	 */
	@Override
	public void onRefresh() {
		if (historyButton.getVisibility() != View.VISIBLE) {
			historyButton.setVisibility(View.VISIBLE);
			historyButton.startAnimation(AnimationUtils.loadAnimation(this,
					android.R.anim.fade_in));
		}
		swipeRefresh.setRefreshing(false);
	}

	/**
	 * Receives lists from sendMessage and redoes the work on the UI thread. NOMOREPULL adds any
	 * list as older messages and stops. Otherwise code 0 may open the animation screen for message
	 * type 12, adds the list, and for a non-pull result updates pullPending and clears the
	 * notification; any other code shows send_failed.
	 */
	private final ListCallback listCallback = new ListCallback() {

		@Override
		public void onResult(final int dataIntRet, final String dataStrRet,
				final List dataObjRet) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (dataStrRet != null) {
							if (dataStrRet.equals("NOMOREPULL")) {
								if (dataObjRet != null) {
									adapter.addMessages(dataObjRet, true);
								}
								return;
							}
						}
						// Null text counts as not a pull; text beginning with PULL marks the list
						// as older messages for the adapter.
						final boolean isPullUp = dataStrRet == null ? false
								: dataStrRet.startsWith("PULL");

						final ChatGroupActivity activity = ChatGroupActivity.this;
						if (dataIntRet == 0) {
							if (dataStrRet != null) {
								final int msgType = MessageParser
										.getMessageType(dataStrRet);
								switch (msgType) {
								case 12:
									ChatDataHelper.openAnimShow(activity,
											dataStrRet);
									break;
								}
							}
							if (dataObjRet != null) {
								adapter.addMessages(dataObjRet, isPullUp);
							}
							if (!isPullUp) {
								if (dataStrRet != null)
									setPullPending(activity, Boolean.valueOf(dataStrRet));
								getGroupManager(activity).removeNotification(
										true);
							}
						} else {
							Util.showShortToastRes(activity,
									R.string.send_failed);
						}
					} catch (final Exception e) {
						LogUtil.logErrorWithException("ChatGrpAct",
								"ERROR in notifyDatasetchanged", e);
					}
				}
			});
		}
	};

	/**
	 * Passed to sendImage, uploadAvatar and handleAck. On the UI thread it first adds the returned
	 * message to the adapter, then for code 0 may open the animation screen when senderName parses
	 * as type 12, shows the not-member message for 1407 and send_failed for any other code.
	 */
	private final SendCallback updateCallback = new SendCallback() {
		@Override
		public void onResult(final int dataIntRet,
				final String dataStrRet, final GroupMsg dataObjRet) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LogUtil.logInfo("ChatGrpAct",
							"got update callback! dataIntRet:" + dataIntRet);
					try {
						// The message is added before the code is checked, so it reaches the
						// adapter even when the result is a failure.
						adapter.addMessage(dataObjRet);

						final ChatGroupActivity activity = ChatGroupActivity.this;
						if (dataIntRet == 0) {
							if (dataObjRet.senderName != null) {
								int msgType = MessageParser
										.getMessageType(dataObjRet.senderName);
								switch (msgType) {
								case 12:
									ChatDataHelper.openAnimShow(activity,
											dataObjRet.senderName);
									break;
								}
							}
						} else if (dataIntRet == 1407) {
							Util.showLongToastRes(activity,
									R.string.error_you_are_not_group_member);
						} else {
							Util.showShortToastRes(activity,
									R.string.send_failed);
						}
					} catch (Exception e) {
						LogUtil.logErrorWithException("ChatGrpAct",
								"ERROR in notifyDatasetchanged", e);
					}
				}
			});

		}

	};
	/**
	 * The same singleton the other methods reach through IMWrapper.getInstance(); MediaUploadTask
	 * gets it via getGroupManager.
	 */
	private final IMWrapper groupManager = IMWrapper.getInstance();

	@Override
	public void onClick(final View view) {

		switch (view.getId()) {
		case R.id.bt_view_history:
			Intent intent = new Intent(this, HistoryGroupActivity.class);
			intent.putExtra("live.aha.dt", (Parcelable) group);
			this.startActivity(intent);
			break;
		case android.R.id.tabcontent:
			ChatActions.onGroupAction(this, view, group, true);
			break;
		case android.R.id.title:
			NavTransitions.openGroupProfile(this, group, 15, null, 0);
			break;
		case android.R.id.custom:
			menuHelper.smileyHelper.toggle();
			break;
		case R.id.bt_voice_or_send:
			final String text = inputText.getText().toString();
			// Like the Enter key, the send button skips only a truly empty field; text of spaces
			// alone is passed on and dropped by sendTextMessage after trimming.
			if (text.length() > 0)
				sendText(text);
			break;
		}

	}

	/**
	 * Codes 1514 and 994 feed the smiley helper, 1236 reloads the group, 1243 may close the
	 * screen, 155 only logs and 1232 deletes a stored message; other codes go to the superclass,
	 * and any exception is logged rather than thrown.
	 */
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent intent) {
		LogUtil.logInfo("ChatGrpAct", "onActivityResult!!!");

		try {
			if (requestCode == 1514) {
				if (resultCode == Activity.RESULT_OK) {
					final String m = intent.getStringExtra("live.aha.dt");
					menuHelper.smileyHelper.addCustomSmiley(m);
				}
			} else if (requestCode == 1236
					&& resultCode == Activity.RESULT_OK) {
				final Group g = IMWrapper.getInstance().findGroup(this,
						this.group.getGroupId());
				if (g != null) {
					this.group = g;
				}
			} else if (requestCode == 1243) {
				// Here the result code 1, not RESULT_OK, closes the screen.
				if (resultCode == 1) {
					finish();
				}
			} else if (requestCode == 994) {
				if (resultCode == Activity.RESULT_OK) {
					menuHelper.smileyHelper.updateFromIntent(intent);
				}
			} else if (requestCode == 155) {
				if (resultCode == Activity.RESULT_OK) {
					LogUtil.logInfo("ChatGrpAct", "Result OK");
				}
			} else if (requestCode == 1232) {
				if (resultCode == Activity.RESULT_OK) {
					final Bundle b = intent.getExtras();
					// When no time was stored, -1 is read and still passed to the delete.
					final long when = b.getLong("live.aha.dt", -1);
					ChatDataHelper.deleteMessageByTitleAndTime(
							getContentResolver(), group.getGroupId(), when);
					LogUtil.logInfo("ChatGrpAct", "pic msg deleted");
				}
			} else {
				super.onActivityResult(requestCode, resultCode, intent);
			}
		} catch (final Exception e) {
			LogUtil.logErrorWithException("ChatGrpAct",
					"ERROR in activityResult", e);
		}
	}

	/**
	 * The group comes from a JSON string in live.aha.dt6 or from a parcelable in live.aha.dt; with
	 * the JSON extra on first launch the screen returns to main and setup stops. The fragment is
	 * added only when none is already in android.R.id.content, so a recreated activity keeps its
	 * restored fragment.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		if (intent.hasExtra("live.aha.dt6")) {
			try {
				if (OptionStore.isFirstLaunch(this)) {
					ChatDataHelper.returnToMain(this);
					return;
				}
				final String json = intent.getStringExtra("live.aha.dt6");
				JSONObject obj = new JSONObject(json);
				group=Group.fromJson(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			group = intent.getParcelableExtra("live.aha.dt");
		}
		// ServerStub.currentGroup gets the group from the intent before the refresh below, and
		// that refresh replaces only this.group, so the two can differ.
		ServerStub.currentGroup=group;
		final Group g = IMWrapper.getInstance().findGroup(this,
				group.getGroupId());
		if (g != null) {
			group = g;
		}
		FragmentManager fm = getSupportFragmentManager();
		if (fm.findFragmentById(android.R.id.content) == null) {
			final ChatListFragment f = new ChatListFragment();
			fm.beginTransaction().add(android.R.id.content, f).commit();
		}
		NotificationHelper.dismissNotification(this, group.getGroupId());
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		permissionHelper = new PermissionHelper(this);

		// PhotoCapture reports picked media through uploadMedia; permissionHelper, made just
		// above, handles results in onRequestPermissionsResult.
		mediaPicker = new PhotoCapture(this, this::uploadMedia);

		NavTransitions.handleBackPress(this, this::hidePopupIfShown, 1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		return onCreateDialog(id, null);
	}

	/**
	 * Only id 1193 builds a dialog: item 0 calls takePhoto(false), any other item calls
	 * pickFromGallery, and every other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id, android.os.Bundle args) {
		switch (id) {
		case 1193:
			return new AlertDialog.Builder(this)
					.setTitle(R.string.select_media)
					.setItems(R.array.select_media,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (which == 0)// photo
									{
										getMediaPicker(ChatGroupActivity.this)
												.takePhoto(false);
									} else// gallery
									{
										getMediaPicker(ChatGroupActivity.this)
												.pickFromGallery();
									}

								}
							}).create();
		}
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.profile_group, menu);
		optionsMenu = menu;
		GroupMenuHelper.applyMenu(this, menu, group, true);
		return true;
	}

	/**
	 * adapter is null if the fragment never reached onActivityCreated, so the emoji cache is
	 * cleared only when it exists.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adapter != null) {
			adapter.clearEmojiCache();
		}
	}

	/**
	 * While resumed, the volume keys adjust the music stream with the system volume UI and are
	 * consumed; while not resumed, every key returns false without reaching the superclass.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (!resumed)
			return false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP: {
			final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE,
					AudioManager.FLAG_SHOW_UI);
			return true;
		}
		case KeyEvent.KEYCODE_VOLUME_DOWN: {
			final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER,
					AudioManager.FLAG_SHOW_UI);
			return true;
		}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (GroupMenuHelper.handleMenuItem(this, item, group, true)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Pairs with onResume: the proximity listener is removed here, and any exception from the call
	 * is ignored.
	 */
	@Override
	protected void onPause() {
		resumed = false;
		super.onPause();

		try {
			sensorManager.unregisterListener(this);
		} catch (final Exception ignored) {

		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		if (permissionHelper != null
				&& permissionHelper.onRequestPermissionsResult(requestCode,
						permissions, grantResults)) {
			return;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onResume() {
		resumed = true;
		super.onResume();

		try {
			final Sensor s = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			sensorManager.registerListener(this, s, 3);
		} catch (final Exception ignored) {

		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
	}

	/**
	 * Registers the receiver as not exported, sets the group's unread count to 0 and shows the
	 * list. The first start always calls sendMessage with offset 0; later starts return early when
	 * countUnread reports 0, after the receiver is already registered.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		ContextCompat.registerReceiver(this, receiver, filter,
				ContextCompat.RECEIVER_NOT_EXPORTED);
		if (group != null) {
			IMWrapper.getInstance().setGroupUnread(this, group.getGroupId(), 0);
			recyclerView.setVisibility(View.VISIBLE);
			if (started
					&& IMWrapper.getInstance().countUnread(this,
							group.getGroupId()) == 0)
				return;
			started = true;
			// Reads the adapter's first and last message ids, so adapter must already be set when
			// this runs.
			IMWrapper.getInstance().sendMessage(this, group.getGroupId(), 0,
					listCallback, false, adapter.getFirstMessageId(),
					adapter.getLastMessageId(), pullPending);
		}
	}

	/**
	 * Undoes onStart: unregisters the receiver and hides the list.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(receiver);
		recyclerView.setVisibility(View.GONE);

	}

	/**
	 * Returns adapter as a ChatCursorAdapter for AdapterProvider; it is null until the fragment
	 * sets it.
	 */
	@Override
	public ChatCursorAdapter getAdapter() {
		return adapter;
	}

}
