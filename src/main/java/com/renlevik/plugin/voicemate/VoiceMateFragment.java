/*
 * Runs a chat screen backed by a content provider: a CursorLoader watches the rows stored under
 * one title constant, readMessages turns them into ChatMessage objects whose JSON note holds text,
 * audio key and audio name, and ChatAdapter shows replies (types up to 2) on one side and the
 * user's own messages on the other. Sending goes through runChatRequest, which on the shared
 * executor inserts a pending row, builds a trimmed history, calls VoiceMateManager.requestChat and
 * writes the reply or a failure status back to the provider, where the loader picks it up.
 * AudioPlayer is a small state machine shared by the adapter and the loader callbacks: it fetches
 * speech for replies with no stored audio, downloads the file through Glide, plays it with
 * MediaPlayer and reports each change so only the play icon of that row is redrawn. Listener
 * results from background work are moved to the UI thread with runOnUiThread before views are
 * touched.
 */
package com.renlevik.plugin.voicemate;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import callback.UpdateListener;
import app.chat.OptionStore;
import app.chat.RequestManagers;
import app.chat.ServerTime;
import app.chat.ServerUrls;

import app.theme.ThemeHelper;
import ui.InsetsHelper;
import app.util.LogUtil;
import app.util.Util;

import com.velbetro.sayhi.ChatActivity;
import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.IMWrapper;

import common.customview.ButtonAlertBuilder;

import androidx.core.util.Pair;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import notesdb.AimPadContract;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoiceMateFragment extends Fragment {

    /**
     * VIP users never hit the limit. Otherwise today's count for the current mate type is compared
     * with dailyLimit when no mate is selected or the type is 0, and with dailyLimitCustom for any
     * other type; with a limit of 20 and 20 requests already counted, it returns true.
     * sendChatRequest calls this before inserting the pending row.
     */
    private static boolean hasReachedDailyLimit(Context c) {
        if (VoiceMateManager.isVip(c)) {
            return false;
        }
        final Pair pair = (Pair) VoiceMateManager.liveMate.getValue();
        // Falls back to type 0 when no mate or entry is set, so the count is read for the default
        // type.
        final int type = (pair != null && pair.second != null) ? ((VoiceMateManager.VoiceMateEntry) pair.second).type : 0;
        final int times = VoiceMateManager.getDailyCount(c, 9, type);
        LogUtil.logInfo(VoiceMateFragment.class.getSimpleName(), "today request times:" + times);
        if (pair == null) {
            return times >= VoiceMateManager.dailyLimit;
        }
        return times >= (((VoiceMateManager.VoiceMateEntry) pair.second).type == 0
                ? VoiceMateManager.dailyLimit : VoiceMateManager.dailyLimitCustom);
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater,
                   ViewGroup container, Bundle savedInstanceState) {
        return layoutInflater.inflate(live.hala.R.layout.fragment_voice_mate_custom, container, false);
    }

    /**
     * The provider delete runs on ServerUrls.executor so it stays off the UI thread.
     */
    public static void clearHistoryAsync(Context context) {
        ServerUrls.executor.execute(() -> clearHistory(context));
    }

    private static void hideMessageAsync(Context context, ChatMessage item) {
        ServerUrls.executor.execute(() -> markHidden(item, context));
    }

    /**
     * Reads columns by position (0 id, 1 note, 2 status, 3 timestamp), so the projection passed by
     * callers must keep that order. The status column becomes ChatMessage.messageType, which the
     * rest of the class uses as both sender and delivery state. Hidden rows are dropped, so the
     * result can be shorter than getCount; the cursor is not closed here, and an empty cursor
     * yields an empty list.
     */
    private static ArrayList<ChatMessage> readMessages(Cursor cursor) {
        final ArrayList<ChatMessage> list = new ArrayList<>(cursor.getCount());
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            final long messageId = cursor.getLong(0);
            final short status = cursor.getShort(2);
            final long timestamp = cursor.getLong(3);
            final String note = cursor.getString(1);
            final ChatMessage item = new ChatMessage(messageId, status, note, timestamp);
            if (!item.isHidden()) {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Uses the edit text's window token; onLifecycleEvent calls this when the view lifecycle
     * pauses.
     */
    private void hideKeyboard(EditText editText) {
        final InputMethodManager im =
                androidx.core.content.ContextCompat.getSystemService(getContext(), InputMethodManager.class);
        im.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Resets the recent flag first, then deletes every row whose title equals the same constant
     * used as loader id. Any exception is printed and ignored, so a failed delete leaves the list
     * as it was.
     */
    private static void clearHistory(Context c) {
        try {
            // clear local history
            OptionStore.setVmRecentNew(c, false);
            final ContentResolver cr = c.getContentResolver();
            final Uri uri = AimPadContract.CONTENT_URI;
            cr.delete(uri, "title=" + 739122771, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rows are not deleted: the note JSON is rewritten with vn set to 1, which makes
     * ChatMessage.isHidden true, so readMessages skips the row on the next load. A note that fails
     * to parse leaves the row untouched.
     */
    private static void markHidden(ChatMessage item, Context c) {
        try {
            // a note version of 1 keeps the message out of the list
            final JSONObject jo = new JSONObject(item.note);
            jo.put("vn", 1);
            final ContentValues cv = new ContentValues();
            cv.put("note", jo.toString());
            final ContentResolver cr = c.getContentResolver();
            final Uri uri = AimPadContract.CONTENT_URI;
            cr.update(uri, cv, "_id=?",
                    new String[]{String.valueOf(item.messageId)});
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes voice mate settings with false each time the fragment resumes; sendChatRequest
     * passes true instead when the fragment is no longer added.
     */
    @Override
    public void onResume() {
        super.onResume();
        VoiceMateManager.updateSettings(getContext(), false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The bottom padding follows the second value of the navigation insets, and the keyboard
        // spacer's height follows the IME insets, so the input row is pushed up by both.
        InsetsHelper.observeNavigationInsets(this, bar -> applyBottomPadding(view, (int[]) bar));
        final View keyboardSpace = view.findViewById(android.R.id.keyboardView);
        InsetsHelper.observeImeInsets(this, r -> applyHeightOffset(keyboardSpace, (int[]) r));

        final RecyclerView recyclerView = view.findViewById(android.R.id.list);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // Stacking from the end keeps a short conversation at the bottom, next to the input field.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        final AudioPlayer player = new AudioPlayer(VoiceMateFragment.this) {
            @Override
            protected void onPlayRequested(long messageId, String key, String name) {
                final Context c = getContext();
                if (c == null) {
                    return;
                }
                ServerUrls.executor.execute(() -> writeNote(c, messageId, key, name));
            }

            @Override
            protected void onPlaybackChanged(long messageId, String key) {
                final ChatAdapter adapter = (ChatAdapter) recyclerView.getAdapter();
                adapter.flashPlayingItem(messageId, layoutManager.findFirstVisibleItemPosition(), layoutManager.findLastVisibleItemPosition());
                if (isPlaying(messageId)) {
                    if (!VoiceMateManager.isSoundOn(getContext())) {
                        VoiceMateManager.setSoundEnabled(getContext(), true);
                        getActivity().invalidateOptionsMenu();
                    }
                }
            }

            // Re-reads the row so k and n are merged into whatever fields the stored note already
            // has, and also writes 2 to the myself column. A missing row or an unparsable note is
            // skipped; a non-null cursor is closed in both cases.
            private static void writeNote(Context c, long messageId, String key, String name) {
                final Uri uri = AimPadContract.CONTENT_URI;
                final Cursor cursor = c.getContentResolver().query(uri, null, "_id=?",
                        new String[]{String.valueOf(messageId)}, null);
                if (cursor != null) {
                    if ((cursor.getCount() != 0) && cursor.moveToFirst()) {
                        final String note = cursor.getString(cursor.getColumnIndex("note"));
                        try {
                            final JSONObject jo = new JSONObject(note);
                            jo.put("k", key);
                            jo.put("n", name);
                            final ContentValues cv = new ContentValues();
                            cv.put("note", jo.toString());
                            cv.put("myself", (short) 2);
                            c.getContentResolver().update(uri, cv, "_id=?",
                                    new String[]{String.valueOf(messageId)});
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    cursor.close();
                }
            }
        };
        // Tapping an avatar in any row opens the profile dialog with true.
        final ChatAdapter adapter = new ChatAdapter(VoiceMateFragment.this, player,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        VoiceMateProfileDialog.show(getActivity(), true);
                    }
                });
        recyclerView.setAdapter(adapter);

        final TextView textViewEmpty = view.findViewById(live.hala.R.id.tv_empty);
        // Observed with the view lifecycle, so header updates stop when the view is destroyed and
        // resume with the current value when it is recreated.
        VoiceMateManager.liveMate.observe(getViewLifecycleOwner(), pair -> bindProfileHeader(player, textViewEmpty, adapter, (Pair) pair));

        // The same constant serves as loader id and, through onCreateLoader, as the title segment
        // of the URI. initLoader reuses an existing loader with this id, so recreating the view
        // does not start a second query.
        androidx.loader.app.LoaderManager.getInstance(this).initLoader(739122771, null, new androidx.loader.app.LoaderManager.LoaderCallbacks() {
            @Override
            public androidx.loader.content.Loader onCreateLoader(int id, Bundle args) {
                final Uri titleUri = AimPadContract.CONTENT_URI.buildUpon().appendPath("title").
                        appendPath(id + "").build();
                return new androidx.loader.content.CursorLoader(getContext(), titleUri, ChatActivity.MESSAGE_PROJECTION, null, null, null);
            }

            @Override
            public void onLoadFinished(androidx.loader.content.Loader loader, Object data) {
                onCursorLoaded(loader, (Cursor) data);
            }

            public void onCursorLoaded(androidx.loader.content.Loader loader, Cursor c) {
                // The whole list is replaced on every load. Comparing counts detects growth: 4
                // rows before and 5 after means a row was appended, so the list scrolls to the end
                // and may autoplay the newest reply.
                final ArrayList<ChatMessage> items = readMessages(c);
                final int oldCount = adapter.getItemCount();
                adapter.setItems(items);
                // When the list becomes empty, as after clearing history, any fetch, load or
                // playback is stopped; the idle state is left alone.
                if ((player.state != 3) && (items.size() == 0)) {
                    player.stop();
                }
                if (oldCount < items.size()) { // new message is appended
                    // Posting lets RecyclerView lay out the new items before scrolling; the
                    // context check covers the fragment detaching before the runnable runs.
                    recyclerView.post(() -> {
                        recyclerView.scrollToPosition(items.size() - 1);
                        if (getContext() == null) {
                            return;
                        }
                        if (VoiceMateManager.isSoundOn(getContext())) {
                            final ChatMessage item = items.get(items.size() - 1);
                            // Only a reply row of type 1 with a stored audio key autoplays, so an
                            // automatic play never triggers a speech fetch; empty and "0" keys
                            // mean no stored audio.
                            if (item.messageType == 1 &&
                                    !TextUtils.isEmpty(item.audioKey) &&
                                    !TextUtils.equals(item.audioKey, "0")) {
                                player.play(item.audioKey, item.messageId, item.text);
                                // updateMessageStatus is given status 2 and this reply's
                                // timestamp; once the row reads back as type 2 the type 1 check
                                // above no longer matches it, so a later load does not play it
                                // again.
                                ServerUrls.executor.execute(() -> markRead(item));
                            }
                        }
                    });
                }
                // The empty text, which also carries the mate icon, is visible only while there
                // are no visible messages.
                if (items.size() == 0) {
                    textViewEmpty.setVisibility(View.VISIBLE);
                } else {
                    textViewEmpty.setVisibility(View.GONE);
                }
            }

            private void markRead(ChatMessage item) {
                ChatDataHelper.updateMessageStatus(getContext().getContentResolver(), "chatgpt",
                        (short) 2, item.timestamp);
            }

            @Override
            public void onLoaderReset(androidx.loader.content.Loader loader) {

            }
        });

        final ImageView bt_action = view.findViewById(live.hala.R.id.bt_action);
        final EditText editText = view.findViewById(android.R.id.edit);
        // The IME send action goes through bt_action's click handler, so the keyboard and the
        // button share one send path.
        editText.setOnEditorActionListener((v, actionId, event) -> handleEditorAction(bt_action, v, actionId, event));
        // bt_action doubles as voice and send button depending on whether the input is empty, so
        // the separate voice button stays hidden.
        view.findViewById(live.hala.R.id.bt_voice).setVisibility(View.GONE);
        // Sets the starting icon, since the watcher below only reacts to later edits.
        enableShowVoiceIcon(bt_action, editText);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s.toString())) {
                    bt_action.setImageResource(live.hala.R.drawable.bt_voice);
                } else {
                    bt_action.setImageResource(live.hala.R.drawable.bt_send);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Registered during view creation, before the fragment starts, as the result API requires.
        // The recognized text only fills the input; the user still has to send it.
        androidx.activity.result.ActivityResultLauncher vc = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
                result -> onSpeechResult(editText, result));
        bt_action.setOnClickListener(v -> onSendClicked(editText, vc, adapter, v));

        // Tied to the view lifecycle with RESUMED, so the two items exist only while the fragment
        // is resumed and are removed with the view.
        getActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // Items are added with ids 0 and 1, which onMenuItemSelected matches.
                MenuItem item = menu.add(0, 0, 0, live.hala.R.string.profile);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(live.hala.R.drawable.actionbar_profile_icon_new);

                item = menu.add(0, 1, 0, live.hala.R.string.more);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(live.hala.R.drawable.actionbar_more_icon);
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menu) {
                // Handle for main menu item here
                final int id = menu.getItemId();
                if (id == 0) {
                    // Tells the profile dialog whether any message is currently listed.
                    VoiceMateProfileDialog.show(getActivity(), adapter.getItemCount() > 0);
                    return true;
                } else if (id == 1) {
                    // Handle action item here
                    showPopupMenu(VoiceMateFragment.this, getActivity().findViewById(menu.getItemId()), adapter.getItemCount() > 0,
                            v -> {
                                // text1 is the on/off toggle, which onCheckedItemClick already
                                // applied before forwarding the click.
                                if (v.getId() == android.R.id.text1) {
                                    // do nothing
                                } else if (v.getId() == android.R.id.text2) {
                                    // The result may arrive on a background thread, so it goes
                                    // through postSummaryResult.
                                    requestSummary(adapter.getItems(), (code, data) ->
                                            postSummaryResult(code, data));
                                } else if (v.getId() == android.R.id.button1) {
                                    // Asks for confirmation first; only the OK button clears
                                    // history, on the executor, while cancel just closes the
                                    // dialog.
                                    final ButtonAlertBuilder b = new ButtonAlertBuilder(getActivity(), 0);
                                    b.setBannerRes(live.hala.R.drawable.alert_dialog_banner_bkg, live.hala.R.drawable.alert_dialog_banner_img).setIconRes(live.hala.R.drawable.img_edit_big);
                                    final androidx.appcompat.app.AlertDialog d = b.setMessage(live.hala.R.string.summary_clear_history).setTitle(live.hala.R.string.notice).show();
                                    b.setCancelButton(live.hala.R.string.cancel, v3 -> d.dismiss());
                                    b.setActionButtonRes(live.hala.R.string.ok, view2 -> {
                                        d.dismiss();
                                        VoiceMateFragment.clearHistoryAsync(getActivity());
                                    });
                                }
                            });
                    return true;
                }
                return false;
            }

            // requestSummary can call the listener directly on the UI thread for its early
            // returns, or later from sendReportAsync, so the toast is always moved to the UI
            // thread; nothing happens once the activity is gone.
            private void postSummaryResult(int code, Object data) {
                final Activity activity = VoiceMateFragment.this.getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> showSummaryResult(code, activity));
                }
            }

            // Code 0 shows the submitted toast, 103 the not-connected toast, and any other code
            // the try-later toast; skipped when the fragment is no longer added.
            private void showSummaryResult(int code, Activity activity) {
                if (VoiceMateFragment.this.isAdded()) {
                    if (code == 0) {
                        Util.showShortToastRes(activity, live.hala.R.string.abuse_submitted);
                    } else if (code == 103) {
                        Util.showShortToastRes(activity, live.hala.R.string.error_not_connected);
                    } else {
                        Util.showShortToastRes(activity, live.hala.R.string.error_try_later);
                    }
                }
            }

            @Override
            public void onPrepareMenu(@NonNull Menu menu) {
                MenuProvider.super.onPrepareMenu(menu);
            }

            @Override
            public void onMenuClosed(@NonNull Menu menu) {
                MenuProvider.super.onMenuClosed(menu);
            }
        }, getViewLifecycleOwner(), androidx.lifecycle.Lifecycle.State.RESUMED);
        // Hides the keyboard whenever the view lifecycle pauses.
        getViewLifecycleOwner().getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> onLifecycleEvent(editText, source, event));
    }

    /**
     * Reports 103 when not logged in and 0 without sending when fewer than 2 messages exist.
     * Otherwise walks from newest to oldest, skipping empty texts and user messages other than
     * type 6, and stops at 19 messages or once 2000 characters are reached. The limit is checked
     * before adding, so the last message can push the total past it: 1900 plus 300 gives 2200. If
     * the context is gone the listener is never called.
     */
    private void requestSummary(ArrayList<ChatMessage> items, UpdateListener listener) {
        if (!IMWrapper.isLoggedIn()) {
            listener.onUpdate(103, null);
            return;
        }
        if (items == null || items.size() < 2) {
            listener.onUpdate(0, null);
            return;
        }

        int contentSize = 0;
        final int maxNumMsgs = 19;
        final int maxLength = 2000;
        final ArrayList<ChatMessage> filtered = new ArrayList<>(maxNumMsgs);
        for (int i = items.size() - 1; i >= 0; i--) {
            final ChatMessage item = items.get(i);
            if (TextUtils.isEmpty(item.text)) {
                continue;
            }
            if (item.messageType != 6 && item.messageType > 2) {
                continue;
            }
            if (filtered.size() >= maxNumMsgs || contentSize >= maxLength) {
                break;
            }
            filtered.add(item);
            contentSize += item.text.length();
        }
        // Restores oldest-first order for the request after the newest-first scan.
        Collections.reverse(filtered);

        final JSONArray ja = new JSONArray();
        for (ChatMessage item : filtered) {
            try {
                final JSONObject jsonObject = new JSONObject();
                // After filtering, the only user entries left here are type 6 messages.
                if (item.messageType > 2) {
                    jsonObject.put("role", "user");
                } else {
                    jsonObject.put("role", "assistant");
                }
                jsonObject.put("content", item.text);
                ja.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        final JSONObject json = new JSONObject();
        try {
            // The role/content list is sent under the key d, with the same type constant 9 used
            // for chat requests and daily counts.
            json.put("d", ja);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final Context c = getContext();
        if (c != null) {
            VoiceMateManager.sendReportAsync(c, json.toString(), 9, listener);
        }
    }

    /**
     * Immutable form of one provider row; the note JSON is parsed once in the constructor.
     * messageType holds the row's status column: values up to 2 are replies, values above 2 are
     * the user's own messages.
     */
    public static class ChatMessage {
        public final long messageId;
        public final short messageType;
        public final String note;
        public final long timestamp;
        public final String text;
        public final String audioKey;
        public final String audioName;
        public final int noteVersion;

        public ChatMessage(long messageId, short messageType, String note, long timestamp) {
            this.messageId = messageId;
            this.messageType = messageType;
            this.note = note; // format: d=text, k=audio key, n=audio name, vn=note version
            this.timestamp = timestamp;

            String text = "";
            String audioKey = "";
            String audioName = "";
            // Starts at 1 so a note that is not valid JSON counts as hidden; a parsed note without
            // vn gets 0 and is shown. optString yields an empty string for missing keys.
            int noteVersion = 1;
            try {
                final JSONObject jsonObject = new JSONObject(note);
                text = jsonObject.optString("d");
                audioKey = jsonObject.optString("k");
                audioName = jsonObject.optString("n");
                noteVersion = jsonObject.optInt("vn", 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.text = text;
            this.audioKey = audioKey;
            this.audioName = audioName;
            this.noteVersion = noteVersion;
        }

        public boolean isHidden() {
            return this.noteVersion == 1;
        }
    }

    /**
     * Plays one reply at a time. play moves from idle (3) to fetching speech (0) when there is no
     * stored key, or straight to loading audio (1); onPrepared moves loading to playing (2), and
     * stop, completion, error, pause or a newer play call return to 3. Each transition calls
     * onPlaybackChanged with the message id so the subclass can refresh that row, and results of
     * background work are posted to handler and dropped unless their item is still current.
     */
    public abstract static class AudioPlayer {

        // 0: fetching speech, 1: loading audio, 2: playing, 3: idle
        private int state = 3;

        private final Fragment fragment;
        /**
         * The no-argument Handler binds to the constructing thread's looper, which is the main
         * thread in onViewCreated, so posted results reach MediaPlayer and the views on that
         * thread.
         */
        private final Handler handler;
        private final Context context;
        private final MediaPlayer mediaPlayer;
        private PlayItem current = null;
        private boolean loading = false;
        /**
         * Read only in onPrepared, so a speed change made through setSpeed takes effect from the
         * next playback.
         */
        private float speed = 1f;

        public AudioPlayer(Fragment fragment) {
            this.fragment = fragment;
            this.handler = new Handler();
            this.context = fragment.getContext();
            // Starts with the speed of the selected mate; bindProfileHeader updates it whenever
            // the mate changes.
            this.speed = VoiceMateManager.getSpeed(this.context, VoiceMateManager.getSelectedMateId(this.context));
            this.mediaPlayer = new MediaPlayer();
            this.mediaPlayer.setOnErrorListener((mp, what, extra) -> onError(mp, what, extra));
            this.mediaPlayer.setOnCompletionListener(mp -> onCompletion(mp));
            this.mediaPlayer.setOnPreparedListener(mp -> onPrepared(mp));
            // Observes the fragment lifecycle rather than the view's: pausing stops playback, and
            // destroying also releases MediaPlayer.
            fragment.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> onLifecycleChanged(source, event));
        }

        /**
         * Both an empty key and "0" mean there is no stored audio yet.
         */
        public static boolean isEmptyOrZero(String key) {
            return TextUtils.isEmpty(key) || TextUtils.equals("0", key);
        }

        public void setSpeed(float theSpeed) {
            this.speed = theSpeed;
        }

        /**
         * Covers fetching (0) and loading (1), and only for the current message; every other row
         * reports false.
         */
        public boolean isLoading(long messageId) {
            return (current != null) && (current.messageId == messageId) && (state == 1 || state == 0);
        }

        public boolean isPlaying(long messageId) {
            return (current != null) && (current.messageId == messageId) && (state == 2);
        }

        protected abstract void onPlayRequested(long messageId, String key, String name);

        protected abstract void onPlaybackChanged(long messageId, String key);

        /**
         * Returning false makes MediaPlayer also call the completion listener, whose second stop
         * finds current already null and sends no extra notification.
         */
        private boolean onError(MediaPlayer mp, int what, int extra) {
            stop();
            return false;
        }

        private void onCompletion(MediaPlayer mp) {
            stop();
        }

        /**
         * The row is told it is playing before start; the stored speed is applied to the playback
         * parameters each time a file is prepared.
         */
        private void onPrepared(MediaPlayer mp) {
            loading = false;
            state = 2;
            if (null != current) {
                onPlaybackChanged(current.messageId, current.values[0]);
            }
            final PlaybackParams param = mp.getPlaybackParams();
            param.setSpeed(speed);
            mp.setPlaybackParams(param);
            mp.start();
        }

        private void onLifecycleChanged(LifecycleOwner source, androidx.lifecycle.Lifecycle.Event event) {
            if (event.equals(androidx.lifecycle.Lifecycle.Event.ON_DESTROY)) {
                stop();
                mediaPlayer.release();
            } else if (event.equals(androidx.lifecycle.Lifecycle.Event.ON_PAUSE)) {
                stop();
            }
        }

        /**
         * Tapping the message that is already current, in any state, stops it, so the play button
         * acts as a toggle. A different message first stops the current one, which notifies the
         * old row, and then starts the new one.
         */
        public void play(String key, long messageId, String text) {
            if (null == current) {
                current = new PlayItem(new String[]{key, text}, messageId);
            } else {
                if (current.messageId == messageId) { // same message: stop it
                    stop();
                    return;
                }
                // play other message
                stop();
                current = new PlayItem(new String[]{key, text}, messageId);
            }
            // The local reference lets later async callbacks check by identity that this item is
            // still current.
            final PlayItem item = current;
            if (isEmptyOrZero(key)) {
                state = 0;
                fetchAsync(item, text);
            } else {
                state = 1;
                loadAudio(item, key);
            }
            onPlaybackChanged(messageId, key);
        }

        /**
         * reset returns MediaPlayer to idle so it can take a new data source. The old row is
         * notified after current is cleared, so isPlaying and isLoading already report false when
         * it redraws.
         */
        private void stop() {
            final PlayItem item = current;
            mediaPlayer.reset();
            state = 3;
            current = null;
            loading = false;
            if (item != null) {
                onPlaybackChanged(item.messageId, item.values[0]);
            }
        }

        /**
         * Matches by message id only; the key argument is ignored.
         */
        public void stopIfSameId(@SuppressWarnings("unused") String key, long messageId) {
            if (current == null) {
                return;
            }
            if (current.messageId == messageId) {
                stop();
            }
        }

        private void fetchAsync(final PlayItem item, String text) {
            ServerUrls.executor.execute(() -> fetchUrls(text, item));
        }

        /**
         * Runs on the executor; fetchSpeech returns either null or an array of key and name, which
         * is handed back through handler.
         */
        private void fetchUrls(String text, PlayItem item) {
            final String[] urls = VoiceMateManager.fetchSpeech(fragment.getContext(), text);
            handler.post(() -> applyFetchedUrls(item, urls));
        }

        private void applyFetchedUrls(PlayItem item, String[] urls) {
            // The identity check discards stale results, for example when the user tapped another
            // reply while speech was being fetched.
            if (item != current) { // new item was created when fetching urls
                return;
            }
            if (urls == null) {
                stop();
            } else {
                state = 1;
                // Persists the fetched key and name through the subclass before loading the audio.
                onPlayRequested(item.messageId, urls[0], urls[1]);
                loadAudio(item, urls[0]);
            }
        }

        /**
         * Glide's downloadOnly yields a local File; both listener methods return false so Glide
         * completes its normal handling, and submit runs the request without a view target.
         * Results are posted to handler and ignored unless the item is still current.
         */
        private void loadAudio(final PlayItem item, String key) {
            final String url = VoiceMateManager.toFullUrl(key);
            RequestManagers.with(fragment).downloadOnly().load(url).listener(new com.bumptech.glide.request.RequestListener() {
                @Override
                public boolean onLoadFailed(@Nullable com.bumptech.glide.load.engine.GlideException e, Object model, com.bumptech.glide.request.target.Target target, boolean isFirstResource) {
                    handler.post(() -> stopIfCurrent(item));
                    return false;
                }

                @Override
                public boolean onResourceReady(Object resource, Object model, com.bumptech.glide.request.target.Target target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                    return onFileReady((File) resource, model, target, dataSource, isFirstResource);
                }

                public boolean onFileReady(File f, Object model, com.bumptech.glide.request.target.Target target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                    handler.post(() -> playIfCurrent(item, f));
                    return false;
                }

                private void stopIfCurrent(PlayItem item) {
                    if (item == current) {
                        stop();
                    }
                }

                private void playIfCurrent(PlayItem item, File file) {
                    if (item == current) {
                        playFile(file);
                    }
                }
            }).submit();
        }

        /**
         * A missing or zero-length file, or a failure from setDataSource or prepareAsync, falls
         * through to stop, which resets the state to idle and notifies the row.
         */
        private void playFile(File file) {
            mediaPlayer.reset();
            if ((file != null) && (file.length() > 0)) {
                try {
                    mediaPlayer.setDataSource(context, Uri.fromFile(file));
                    mediaPlayer.prepareAsync();
                    loading = true;
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    LogUtil.logInfo(getClass().getSimpleName(), "media player error, illegal state");
                }
            }
            stop();
        }

        /**
         * Compared by reference, so two items for the same message are still different plays.
         */
        private static class PlayItem {
            public final String[] values; // values[0] --> key, values[1] --> msg
            public final long messageId;

            public PlayItem(String[] values, long messageId) {
                this.values = values;
                this.messageId = messageId;
            }
        }
    }

    public static class MessageViewHolder extends RecyclerView.ViewHolder {
        public final ImageView avatarView;
        public final TextView messageView;
        public final TextView timeView;
        public final TextView statusView;
        public final ImageView playButton;

        /**
         * itemMe picks the bubble background; the views are looked up by framework ids, so both
         * item layouts must use them.
         */
        public MessageViewHolder(@NonNull View rootView, boolean itemMe) {
            super(rootView);
            this.avatarView = rootView.findViewById(android.R.id.icon);
            this.timeView = rootView.findViewById(android.R.id.icon2);
            this.messageView = rootView.findViewById(android.R.id.message);
            this.statusView = rootView.findViewById(android.R.id.text1);
            this.playButton = rootView.findViewById(android.R.id.toggle);

            if (itemMe) {
                this.messageView.setBackgroundResource(live.hala.R.drawable.chat_bubble_me);
            } else {
                this.messageView.setBackgroundResource(live.hala.R.drawable.chat_bubble_others);
            }
        }
    }

    /**
     * Binds ChatMessage rows to two layouts and owns the row actions: play, avatar tap and a
     * long-click menu for copy, delete and resend. Stable ids come from message ids, and the play
     * icon is refreshed through a payload so playback changes do not rebind the whole row.
     */
    public static class ChatAdapter extends RecyclerView.Adapter<MessageViewHolder> {
        private final AudioPlayer player;
        private final FragmentActivity activity;
        private final LayoutInflater inflater;
        private final Fragment fragment;
        private final View.OnClickListener clickListener;
        /**
         * Package-private so bindProfileHeader can replace it and then refresh every row.
         */
        String avatarUrl;

        private ArrayList<ChatMessage> items = new ArrayList<>();

        public ChatAdapter(Fragment f, AudioPlayer player, View.OnClickListener clickListener) {
            this.fragment = f;
            this.activity = f.getActivity();
            this.inflater = f.getLayoutInflater();
            this.avatarUrl = VoiceMateManager.getIconUrl(f.getContext());
            this.player = player;
            this.clickListener = clickListener;
            setHasStableIds(true);
        }

        @Override
        public int getItemViewType(int position) {
            final ChatMessage item = items.get(position);
            // Replies (types up to 2) use view type 0; user messages above 2 use 1.
            return (item.messageType <= 2) ? 0 : 1;
        }

        @NonNull
        @Override
        public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final boolean itemMe = (viewType != 0);
            final View rootView = itemMe ?
                    inflater.inflate(live.hala.R.layout.voice_mate_item_chat_me, parent, false) :
                    inflater.inflate(live.hala.R.layout.voice_mate_item_chat_others, parent, false);
            final MessageViewHolder holder = new MessageViewHolder(rootView, itemMe);

            // Only reply rows get a click listener on the play button.
            if (viewType == 0) { // only replies can be played
                holder.playButton.setOnClickListener(v -> onAudioClick(holder, v));
            }
            holder.avatarView.setOnClickListener(v -> onAvatarClick(v));
            holder.itemView.setOnLongClickListener(v -> onItemLongClick(holder, v));

            return holder;
        }

        /**
         * Positions below 0 mean the holder is no longer bound, so the tap is ignored, as are
         * replies without text. When the message has no stored audio and
         * VoiceMateManager.hasRemainingQuota returns true, the daily-limit toast and VIP dialog
         * are shown instead of playing.
         */
        private void onAudioClick(MessageViewHolder holder, View v) {
            final int position = holder.getBindingAdapterPosition();
            if (position >= 0) {
                final ChatMessage item = items.get(position);

                if (!TextUtils.isEmpty(item.text)) {
                    if (AudioPlayer.isEmptyOrZero(item.audioKey) && VoiceMateManager.hasRemainingQuota(activity)) {
                        Util.showShortToastRes(activity, live.hala.R.string.error_daily_limit_reached);
                        VoiceMateManager.showVipDialog(activity);
                        return;
                    }
                    player.play(item.audioKey, item.messageId, item.text);
                }
            }
        }

        private void onAvatarClick(View v) {
            clickListener.onClick(v);
        }

        /**
         * Returns true in every case, including an unbound holder, so the long press is always
         * consumed.
         */
        private boolean onItemLongClick(MessageViewHolder holder, View v) {
            final int position = holder.getBindingAdapterPosition();
            if (position < 0) {
                return true;
            }
            final ChatMessage item = items.get(position);
            String[] options;
            // Only messages with status 4 get a third option, taken from index 3 of the string
            // array.
            if (item.messageType == 4) {
                options = new String[]{
                        fragment.getString(live.hala.R.string.message_copy),
                        fragment.getString(live.hala.R.string.delete),
                        fragment.getResources().getStringArray(live.hala.R.array.message_text_long_click_plus)[3]};
            } else {
                options = new String[]{
                        fragment.getString(live.hala.R.string.message_copy),
                        fragment.getString(live.hala.R.string.delete)};
            }
            new androidx.appcompat.app.AlertDialog.Builder(activity).
                    setItems(options, (dialog1, which) -> {
                        if (which == 0) {
                            // Copying is offered to everyone but only works for VIP users; others
                            // see the VIP dialog.
                            if (VoiceMateManager.isVip(activity)) {
                                ChatDataHelper.copyToClipboard(fragment.getActivity(), item.text);
                            } else {
                                VoiceMateManager.showVipDialog(fragment.getActivity());
                            }
                        } else if (which == 1) { // delete
                            // Stops playback first if this message is the one playing, then hides
                            // the row on the executor.
                            player.stopIfSameId(item.audioKey, item.messageId);
                            VoiceMateFragment.hideMessageAsync(activity, item);
                        } else if (which == 2) { // resend as it was failed to get response
                            // Sends the text again as a new message using the current list as
                            // history; the failed row is left as it was, and error codes go to
                            // onSendFailed.
                            runChatRequest(fragment, getItems(), item.text, (ecode, edata) ->
                                    onSendFailed(ecode, edata));
                        }
                    }).show();
            return true;
        }

        @Override
        public void onBindViewHolder(@NonNull MessageViewHolder holder,
                      int position) {
            bindMessage(holder, position);
        }

        @Override
        public void onBindViewHolder(@NonNull MessageViewHolder holder, int position, @NonNull List<Object> payloads) {
            bindPayload(holder, position, payloads);
        }

        public ArrayList<ChatMessage> getItems() {
            return items;
        }

        /**
         * Replaces the list reference and rebinds everything; this is the same list handed to
         * runChatRequest as history.
         */
        public void setItems(ArrayList<ChatMessage> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        /**
         * Clamps the range to the list, so the first position -1 returned when nothing is laid out
         * starts at 0; with visible rows 3 to 7 and 6 items, only positions 3 to 5 are checked.
         * The first match gets the payload.
         */
        public void flashPlayingItem(long messageId, int visibleStart, int visibleEnd) {
            for (int i = Math.max(0, visibleStart); i < Math.min(visibleEnd + 1, items.size()); i++) {
                if (items.get(i).messageId == messageId) {
                    notifyItemChanged(i, PAYLOAD_PLAY_EVENT);
                    break;
                }
            }
        }

        private static final String PAYLOAD_PLAY_EVENT = "pevent";

        /**
         * User rows show a delivery status and tinted badge; reply rows show the mate avatar and a
         * play icon that reflects the player state.
         */
        public void bindMessage(@NonNull MessageViewHolder holder, int position) {
            // bind new or updated message in list
            final ChatMessage item = items.get(position);
            holder.messageView.setText(item.text);
            // Status 5 shows sent, 4 send failed, 3 and 6 read; any other value shows no text with
            // the read colour.
            if (item.messageType > 2) { // me

                VoiceMateManager.loadMateAvatar(fragment, holder.avatarView);
                final int color;

                if (item.messageType == 5) {
                    holder.statusView.setText(live.hala.R.string.msg_status_sent);
                    color = activity.getResources().getColor(live.hala.R.color.stat_sent);
                } else if (item.messageType == 4) {
                    holder.statusView.setText(live.hala.R.string.msg_status_send_failed);
                    color = activity.getResources().getColor(live.hala.R.color.stat_failed);
                } else if (item.messageType == 3) {
                    holder.statusView.setText(live.hala.R.string.msg_status_read);
                    color = activity.getResources().getColor(live.hala.R.color.stat_read);
                } else if (item.messageType == 6) {
                    holder.statusView.setText(live.hala.R.string.msg_status_read);
                    color = activity.getResources().getColor(live.hala.R.color.stat_read);
                } else {
                    holder.statusView.setText("");
                    color = activity.getResources().getColor(live.hala.R.color.stat_read);
                }
                // The tint is applied only when the status view has a background drawable.
                if (holder.statusView.getBackground() != null) {
                    holder.statusView.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                }
            } else {
                RequestManagers.with(fragment).
                        load(avatarUrl).
                        circleCrop().
                        into(holder.avatarView);
                // Loading and playing share the same animated drawable, obtained and started on
                // each bind; other states show the static icon.
                if (player.isLoading(item.messageId)) {
                    // audio is being loaded, show the audio animation
                    final AnimationDrawable _ade = (AnimationDrawable) ThemeHelper.getResourceDrawable(activity, live.hala.R.drawable.chat_audio_play);
                    holder.playButton.setImageDrawable(_ade);
                    _ade.start();
                } else if (player.isPlaying(item.messageId)) {
                    final AnimationDrawable _ade = (AnimationDrawable) ThemeHelper.getResourceDrawable(activity, live.hala.R.drawable.chat_audio_play);
                    holder.playButton.setImageDrawable(_ade);
                    _ade.start();
                } else {
                    holder.playButton.setImageResource(live.hala.R.drawable.chat_audio_play_static);
                }
            }
            // The first row always shows its time; a later row shows it only when it is more than
            // 480000 ms (8 minutes) after the previous one, so 10:00:00 then 10:09:00 shows a time
            // and 10:05:00 does not.
            if (position == 0) {
                holder.timeView.setText(Util.formatSameDayTime(item.timestamp, ServerTime.getServerTime()));
                holder.timeView.setVisibility(View.VISIBLE);
            } else if (item.timestamp - items.get(position - 1).timestamp > 480000L) {
                holder.timeView.setText(Util.formatSameDayTime(item.timestamp, ServerTime.getServerTime()));
                holder.timeView.setVisibility(View.VISIBLE);
            } else {
                holder.timeView.setVisibility(View.GONE);
            }
        }

        /**
         * Handles exactly one play-event payload by updating just the play icon.
         */
        public void bindPayload(@NonNull MessageViewHolder holder, int position, @NonNull List<Object> payloads) {
            // update the play icon in an already bound view
            if (payloads.size() == 1 && PAYLOAD_PLAY_EVENT.equals(payloads.get(0))) {
                final ChatMessage item = items.get(position);
                if (player.isLoading(item.messageId)) {
                    final AnimationDrawable _ade = (AnimationDrawable) ThemeHelper.getResourceDrawable(activity, live.hala.R.drawable.chat_audio_play);
                    holder.playButton.setImageDrawable(_ade);
                    _ade.start();

                } else if (player.isPlaying(item.messageId)) {
                    final AnimationDrawable _ade = (AnimationDrawable) ThemeHelper.getResourceDrawable(activity, live.hala.R.drawable.chat_audio_play);
                    holder.playButton.setImageDrawable(_ade);
                    _ade.start();

                } else {
                    holder.playButton.setImageResource(live.hala.R.drawable.chat_audio_play_static);
                }
            } else {
                // The base three-argument method falls back to the full two-argument bind, so any
                // other or combined payload list redraws the whole row.
                super.onBindViewHolder(holder, position, payloads);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            // Stable ids must be unique per row; provider row ids serve as message ids.
            return items.get(position).messageId;
        }

        /**
         * The listener runs on the executor thread, so the result is moved to the UI thread, and
         * dropped if the activity is gone.
         */
        private void onSendFailed(int ecode, Object edata) {
            final Activity context = fragment.getActivity();
            if (context == null) {
                return;
            }
            context.runOnUiThread(() -> showSendError(ecode, context));
        }

        /**
         * Code 0 needs no message. 103 shows not connected, 122 the daily-limit toast plus the VIP
         * dialog, 1013 message too long, and any other code the invalid-message toast.
         */
        private static void showSendError(int ecode, Activity context) {
            if (ecode == 0) {
                return;
            }
            if (ecode == 103) {
                Util.showShortToastRes(context, live.hala.R.string.error_not_connected);
            } else {
                if (ecode == 122) {
                    Util.showLongToastRes(context, live.hala.R.string.voice_mate_daily_limit_reached);
                    VoiceMateManager.showVipDialog((FragmentActivity) context);
                } else if (ecode == 1013) {
                    Util.showShortToastRes(context, live.hala.R.string.error_msg_too_long);
                }
                else {
                    Util.showShortToastRes(context, live.hala.R.string.error_invalid);
                }
            }
        }
    }

    /**
     * Builds the options popup: the on/off toggle, the summary item and, when history exists, the
     * clear item. Each item forwards its view to the listener, which tells them apart by id, and
     * then closes the popup.
     */
    private static void showPopupMenu(Fragment fragment, View anchor, boolean hasItems, View.OnClickListener listener) {
        final PopupWindow popupWindow = new PopupWindow(fragment.getActivity());
        popupWindow.setAnimationStyle(live.hala.R.style.PopupAnimation);
        final View rootView = fragment.getLayoutInflater().inflate(live.hala.R.layout.popup_menu, (ViewGroup) fragment.getView(), false);
        // Set background color for rootView
        Drawable background = rootView.getBackground();
        if (ThemeHelper.hasTheme()) {
            // The header colour is scaled by 0.88 and its alpha byte forced to 0xff before
            // tinting; the drawable is then set to alpha 223 of 255.
            background.setColorFilter(Util.scaleColor(ThemeHelper.getTheme().accentColor, 0.88f) | 0xff000000,
                    PorterDuff.Mode.SRC_ATOP);
        } else {
            background.setColorFilter(Util.scaleColor(fragment.getResources().getColor(live.hala.R.color.bkg_header), 0.88f) | 0xff000000,
                    PorterDuff.Mode.SRC_ATOP);
        }
        background.setAlpha(223);
        rootView.setBackground(background);

        final CheckedTextView enabledView = rootView.findViewById(android.R.id.text1);
        enabledView.setChecked(VoiceMateManager.enabled);
        final StateListDrawable sl = new StateListDrawable();
        sl.addState(new int[]{android.R.attr.state_checked},
                fragment.getResources().getDrawable(live.hala.R.drawable.check_mark));
        enabledView.setCheckMarkDrawable(sl);
        // The checked item flips the shared enabled flag itself before forwarding the click.
        enabledView.setOnClickListener(v -> onCheckedItemClick(enabledView, listener, popupWindow, v));

        rootView.findViewById(android.R.id.text2).setOnClickListener(v ->
                onTextItemClick(listener, popupWindow, v));

        // The clear item is hidden when there is no history to clear.
        if (hasItems) {
            rootView.findViewById(android.R.id.button1).setOnClickListener(v ->
                    onButtonItemClick(listener, popupWindow, v));
        } else {
            rootView.findViewById(android.R.id.button1).setVisibility(View.GONE);
        }
        // A transparent background together with outside touches and focus lets a tap outside the
        // popup dismiss it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setContentView(rootView);
        if (Util.isRtlLayout(fragment.getActivity())) {
            // Measuring with unspecified specs gives the width needed for the negative x offset,
            // which shifts the popup left by its own width in RTL layouts; both branches drop it
            // 10 dp below the anchor.
            rootView.measure(0, 0); // Measure the unspecified size so pop menu show correct position on RTL
            popupWindow.showAsDropDown(anchor, -rootView.getMeasuredWidth(), Util.dpToPx(fragment.getActivity(), 10));
        } else {
            popupWindow.showAsDropDown(anchor, 0, Util.dpToPx(fragment.getActivity(), 10));
        }
    }

    /**
     * Flips the global VoiceMateManager.enabled flag and the check mark together so they stay in
     * step, then forwards the click and closes the popup.
     */
    private static void onCheckedItemClick(CheckedTextView enabledView, View.OnClickListener listener, PopupWindow popupWindow, View v) {
        if (VoiceMateManager.enabled) {
            VoiceMateManager.enabled = false;
            enabledView.setChecked(false);
        } else {
            VoiceMateManager.enabled = true;
            enabledView.setChecked(true);
        }
        listener.onClick(v);
        popupWindow.dismiss();
    }

    private static void onTextItemClick(View.OnClickListener listener, PopupWindow popupWindow, View v) {
        listener.onClick(v);
        popupWindow.dismiss();
    }

    private static void onButtonItemClick(View.OnClickListener listener, PopupWindow popupWindow, View v) {
        listener.onClick(v);
        popupWindow.dismiss();
    }

    public static void runChatRequest(Fragment fragment, ArrayList<ChatMessage> items, String msg, UpdateListener listener) {
        // The context is read on the calling thread before the hop to the executor.
        final Context c = fragment.getContext();
        ServerUrls.executor.execute(() -> sendChatRequest(listener, msg, items, c, fragment));
    }

    /**
     * Runs on the executor and reports through listener: 103 when not logged in or no mate is
     * selected, 1013 for messages longer than 3000 characters, 122 at the daily limit. When items
     * is null, history is read from the provider and the outcome is reported later as 0 or 128;
     * when items is given, 0 is reported as soon as the pending row exists, and a failed request
     * only changes the row status to 4.
     */
    private static void sendChatRequest(UpdateListener listener, String msg, ArrayList<ChatMessage> items, Context c, Fragment fragment) {
        if (!IMWrapper.isLoggedIn()) {
            listener.onUpdate(103, null);
            return;
        }

        // A missing mate is reported with the same code 103 as being logged out.
        if (VoiceMateManager.liveMate.getValue() == null) {
            listener.onUpdate(103, null);
            return;
        } else if (msg.length() > 3000) {
            listener.onUpdate(1013, null);
            return;
        }

        final boolean queryHistory = (items == null);
        if (queryHistory) {
            final Uri uri = AimPadContract.CONTENT_URI.buildUpon().
                    appendPath("title").
                    appendPath("" + 739122771).build();

            // init history
            final Cursor cursor = c.getContentResolver().query(uri, ChatActivity.MESSAGE_PROJECTION, null, null, null);
            // Reads with the same projection as the loader, so readMessages sees the same column
            // order.
            items = readMessages(cursor);
            cursor.close();
        }

        // Captured once and reused in every later updateMessageStatus call for the message
        // inserted below.
        final long timestamp = ServerTime.getServerTime();
        if (hasReachedDailyLimit(c)) {
            listener.onUpdate(122, null);
            return;
        }
        // History gets what the new message leaves of 2000 characters: a 500-character message
        // leaves 1500. As in requestSummary, only replies and type 6 user messages count, at most
        // 19, checked before each add, so 1400 plus a 300-character reply gives 1700.
        final int availableSpace = 2000 - msg.length();
        final int maxNumMessages = 19;

        final ArrayList<ChatMessage> history = new ArrayList<>(maxNumMessages);
        int contentSize = 0;
        for (int i = items.size() - 1; i >= 0; i--) {
            final ChatMessage item = items.get(i);
            if (TextUtils.isEmpty(item.text)) {
                continue;
            }
            if (item.messageType != 6 && item.messageType > 2) {
                continue;
            }
            if (history.size() >= maxNumMessages || contentSize >= availableSpace) {
                break;
            }
            history.add(item);
            contentSize += item.text.length();
        }

        final Pair pair = (Pair) VoiceMateManager.liveMate.getValue();
        // Falls back to voice "1" when no mate is selected.
        final String voice = (pair == null) ? "1" : ((VoiceMateManager.VoiceMateEntry) pair.second).voice;
        final int type = (pair != null && pair.second != null) ? ((VoiceMateManager.VoiceMateEntry) pair.second).type : 0;
        final JSONObject jo = new JSONObject();
        try {
            jo.put("d", msg);
            jo.put("k", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String note = jo.toString();

        // Inserted with status 5 before the network call, so the message appears as sent while
        // waiting for the reply.
        ChatDataHelper.insertMessage(c, "chatgpt", note, (short) 5, timestamp);

        // When the user supplied the list, 0 is reported right away so the input can be cleared.
        if (!queryHistory) {// user caused the reloading
            listener.onUpdate(0, null);
        }

        // Restores oldest-first order; the new message is appended last as a user turn.
        Collections.reverse(history);
        final ArrayList<Pair> conversation = new ArrayList<>();
        for (ChatMessage item : history) {
            if (item.messageType > 2) {
                conversation.add(new Pair("user", item.text));
            } else {
                conversation.add(new Pair("assistant", item.text));
            }
        }
        conversation.add(new Pair("user", msg));

        final String[] response = VoiceMateManager.requestChat(c, conversation, 9, voice);
        // A null response marks the pending message as failed (4), which gives it the resend
        // option.
        if (response == null) {
            ChatDataHelper.updateMessageStatus(c.getContentResolver(), "chatgpt",
                    (short) 4, timestamp);
            if (queryHistory) {
                listener.onUpdate(128, null);
            }
        } else {
            // success
            final JSONObject reply = new JSONObject();
            try {
                reply.put("d", response[0]);
                reply.put("k", response[1]);
                reply.put("n", response[2]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // JSONObject.put with a null value removes the key, so any null part of the response
            // leaves fewer than 3 keys and is treated as a failure.
            if (reply.length() == 3) {
                // On success the user's message becomes 6, which lets it into later histories, and
                // the reply is stored as type 1 at a fresh server time, which makes it eligible
                // for autoplay.
                ChatDataHelper.updateMessageStatus(c.getContentResolver(), "chatgpt",
                        (short) 6, timestamp);
                ChatDataHelper.insertMessage(c, "chatgpt", reply.toString(), (short) 1,
                        ServerTime.getServerTime());

                // update daily req count after got response
                VoiceMateManager.incrementDailyCount(c, 9, type);
                if (queryHistory) {
                    listener.onUpdate(0, null);
                }

                // When the fragment is no longer added, settings are refreshed with true.
                if (!fragment.isAdded()) {
                    VoiceMateManager.updateSettings(c, true);
                }
            } else {
                ChatDataHelper.updateMessageStatus(c.getContentResolver(), "chatgpt", (short) 4,
                        timestamp);
                if (queryHistory) {
                    listener.onUpdate(128, null);
                }
            }
        }
    }

    private void onLifecycleEvent(EditText editText, LifecycleOwner source, androidx.lifecycle.Lifecycle.Event event) {
        if (event.equals(androidx.lifecycle.Lifecycle.Event.ON_PAUSE)) {
            hideKeyboard(editText);
        }
    }

    /**
     * An empty input launches speech recognition, whose result only fills the field; text in the
     * field is sent with the current list as history. A failure to launch is shown as a toast with
     * the exception message.
     */
    private void onSendClicked(EditText editText, androidx.activity.result.ActivityResultLauncher vc, ChatAdapter adapter, View v) {
        if (TextUtils.isEmpty(editText.getText().toString())) { // speech to text
            final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());

            try {
                vc.launch(intent);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), " " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } else { // send message
            final String text = editText.getText().toString();
            runChatRequest(VoiceMateFragment.this,
                    adapter.getItems(), text, (ecode, edata) ->
                            onSendResult(editText, ecode, edata));
        }
    }

    /**
     * The result can arrive on the executor thread, so the handling moves to the UI thread and is
     * skipped if the activity is gone.
     */
    private void onSendResult(EditText editText, int ecode, Object data) {
        final FragmentActivity context = getActivity();
        if (context == null) {
            return;
        }
        context.runOnUiThread(() -> showErrorForCode(ecode, editText, context));
    }

    /**
     * Code 0 clears the input; 103, 122 and 1013 show their own messages, with 122 also opening
     * the VIP dialog, and any other code shows the invalid-message toast.
     */
    private static void showErrorForCode(int ecode, EditText editText, FragmentActivity context) {
        if (ecode == 0) { // clear input edit text
            editText.setText("");
        } else {
            if (ecode == 103) {
                Util.showShortToastRes(context, live.hala.R.string.error_not_connected);
            } else if (ecode == 122) {
                Util.showLongToastRes(context, live.hala.R.string.voice_mate_daily_limit_reached);
                VoiceMateManager.showVipDialog(context);
            } else if (ecode == 1013) {
                Util.showShortToastRes(context, live.hala.R.string.error_msg_too_long);
            } else {
                Util.showShortToastRes(context, live.hala.R.string.error_invalid);
            }
        }
    }

    /**
     * A cancelled recognition or one without data leaves the input unchanged; otherwise the first
     * match replaces the text, and an empty match list clears it.
     */
    private static void onSpeechResult(EditText editText, ActivityResult result) {
        if (result == null ||
                result.getResultCode() != Activity.RESULT_OK ||
                result.getData() == null) {
            return;
        }

        final ArrayList<String> match =
                result.getData().getStringArrayListExtra(
                        RecognizerIntent.EXTRA_RESULTS);
        editText.setText((match.size() == 0) ?
                "" : match.get(0));
    }

    /**
     * Only the send action is consumed; other IME actions keep their default handling.
     */
    private static boolean handleEditorAction(ImageView bt_action, TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            bt_action.performClick();
            return true;
        }
        return false;
    }

    private static void enableShowVoiceIcon(ImageView imageView, EditText editText) {
        if (TextUtils.isEmpty(editText.getText().toString())) {
            imageView.setImageResource(live.hala.R.drawable.bt_voice);
        } else {
            imageView.setImageResource(live.hala.R.drawable.bt_send);
        }
    }

    /**
     * Runs for each new mate value: updates the player speed, the intro text and its 80 dp
     * circle-cropped icon, then gives the adapter the new avatar path and rebinds every row.
     */
    private void bindProfileHeader(AudioPlayer player, TextView textViewEmpty, ChatAdapter adapter, Pair pair) {
        final VoiceMateManager.VoiceMateEntry entry = (VoiceMateManager.VoiceMateEntry) pair.second;
        player.setSpeed(VoiceMateManager.getSpeed(getContext(), entry.mateId));
        textViewEmpty.setText(entry.getIntroText(getActivity()));
        final int width = Util.dpToPx(getActivity(), 80);
        RequestManagers.with(this).
                load(VoiceMateManager.getIconUrl(getActivity())).
                circleCrop().
                apply(new com.bumptech.glide.request.RequestOptions().
                        override(width, width)).
                into(new ChatIconTarget(this, textViewEmpty));
        adapter.avatarUrl = entry.getIconPath(getContext());
        adapter.notifyDataSetChanged();
    }

    /**
     * Subtracts the second inset value from the first and clamps at zero, so 900 and 120 give a
     * 780-pixel spacer; the layout is updated only when the height changes.
     */
    private static void applyHeightOffset(View keyboardSpace, int[] insets) {
        final int heightOffset = Math.max(0, insets[0] - insets[1]);
        final ViewGroup.LayoutParams lp = keyboardSpace.getLayoutParams();
        if (lp.height != heightOffset) {
            lp.height = heightOffset;
            keyboardSpace.setLayoutParams(lp);
        }
    }

    /**
     * Only the bottom padding is set, which also resets any other padding on the root view to
     * zero.
     */
    private static void applyBottomPadding(View view, int[] insets) {
        view.setPadding(0, 0, 0, insets[1]);
        view.requestLayout();
    }
}
