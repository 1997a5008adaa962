/*
 * Runs a one-to-one chat screen for a single Buddy. onCreate resolves that buddy from the launch
 * intent, either by id or from shortcut extras, then attaches a ChatFragment. The fragment's
 * onCreateView calls createContentView to build the views and fill the view fields, and its
 * onActivityCreated builds the ChatCursorAdapter and starts a CursorLoader over the buddy's stored
 * messages. Typed text passes through sendMessage (trim, prefix filter, 500 ms throttle) to
 * IMWrapper.sendTo, while picked pictures are saved by UriLoadTask on a background thread and
 * uploaded through sendPicture. A broadcast receiver, live from onStart to onStop, refreshes the
 * list, reports server error codes and applies buddy updates, and the resumed flag gates key
 * handling and some error toasts.
 */
package com.velbetro.sayhi;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.rastermill.FrameSequenceDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import chat.ChatCursorAdapter;
import callback.AdapterProvider;
import callback.DraftListener;
import callback.UpdateListener;
import app.chat.MessageParser;
import app.chat.NotificationHelper;
import app.chat.OptionStore;
import common.customview.ButtonAlertBuilder;
import common.customview.MyEditText;
import common.customview.RevealColorView;
import ui.MessageDetailsDialog;
import ui.MessageItemDialog;
import app.chat.ui.ChatInputBar;
import app.base.AdapterProvider2;
import app.chat.ui.SmileyHelper;
import live.hala.R;
import live.hala.Tracking;
import app.match.ContactSync;
import app.match.Navigator;
import chat.model.Buddy;
import notesdb.AimPadContract;
import app.request.AvatarLoader;
import app.theme.ThemeHelper;
import app.util.LogUtil;
import app.util.NavTransitions;
import app.util.PendingCallback;
import app.util.PermissionHelper;
import app.util.PhotoCapture;
import app.util.Util;

public class ChatActivity extends SwipeActionBarActivity implements View.OnClickListener, AdapterProvider, AdapterProvider2, DraftListener, SwipeRefreshLayout.OnRefreshListener, SensorEventListener {

    /**
     * Hosts the chat content. Its view is the activity's own content view, and it owns the message
     * loader whose results feed the activity's adapter.
     */
    public static class ChatFragment extends Fragment implements LoaderManager.LoaderCallbacks, View.OnClickListener {

        protected ChatActivity chatActivity;
        protected RevealColorView revealView;

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            ChatActivity chatActivity = (ChatActivity) getActivity();
            this.chatActivity = chatActivity;

            // The adapter must exist before the loader starts, because onCursorLoaded swaps the
            // cursor straight into chatActivity.adapter.
            setupTargetAdapter(chatActivity, chatActivity.currentBuddy);

            Intent intent = getLaunchIntent(chatActivity);
            // Launch text that MessageParser classifies as type 12 is kept as the pending draft
            // and reported through onDraftChanged. Any other text is processed by Util.processText
            // and inserted at the input cursor.
            if (intent.hasExtra("aha.txt")) {
                final String text = intent.getStringExtra("aha.txt");
                if (MessageParser.getMessageType(text) != 12) {
                    Util.insertAtCursor(chatActivity.editText, Util.processText(chatActivity, text));
                } else {
                    setPendingText(chatActivity, text);
                    this.chatActivity.onDraftChanged(text);
                }
            }
            // Uses loader id 0 with this fragment as callbacks. On a configuration change the
            // LoaderManager reuses the existing loader rather than querying again.
            getLoaderManager().initLoader(0, null, this);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            // Returning the activity-built view means that createContentView has already set
            // chatInput, editText and recyclerView by the time onActivityCreated runs
            // setupAdapter.
            return ((ChatActivity) getActivity()).createContentView();
        }

        @Override
        public void onLoaderReset(Loader loader) {
            // Drops the adapter's cursor when the loader resets, so the list stops reading from a
            // cursor that is being closed.
            chatActivity.adapter.swapCursor(null);
        }

        @Override
        public Loader onCreateLoader(int id, Bundle args) {
            // Builds CONTENT_URI/title/<key>, where the key is the buddy id's String.hashCode in
            // decimal, or the chat type when the id is empty. For example, id "abc" gives
            // .../title/96354, and an empty id with chat type 0 gives .../title/0. No selection or
            // sort order is passed.
            final Buddy buddy = chatActivity.currentBuddy;
            return new CursorLoader(getActivity(),
                    AimPadContract.CONTENT_URI.buildUpon()
                            .appendPath("title").appendPath(
                                    ""
                                            + ((buddy.getBuddyId().length() > 0) ? buddy.getBuddyId()
                                            .hashCode() : getChatType(chatActivity))).build(),
                    MESSAGE_PROJECTION, null, null, null);
        }

        /**
         * Shows the empty-state view, with its top drawable, when the cursor is null or has no
         * rows. Either way the cursor is handed to the adapter, including null.
         */
        public void onCursorLoaded(Loader cursorLoader, Cursor cursor) {
            TextView empty = chatActivity.findViewById(android.R.id.empty);
            if (cursor != null && cursor.getCount() > 0) {
                empty.setVisibility(View.GONE);
            } else {
                empty.setVisibility(View.VISIBLE);
                empty.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.empty_chat, 0, 0);
            }
            chatActivity.adapter.swapCursor(cursor);
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            onCursorLoaded(loader, (Cursor) data);
        }

        /**
         * Starts the reveal animation at the clicked button's centre in screen coordinates. For
         * example, location (100, 40) with size 60x30 gives (130, 55). Then id 192341 opens dialog
         * 1193 (the media chooser) and id 192343 calls openProfileIfFriend with false.
         */
        @Override
        public void onClick(View button) {

            final int[] l = new int[2];
            button.getLocationOnScreen(l);

            final int x = l[0] + button.getWidth() / 2;
            final int y = l[1] + button.getHeight() / 2;
            revealView.startReveal(x, y);
            final Activity activity = (ChatActivity) getActivity();
            final int buttonId = button.getId();
            if (buttonId == 192341) {
                activity.showDialog(1193);
            } else if (buttonId == 192343) {
                ChatDataHelper.openProfileIfFriend(this.chatActivity, this.chatActivity.currentBuddy, false);
            }
        }
    }

    /**
     * Binds a new adapter to recyclerView, so recyclerView must already be assigned by
     * createContentView. It then stores the buddy through IMWrapper and refreshes the title.
     */
    private void setupAdapter(final Buddy buddy) {
        final ChatCursorAdapter adapter = new ChatCursorAdapter(this, buddy, recyclerView);
        recyclerView.setAdapter(adapter);
        this.adapter = adapter;
        chatManager.saveBuddy(this, buddy);
        updateTitle();
    }

    /**
     * This and the static helpers below give the nested fragment, the anonymous callbacks and
     * UriLoadTask access to private members of a given activity instance.
     */
    static PhotoCapture getMediaPicker(ChatActivity chatActivity) {
        return chatActivity.mediaPicker;
    }

    static Intent getLaunchIntent(ChatActivity chatActivity) {
        return chatActivity.launchIntent;
    }

    static int getChatType(ChatActivity chatActivity) {
        return chatActivity.chatType;
    }

    static void setPendingText(ChatActivity chatActivity, String text) {
        chatActivity.pendingText = text;
    }

    static void showFriendshipDialog(ChatActivity chatActivity, String text, boolean addDirectly) {
        chatActivity.showFriendRequestDialog(text, addDirectly);
    }

    static void updateTarget(ChatActivity chatActivity, Buddy buddy) {
        chatActivity.refreshTarget(buddy);
    }

    static void setupTargetAdapter(ChatActivity chatActivity, Buddy buddy) {
        chatActivity.setupAdapter(buddy);
    }

    /**
     * Called by UriLoadTask with the saved file path. sendFriendRequest uploads that path through
     * IMWrapper.sendPicture.
     */
    static void sendReceivedUri(ChatActivity chatActivity, final String type) {
        chatActivity.sendFriendRequest(type);
    }


    protected View historyButton;

    /**
     * Columns requested from the message provider by onCreateLoader.
     */
    public static final String[] MESSAGE_PROJECTION = {"_id", "note", "myself", "created", "tm"};

    protected ChatCursorAdapter adapter;
    protected ChatInputBar chatInput;
    protected EditText editText;
    protected RecyclerView recyclerView;
    protected SwipeRefreshLayout refreshLayout;

    public Buddy currentBuddy;
    private int chatType;
    private Intent launchIntent;

    private SensorManager sensorManager;

    private PhotoCapture mediaPicker;
    private Menu optionsMenu;
    /**
     * Starts true, is cleared in onPause and set again in onResume. While false, key events and
     * the back handler return false, and generic error broadcasts are not shown.
     */
    boolean resumed = true;

    private PermissionHelper permissionHelper = null;

    /**
     * Latest draft text, set from a launch extra or through onDraftChanged.
     */
    private String pendingText = "";

    protected final IMWrapper chatManager = IMWrapper.getInstance();
    /**
     * Static, so the 500 ms send throttle in sendMessage spans every ChatActivity instance in the
     * process, not just this one.
     */
    private static long lastSendTime = 0;

    /**
     * Built once in the constructor with the four actions the receiver handles, and registered in
     * onStart.
     */
    private final IntentFilter receiverFilter;

    /**
     * Dispatches on the intent action. Every branch returns early, and any exception, including a
     * null action, is logged instead of propagating.
     */
    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                final String action = intent.getAction();
                // New message: the notification is removed and the adapter's last item is
                // refreshed. Only if extra "live.aha.dt2" matches the current buddy id does a
                // background task wait 200 ms and then scroll to the last item on the UI thread.
                if (action.equals("live.aha.nmsg")) {
                    chatManager.removeNotification(false);
                    final ChatCursorAdapter adapter = ChatActivity.this.adapter;
                    adapter.refreshLastItem(adapter.getItemCount());
                    final String targetName = intent.getStringExtra("live.aha.dt2");
                    if (targetName != null && targetName.equals(currentBuddy.getBuddyId())) {
                        if (ChatActivity.this.adapter != null) {
                            ServerStub.executor.execute(new Runnable() {
                                public void run() {
                                    try {
                                        Thread.sleep(200L);
                                        ChatActivity.this.runOnUiThread(new Runnable() {
                                            public void run() {
                                                recyclerView.scrollToPosition(ChatActivity.this.adapter.getItemCount() - 1);
                                            }
                                        });
                                    } catch (Exception ignore) {

                                    }
                                }
                            });

                            return;
                        }
                        return;
                    }
                    return;
                } else if (action.equals("live.aha.emsg")) {
                    // Error codes from extra "live.aha.dt" (default -1). 192 and 122 show the
                    // too-fast and daily-limit toasts, 407 shows the sent reason and closes, 404
                    // opens the store page and closes, and 204 is ignored. Any other code shows
                    // the "live.aha.dt2" text, or "error", only while resumed.
                    final int dt = intent.getIntExtra("live.aha.dt", -1);
                    if (dt == 192) {
                        Util.showLongToastRes(ChatActivity.this, R.string.error_action_too_fast);
                        return;
                    } else if (dt == 122) {
                        Util.showLongToastRes(ChatActivity.this, R.string.error_daily_limit_reached);
                        return;
                    } else if (dt == 407) {
                        String reason = intent.getStringExtra("live.aha.dt2");
                        Util.showLongToast(ChatActivity.this, reason);
                        finish();
                        return;
                    } else if (dt == 404) {
                        Util.showLongToastRes(ChatActivity.this, R.string.please_update_to_latest_version);
                        ChatDataHelper.openMarketPage(ChatActivity.this);
                        finish();
                        return;
                    } else if (dt == 204) {
                        return;
                    } else {
                        if (!resumed) {
                            return;
                        }
                        final String err = intent.getStringExtra("live.aha.dt2");
                        if (err != null) {
                            Util.showLongToast(ChatActivity.this, err);
                            return;
                        } else {
                            Util.showLongToast(ChatActivity.this, "error");
                            return;
                        }
                    }
                } else if (action.equals("bdy.up")) {
                    // Buddy update: applied through refreshTarget only when the parcelled buddy
                    // has the same id as the one on screen. Updates for other buddies are ignored.
                    final Buddy buddy = intent.getParcelableExtra("live.aha.dt");
                    if (buddy != null && buddy.getBuddyId().equals(currentBuddy.getBuddyId())) {
                        updateTarget(ChatActivity.this, buddy);
                        return;
                    }
                    return;
                } else if (action.equals("aha.animadded")) {
                    // Adds a newly added custom animation, by the name in "live.aha.dt", to the
                    // smiley panel.
                    final String animName = intent.getStringExtra("live.aha.dt");
                    chatInput.voicePanel.addCustomSmiley(animName);
                    return;
                }
                return;
            } catch (Exception ex) {
                LogUtil.logError("ChatActivity", "ERROR in onReceive");
                ex.printStackTrace();
                return;
            }
        }
    };

    /**
     * Static and replaced by each new instance's constructor, so any message posted to it updates
     * the title of the most recently constructed ChatActivity.
     */
    private static android.os.Handler uiHandler;

    public ChatActivity() {
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                try {
                    updateTitle();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("live.aha.emsg");
        filter.addAction("live.aha.nmsg");
        filter.addAction("bdy.up");
        filter.addAction("aha.animadded");
        receiverFilter = filter;
    }

    /**
     * Path for user-typed text, which goes through the prefix filter.
     */
    protected void sendText(String text) {
        sendMessage(text, true);
    }

    /**
     * A stamp picked in the smiley panel; it starts with "W://", so it skips the spam filter.
     */
    @Override
    public void sendSmiley(String stamp) {
        sendMessage(stamp, false);
    }

    protected void sendMessage(String text, boolean doSpamFilter) {
        if ((text = text.trim()).length() > 0) {
            if (doSpamFilter && (text.startsWith("W://") || text.startsWith("o://"))) {
                Util.showLongToast(this, "Invalid Character");
                this.editText.setText("");
                return;
            }
            final long now = System.currentTimeMillis();
            // allow at most one message every 500 ms
            if ((now - lastSendTime) < 500) {
                Util.showLongToastRes(this, R.string.error_action_too_fast);
                return;
            }
            lastSendTime = now;
            // sendFriendRequestMessage delivers the text to the current buddy through
            // IMWrapper.sendTo. lastSendTime has already been updated, whatever the outcome.
            sendFriendRequestMessage(text);
            this.editText.setText("");
            // When OptionStore.isActive, the voice panel is closed if open. Otherwise the keyboard
            // is hidden.
            if (OptionStore.isActive()) {
                if (chatInput.voicePanel.isShowing()) {
                    chatInput.voicePanel.hide();
                } else {
                    Util.hideKeyboard(this, this.editText);
                }
            }
        }
    }

    /**
     * Does nothing until createContentView has built chatInput. Otherwise the text is passed to
     * showGiftAnimation with a null second argument.
     */
    public void setInputText(String text) {
        if (this.chatInput != null) {
            chatInput.showGiftAnimation(text, null);
        }
    }

    /**
     * Stores the draft and also records the text through SmileyHelper.addRecent.
     */
    @Override
    public void onDraftChanged(String text) {
        pendingText = text;
        currentBuddy.getBuddyId();
        SmileyHelper.addRecent(this, text);
    }

    /**
     * Handles each request code separately, and any exception is only logged. For 155,
     * RESULT_FIRST_USER closes the chat and RESULT_OK reloads the buddy by id and applies it. For
     * 1232 with RESULT_OK, the message at the time in "live.aha.dt" is deleted. 994 and 1514
     * update the smiley panel, and 997 fires PendingCallback.callback when the camera permission
     * is now granted.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
            if (requestCode == 155) {
                if (resultCode == Activity.RESULT_FIRST_USER) {
                    finish();
                    return;
                } else if (resultCode == Activity.RESULT_OK) {
                    // Reassigns currentBuddy to the freshly loaded object before refreshTarget
                    // copies its fields onto it. A missing buddy leaves the current one unchanged.
                    final Buddy buddy = IMWrapper.getBuddyByHiNo(this, currentBuddy.getBuddyId());
                    if (buddy != null) {
                        currentBuddy = buddy;
                        refreshTarget(currentBuddy);
                        return;
                    }
                    return;
                } else {
                    return;
                }
            } else if (requestCode == 1232) {
                if (resultCode != Activity.RESULT_OK) {
                    return;
                } else {
                    final long msgTime = intent.getExtras().getLong("live.aha.dt", -1);
                    ChatDataHelper.deleteMessageByTitleAndTime(this.getContentResolver(), currentBuddy.getBuddyId(), msgTime);
                    return;
                }
            } else if (requestCode == 994) {
                if (resultCode == Activity.RESULT_OK) {
                    chatInput.voicePanel.updateFromIntent(intent);
                    return;
                }
                return;
            } else if (requestCode == 1514) {
                if (resultCode == Activity.RESULT_OK) {
                    final String animName = intent.getStringExtra("live.aha.dt");
                    chatInput.voicePanel.addCustomSmiley(animName);
                    return;
                }
                return;
            } else {
                if (requestCode == 997) {
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        final UpdateListener callback = PendingCallback.callback;
                        if (callback != null) {
                            callback.onUpdate(0, null);
                        }
                    }
                    return;
                }

                // Codes not handled above, other than 997, fall through to the superclass.
                super.onActivityResult(requestCode, resultCode, intent);
                return;
            }
        } catch (Exception ex) {
            LogUtil.logErrorWithException("ChatActivity", "ERROR in activityResult", ex);
        }
    }


    /**
     * Routes clicks by view id. Opening the smiley panel first toggles off an active recording.
     * The voice button either ends a recording or closes the panel and starts recording into
     * editText. The send button sends typed text, or opens media chooser dialog 1193 when the
     * field is empty.
     */
    @Override
    public void onClick(View view) {
        final int viewId = view.getId();
        if (viewId == android.R.id.custom) {
            if (!chatInput.voicePanel.isShowing()) {
                if (chatInput.voiceRecorder.isRecording()) {
                    chatInput.voiceRecorder.toggleRecorder(null);
                }
            }
            chatInput.voicePanel.toggle();
        } else if (viewId == R.id.bt_voice) {
            if (chatInput.voiceRecorder.isRecording()) {
                chatInput.voiceRecorder.toggleRecorder(null);
            } else {
                if (chatInput.voicePanel.isShowing()) {
                    chatInput.voicePanel.hide();
                }
                chatInput.voiceRecorder.toggleRecorder(editText);
            }
        } else if (viewId == R.id.bt_video_or_send) {
            final String text = this.editText.getText().toString();
            if (text.length() > 0) {
                sendText(text);
            } else {
                showDialog(1193);
            }
        } else if (viewId == R.id.bt_view_history) {
            ChatDataHelper.openHistory(this, currentBuddy, chatType);
        } else if (viewId == R.id.layout_top) {
            NavTransitions.openProfile(this, currentBuddy);
        }
    }

    /**
     * Uploads the file at the given path through IMWrapper.sendPicture. Result 203 shows the
     * friendship-request dialog, and 204 shows the add-directly variant with the buddy name filled
     * in twice. The dialog is built on the UI thread because the callback is posted through
     * runOnUiThread.
     */
    private void sendFriendRequest(String type) {
        chatManager.sendPicture(type, new TaskCallback.TaskCallbackStub() {
            @Override
            public void onTaskResult(int dt, String buddyName) {
                if (dt == 203) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                showFriendshipDialog(ChatActivity.this, getString(R.string.request_friendship_description, currentBuddy.getBestName(ChatActivity.this)), false);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                } else if (dt == 204) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                final String name = currentBuddy.getBestName(ChatActivity.this);
                                showFriendshipDialog(ChatActivity.this, getString(R.string.request_friendship_description_add_directly, name, name), true);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Same result handling as sendFriendRequest, but sends the text to the current buddy id
     * through IMWrapper.sendTo with true as its third argument.
     */
    private void sendFriendRequestMessage(String type) {
        chatManager.sendTo(currentBuddy.getBuddyId(), type, true, null, new TaskCallback.TaskCallbackStub() {
            @Override
            public void onTaskResult(int dt, String buddyName) {
                if (dt == 203) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                showFriendshipDialog(ChatActivity.this, getString(R.string.request_friendship_description, currentBuddy.getBestName(ChatActivity.this)), false);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                } else if (dt == 204) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                final String name = currentBuddy.getBestName(ChatActivity.this);
                                showFriendshipDialog(ChatActivity.this, getString(R.string.request_friendship_description_add_directly, name, name), true);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The dialog is shown first so that the button listeners, attached afterwards, can dismiss the
     * same AlertDialog. Cancelling by back or outside touch finishes the activity with a
     * transition, while the cancel button only dismisses and leaves the chat open.
     */
    private void showFriendRequestDialog(String text, final boolean addDirectly) {
        ButtonAlertBuilder builder = new ButtonAlertBuilder(this, 1).setIconRes(R.drawable.img_add_request_big).setBannerRes(R.drawable.alert_dialog_banner_bkg, R.drawable.alert_dialog_banner_img);
        final AlertDialog bd = builder.setTitle(R.string.request_friendship_title).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                NavTransitions.finishWithTransition(ChatActivity.this);
            }
        }).setMessage(text).show();
        builder.setActionButtonRes(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (addDirectly) {
                    // Submits through ContactSync with type 4. On key 0 the success toast is
                    // always posted, but messages are resent from the adapter's last time only
                    // when the value is Boolean.TRUE.
                    ContactSync.getInstance().submit(ChatActivity.this, currentBuddy.getBuddyId(), 4, null, new UpdateListener() {
                        @Override
                        public void onUpdate(int key, Object value) {
                            if (key == 0) {
                                if (value instanceof Boolean && value.equals(Boolean.TRUE)) {
                                    final long time = adapter.getLastTime();
                                    IMWrapper.getInstance().resend(time, false);
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Util.showLongToastRes(ChatActivity.this, R.string.action_succeed);
                                    }
                                });
                            }
                        }
                    });
                } else {
                    Navigator.openAddRequest(ChatActivity.this, currentBuddy.getBuddyId(), 4);
                }
                bd.dismiss();
                // In the request path the user is sent to the add-request screen and this chat
                // closes. In the direct-add path the chat stays open.
                if (!addDirectly) {
                    finish();
                }
            }
        });
        builder.setCancelButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bd.dismiss();
            }
        });
    }

    /**
     * Copies the name, image name and last-seen values into the existing currentBuddy object
     * rather than replacing it, so other holders of that reference see the changes. The title is
     * refreshed right after the name is set.
     */
    private void refreshTarget(Buddy newTarget) {
        currentBuddy.setName(newTarget.resolveName(this));
        updateTitle();
        currentBuddy.setImageName(newTarget.getImageName());
        if (adapter != null) adapter.updateName(newTarget);
        currentBuddy.setLastSeen(newTarget.getLastSeen());
    }

    /**
     * Has two entry paths. With "live.aha.dt", the buddy is loaded by id, with an optional chat
     * type from "live.aha.dt3", and the screen closes if the buddy is not found. Without it, the
     * shortcut path builds a Buddy from extras dt2 to dt6, or goes to the main activity on first
     * launch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launchIntent = getIntent();

        if (launchIntent.hasExtra("live.aha.dt")) {
            this.currentBuddy = IMWrapper.getBuddyByHiNo(this, launchIntent.getStringExtra("live.aha.dt"));
            if (launchIntent.hasExtra("live.aha.dt3")) {
                this.chatType = launchIntent.getIntExtra("live.aha.dt3", 0);
            }

            IMWrapper.getInstance();
            if (currentBuddy == null) {
                finish();
                return;
            }
            // Looks the buddy up a second time, by the id of the buddy just found.
            this.currentBuddy = IMWrapper.getBuddyByHiNo(this, currentBuddy.getBuddyId());
        }

        else {
            try {
                if(OptionStore.isFirstLaunch(this)) {
                    Intent skipIntent = new Intent(this , ((Tracking)getApplicationContext()).getMainActivityClass());
                    startActivity(skipIntent);
                    finish();
                    return;
                }
            } catch(Exception e) {e.printStackTrace();}
            LogUtil.logInfo("ChatActivity","here from shortcut!!!");
            String id = launchIntent.getStringExtra("live.aha.dt2");
            String name = launchIntent.getStringExtra("live.aha.dt3");
            int status = launchIntent.getIntExtra("live.aha.dt4", 1);
            long time = launchIntent.getLongExtra("live.aha.dt5", 0);
            Buddy buddy = new Buddy(id, name, status);
            buddy.setUpdateTime(time);
            if(launchIntent.hasExtra("live.aha.dt6")) {
                String imageName = launchIntent.getStringExtra("live.aha.dt6");
                buddy.setImageName(imageName);
            }

            // An already stored buddy is preferred over the one built from the shortcut extras.
            // Only an unknown buddy is written through refreshBuddy.
            final Buddy curBuddy = IMWrapper.getBuddyByHiNo(this, id);
            if(curBuddy == null) {
                ChatDataHelper.refreshBuddy(this.getContentResolver(), buddy);
                this.currentBuddy = buddy;
            } else {
                this.currentBuddy = curBuddy;
            }

        }
        final FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(android.R.id.content);
        // After a recreation the fragment manager has already restored the fragment, so a new one
        // is added only when none is present. This avoids stacking two copies.
        if (fragment == null) {
            fragment = createFragment();
            fm.beginTransaction().add(android.R.id.content, fragment).commit();
        }

        NotificationHelper.cancelNotificationByKey(this, currentBuddy.getBuddyId());

        IMWrapper.getInstance().onBuddyUpdated(this, currentBuddy);

        this.sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        this.permissionHelper = new PermissionHelper(this);
        final ChatActivity activity = this;
        // Picture choices from PhotoCapture arrive in onUriPicked, and the boolean flag is not
        // used there.
        this.mediaPicker = new PhotoCapture(this, (uri, b) -> {
            activity.onUriPicked(uri, b);
        });
        // Back presses are first offered to handleBackKey through NavTransitions.
        NavTransitions.handleBackPress(this, () -> {
            return activity.onBackInput();
        }, 1);
    }

    /**
     * Returns true only when it consumed the back press by closing the smiley panel or ending a
     * recording, checked in that order. It returns false while paused or when there is nothing to
     * close.
     */
    private boolean handleBackKey() {
        if (!resumed) {
            return false;
        }
        if (chatInput.voicePanel.isShowing()) {
            chatInput.voicePanel.toggle();
            return true;
        } else if (chatInput.voiceRecorder.isRecording()) {
            chatInput.voiceRecorder.toggleRecorder(null);
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return onCreateDialog(id, null);
    }

    /**
     * Maps each dialog id to its dialog. 1193 is the media chooser, whose first item takes a photo
     * and any other item opens the gallery. Unknown ids are logged and produce null.
     */
    @Override
    protected android.app.Dialog onCreateDialog(int id, Bundle args) {
        if (id == 1189) {
            return new MessageItemDialog(this, currentBuddy, adapter, permissionHelper);
        } else if (id == 1204) {
            ChatDataHelper.setCurrentUser(currentBuddy.getBuddyId());
            return ChatDataHelper.createReportDialog(this);
        } else if (id == 1193) {
            return new AlertDialog.Builder(this).setTitle(R.string.select_media).setItems(R.array.select_media, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        ChatActivity.getMediaPicker(ChatActivity.this).takePhoto(false);
                    } else {
                        ChatActivity.getMediaPicker(ChatActivity.this).pickFromGallery();
                    }
                }
            }).create();
        } else if (id == 1194) {
            return new MessageDetailsDialog(this);
        } else {
            LogUtil.logInfo("ChatActivity", "ERROR in onCreateDialog: No id with " + id);
            return null;
        }
    }

    /**
     * Sets the notification checkbox from OptionStore, then loads the toolbar avatar. A
     * NullPointerException in any of this is printed, and the method still returns true so the
     * menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        try {
            final MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.chat, menu);
            this.optionsMenu = menu;

            final MenuItem item = menu.findItem(R.id.menu_chat_notification);
            if (OptionStore.isNotifyOn(this, currentBuddy.getBuddyId())) {
                item.setChecked(true);
            } else {
                item.setChecked(false);
            }

            final Buddy buddy = currentBuddy;
            if (buddy == null) {
                return true;
            }

            // Image names that MessageParser.isZSuffixed accepts are loaded as an animated
            // FrameSequenceDrawable, falling back to the default avatar when loading fails.
            if (MessageParser.isZSuffixed(buddy.getImageName())) {
                FrameSequenceDrawable drawable = Buddy.loadGifSafe(buddy.getImageName(), true);
                if (drawable != null) {
                    ((ImageView) findViewById(R.id.iv_icon)).setImageDrawable(drawable);
                } else {
                    ((ImageView) findViewById(R.id.iv_icon)).setImageResource(Tracking.getDefaultAvatar());
                }
            }

            else {
                // Looks in the cache by buddy id first, then by image name. The default avatar is
                // decoded only when there is no image name at all, so a cache miss on a named
                // image ends in the setImageResource fallback.
                Bitmap bmp = ServerStub.getCachedBitmap(buddy.getBuddyId());
                if (bmp == null) {
                    String imageName = buddy.getImageName();
                    if (imageName != null && imageName.length() != 0) {
                        bmp = ServerStub.getCachedBitmap(buddy.getImageName());
                    } else {
                        // no image name, fall back to the default avatar
                        bmp = BitmapFactory.decodeResource(getResources(), Tracking.getDefaultAvatar());
                    }
                }

                if (bmp != null) {
                    final RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(getResources(), bmp);
                    // A radius of half the larger side makes the drawable round. For example, a
                    // 120x80 bitmap gets radius 60.
                    dr.setCornerRadius(Math.max(bmp.getWidth(), bmp.getHeight()) / 2.0f);
                    ((ImageView) findViewById(R.id.iv_icon)).setImageDrawable(dr);
                } else {
                    ((ImageView) findViewById(R.id.iv_icon)).setImageResource(Tracking.getDefaultAvatar());
                }

            }
        } catch (NullPointerException exx) {
            exx.printStackTrace();
        }
        return true;
    }

    /**
     * Frees the adapter's emoji cache. The adapter is null if the content was never set up.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.clearEmojiCache();
        }
    }

    /**
     * While paused, every key returns false without reaching the superclass. Volume keys always
     * adjust the music stream with the system volume UI and are consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (!resumed) return false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                        AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                AudioManager audioManagerDown = (AudioManager) getSystemService(AUDIO_SERVICE);
                audioManagerDown.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
                        AudioManager.FLAG_SHOW_UI);
                return true;

        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (!resumed) return false;

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Home and end-chat both close the screen, and end-chat clears the stored history first. The
     * video and audio items each ask for confirmation, then call openProfileIfFriend with true or
     * false. The notification item flips its check and saves the new state per buddy id.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            NavTransitions.finishWithTransition(this);
            return true;
        } else if (id == R.id.menu_chat_end_chat) {
            ChatDataHelper.clearChatHistory(this, currentBuddy.getBuddyId());
            finish();
            return true;
        } else if (id == R.id.menu_chat_create_shotcut) {
            ChatDataHelper.addBuddyShortcut(this, currentBuddy);
            return true;
        } else if (id == R.id.action_video_chat) {
            ButtonAlertBuilder builder = new ButtonAlertBuilder(this, 1).setIconRes(R.drawable.img_add_request_big).setBannerRes(R.drawable.alert_dialog_banner_bkg, R.drawable.alert_dialog_banner_img);
            final AlertDialog bd = builder.setTitle(R.string.video_chat).setCancelable(true).setMessage(this.getString(R.string.chat_start_confirm_video)).show();
            builder.setActionButtonRes(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ChatDataHelper.openProfileIfFriend(ChatActivity.this, currentBuddy, true);
                    bd.dismiss();
                }
            });
            builder.setCancelButton(R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bd.dismiss();
                }
            });
            return true;
        } else if (id == R.id.action_audio_chat) {
            ButtonAlertBuilder builder = new ButtonAlertBuilder(this, 1).setIconRes(R.drawable.img_add_request_big).setBannerRes(R.drawable.alert_dialog_banner_bkg, R.drawable.alert_dialog_banner_img);
            final AlertDialog bd = builder.setTitle(R.string.call_audio).setCancelable(true).setMessage(this.getString(R.string.chat_start_confirm_audio)).show();
            builder.setActionButtonRes(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ChatDataHelper.openProfileIfFriend(ChatActivity.this, currentBuddy, false);
                    bd.dismiss();
                }
            });
            builder.setCancelButton(R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bd.dismiss();
                }
            });
            return true;
        } else if (id ==  R.id.menu_chat_report) {
            ChatDataHelper.setCurrentUser(currentBuddy.getBuddyId());
            this.showDialog(1204);
        } else if (id ==  R.id.menu_chat_notification) {
            item.setChecked(!item.isChecked());
            OptionStore.setNotify(this, currentBuddy.getBuddyId(), item.isChecked());
        } else if (id ==  R.id.menu_chat_translation) {
            item.setChecked(!item.isChecked());
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }


    /**
     * An active recording is cancelled before the flag is cleared, so nothing keeps recording in
     * the background. The buddy is saved on every pause, and a failure to unregister the sensor
     * listener is ignored.
     */
    @Override
    protected void onPause() {

        final ChatInputBar chatInput = this.chatInput;
        if (chatInput != null && this.chatInput.voiceRecorder.isRecording()) {
            chatInput.voiceRecorder.cancelRecording();
        }
        resumed = false;
        super.onPause();
        Tracking.setInBackground();

        IMWrapper.getInstance().saveBuddy(this, currentBuddy);

        try {
            sensorManager.unregisterListener(this);
        } catch (Exception ignore) {
        }
    }

    /**
     * PermissionHelper gets the first chance, and the superclass sees the result only when the
     * helper is absent or reports it unhandled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissionHelper != null) {
            if (!permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Clears this buddy's notifications on every return to the screen. It also listens to the
     * proximity sensor at normal rate until onPause, and a failure to register is ignored.
     */
    @Override
    protected void onResume() {
        resumed = true;
        super.onResume();
        Tracking.setInForeground();
        chatManager.removeNotification(false);
        NotificationHelper.cancelNotificationByKey(this, currentBuddy.getBuddyId());
        try {
            sensorManager.registerListener(this, (sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)), SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                float distance = event.values[0];
            }
        } catch (Exception ex) {
            LogUtil.logException("ChatActivity",ex);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }


    /**
     * RECEIVER_NOT_EXPORTED keeps other apps from delivering to this receiver. recyclerView was
     * assigned by createContentView when the fragment built its view.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ContextCompat.registerReceiver(this, messageReceiver, receiverFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Unregisters the receiver paired with onStart and hides the list while the screen is not
     * visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(messageReceiver);
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * Inflates the themed layout and fills the chatInput, historyButton, refreshLayout,
     * recyclerView and editText fields that the rest of the activity relies on. stackFromEnd
     * anchors the list to the bottom, so the newest messages show first.
     */
    protected View createContentView() {
        final View contentView = ThemeHelper.inflateThemedView(this, R.layout.activity_chat_hala, false);

        this.chatInput = new ChatInputBar(this, contentView, this.currentBuddy.getBuddyId());

        View history = contentView.findViewById(R.id.bt_view_history);
        historyButton = history;
        history.setOnClickListener(this);

        RecyclerView rv = contentView.findViewById(android.R.id.list);
        ThemeHelper.applyChatBackground(this, contentView, rv, contentView.findViewById(android.R.id.empty));
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setStackFromEnd(true);
        rv.setLayoutManager(layoutManager);

        SwipeRefreshLayout srv = contentView.findViewById(R.id.progressbar);
        refreshLayout = srv;
        srv.setOnRefreshListener(this);
        ThemeHelper.applySwipeRefreshTint(srv);

        // On any scroll state change, the history button fades out once the list has at least 300
        // items and the first fully visible position is above 0. For example, with 350 items and
        // position 10 it is hidden, while with 299 items it never changes. Starting a drag closes
        // the smiley panel, or else ends a recording, or else hides the keyboard.
        rv.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int scrollState) {
                final int position = layoutManager.findFirstCompletelyVisibleItemPosition();
                if (position > 0) {
                    if (ChatActivity.this.adapter.getItemCount() >= 300) {
                        final View history = historyButton;
                        if (history.getVisibility() == View.VISIBLE) {
                            history.setVisibility(View.GONE);
                            history.startAnimation(AnimationUtils.loadAnimation(ChatActivity.this, android.R.anim.fade_out));
                        }
                    }
                }

                if (scrollState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    if (chatInput.voicePanel.isShowing()) {
                        chatInput.voicePanel.hide();
                    } else if (chatInput.voiceRecorder.isRecording()) {
                        chatInput.voiceRecorder.toggleRecorder(null);
                    } else {
                        Util.hideKeyboard(ChatActivity.this, ChatActivity.this.editText);
                    }
                }
            }
        });
        recyclerView = rv;

        final MyEditText editText = (MyEditText) contentView.findViewById(R.id.et);
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                return onEditorAction(editText, view, keyCode, event);
            }
        });
        this.editText = editText;

        // Input delivered through AvatarLoader is handed to onInputCallback and sent without the
        // prefix filter.
        AvatarLoader.attachInputCallback(this, editText, (key, value) -> onInputCallback(key, value));

        final ImageView custom = (ImageView)contentView.findViewById(android.R.id.custom);
        custom.setOnClickListener(this);

        final ImageView sendButton = (ImageView)contentView.findViewById(R.id.bt_video_or_send);
        sendButton.setOnClickListener(this);

        contentView.findViewById(R.id.bt_voice).setOnClickListener(this);

        ThemeHelper.applyImageTint(custom, sendButton, editText);

        contentView.findViewById(R.id.layout_top).setOnClickListener(this);

        return contentView;
    }

    /**
     * Enter or D-pad centre sends non-empty text and consumes the key, while any other key returns
     * false. Both key-down and key-up reach here, and once a send has cleared the field the
     * matching key-up finds it empty and returns false.
     */
    private boolean onEditorAction(MyEditText editText, View view, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            if (editText.getText().length() > 0) {
                sendText(editText.getText().toString());
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * The value is cast to String and sent with the prefix filter off, the same way as sendSmiley.
     */
    private void onInputCallback(int key, Object value) {
        sendMessage((String) value, false);
    }

    private boolean onBackInput() {
        return handleBackKey();
    }

    /**
     * Protected, so a subclass may supply its own ChatFragment.
     */
    protected ChatFragment createFragment() {
        return new ChatFragment();
    }

    @Override
    public ChatCursorAdapter getAdapter() {
        return this.adapter;
    }

    /**
     * Saving and uploading run on a new thread so that file work stays off the UI thread.
     */
    private void onUriPicked(Uri uri, boolean originalPicture) {
        new Thread(new UriLoadTask(this, uri)).start();
    }

    /**
     * Pull-to-refresh loads nothing here. It only fades the history button back in when the list
     * holds at least 300 items, then stops the spinner at once.
     */
    @Override
    public void onRefresh() {
        final View history = historyButton;
        if (adapter.getItemCount() >= 300) {
            if (history.getVisibility() != View.VISIBLE) {
                history.setVisibility(View.VISIBLE);
                history.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
            }
        }
        refreshLayout.setRefreshing(false);
    }

    /**
     * Needs R.id.tv_title in the activity's views and a non-null currentBuddy. The best name
     * passes through Util.processText before display.
     */
    public void updateTitle() {
        ((TextView) findViewById(R.id.tv_title)).setText(Util.processText(this, this.currentBuddy.getBestName(this)));
    }

}
