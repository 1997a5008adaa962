/*
 * Shows a dialog that lists saved notes from the notes content provider. Each row has a title that
 * expands, a play button that downloads and plays its audio, and a delete button. onCreate runs
 * loadFavourites on a background executor and posts the list to the favourites LiveData, which
 * onViewCreated observes to fill FavouriteAdapter. FavouritePlayer owns the single MediaPlayer,
 * the current item and the play state, and posts every state change to stateData; the fragment
 * relays these to the adapter so it can redraw play icons. Deletion updates storage on the
 * executor, then on the UI thread publishes a fragment result, removes the row and stops that
 * item's playback.
 */
package com.renlevik.plugin.voicemate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.RequestManagers;
import app.chat.ServerUrls;

import app.theme.ThemeHelper;

import app.util.LogUtil;
import app.util.Util;

import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.IMWrapper;

import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import notesdb.AimPadContract;

import org.json.JSONException;
import org.json.JSONObject;

public class FavouriteDialog extends androidx.fragment.app.DialogFragment {
    // Playback states shared by the player and the adapter.
    private static final int STATE_DOWNLOADING = 1;
    private static final int STATE_PREPARING = 2;
    private static final int STATE_PLAYING = 3;
    /**
     * STATE_COMPLETE also serves as the idle state: the player and the adapter both start in it,
     * and currentItem is null whenever the player is in it.
     */
    private static final int STATE_COMPLETE = 4;

    /**
     * Filled by loadFavourites on the executor thread; onViewCreated hands each value to updateEmptyState,
     * which swaps the adapter's list.
     */
    private final MutableLiveData favourites = new MutableLiveData();


    /**
     * Runs on the executor thread, which is why it uses postValue rather than setValue. The query
     * matches two fixed selection values, newest first by _id. A row whose note column is not
     * valid JSON is logged and skipped, so the list can be shorter than the cursor.
     */
    private void loadFavourites(Context context) {
        final Cursor c = context.getContentResolver().query(AimPadContract.CONTENT_URI, null, "title=? and myself=?", new String[]{String.valueOf(420456104), String.valueOf(2)}, "_id desc");
        final ArrayList<FavouriteItem> items = new ArrayList<>(c.getCount());
        // On an empty cursor, moveToFirst leaves the position past the end, so isAfterLast is true
        // at once and an empty list is posted.
        c.moveToFirst();
        while (!c.isAfterLast()) {
            try {
                items.add(new FavouriteItem(c));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            c.moveToNext();
        }
        favourites.postValue(items);
        c.close();
    }

    /**
     * The JSON in the note column supplies every field except time. Missing keys become "" or 0,
     * and name falls back to "1". No equals is defined, so indexOf and the adapter's HashSet
     * compare by identity. A reload therefore produces instances that do not match the old ones.
     */
    private static class FavouriteItem {
        public final long time;
        public final String title;
        public final String key;
        public final int type;
        public final String name;

        public FavouriteItem(Cursor c) throws JSONException {
            final JSONObject config = new JSONObject(c.getString(c.getColumnIndex("note")));
            this.time = c.getLong(c.getColumnIndex("created"));
            this.title = config.optString("d");
            this.key = config.optString("k");
            this.type = config.optInt("gt");
            this.name = config.optString("n", "1");
        }
    }


    /**
     * The title view's direct parent must be a SimpleExpandableViewGroup, or the cast in the
     * constructor throws.
     */
    private static class FavouriteViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final ImageView playIcon;
        public final ImageView actionIcon;
        public final SimpleExpandableViewGroup expandView;
        public final View deleteButton;


        public FavouriteViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(android.R.id.text1);
            expandView = (SimpleExpandableViewGroup) titleView.getParent();
            actionIcon = itemView.findViewById(android.R.id.selectedIcon);
            playIcon = itemView.findViewById(android.R.id.button1);
            deleteButton = itemView.findViewById(android.R.id.button2);
        }

    }

    /**
     * The pair's second element must be a VoiceMateEntry. Its intro text becomes the label, and
     * the mate icon is circle-cropped to iconSize pixels and handed to ThumbnailTarget, which
     * draws it above the text.
     */
    private void bindThumbnail(TextView view, int iconSize, androidx.core.util.Pair ta) {
        view.setText(((VoiceMateManager.VoiceMateEntry) ta.second).getIntroText(getActivity()));
        RequestManagers.with(getActivity()).load(VoiceMateManager.getIconUrl(getActivity())).circleCrop().override(iconSize).into(new ThumbnailTarget(this, view));
    }


    /**
     * currentItem is read when the posted value arrives, not when it was posted. The adapter
     * therefore gets the player's item at delivery time, paired with the posted state.
     */
    private static void applyPlayState(FavouriteAdapter adapter, FavouritePlayer player, Integer i) {
        adapter.setPlayingItem(player.currentItem, i);
    }

    /**
     * The empty view is visible exactly when the list has no items. The adapter's list is then
     * replaced as a whole.
     */
    private static void updateEmptyState(TextView empty, FavouriteAdapter adapter, ArrayList<FavouriteItem> items) {
        empty.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);
        adapter.setItems(items);
    }



    private void onCloseClicked(View v) {
        dismiss();
    }

    /**
     * Does nothing unless a user is logged in. The tag "vmfavdlg" identifies the dialog in the
     * activity's fragment manager.
     */
    public static void showFavouriteDialog(FragmentActivity la) {
        if(!IMWrapper.isLoggedIn()){
            return;
        }
        FavouriteDialog dialog = new FavouriteDialog();
        dialog.show(la.getSupportFragmentManager(), "vmfavdlg");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loading starts here, before any view exists. LiveData keeps the last posted list and
        // hands it to the observer that onViewCreated registers later, so a fast load is not lost.
        setStyle(STYLE_NO_FRAME, live.hala.R.style.Theme_Transparent);
        final Context context = getContext();
        if (context != null) {
            ServerUrls.executor.execute(() -> loadFavourites(context));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Dims the background to 0.65 and lets a touch outside the dialog cancel it.
        Util.setDialogDimAmount(getDialog(), 0.65F);
        getDialog().setCanceledOnTouchOutside(true);
        final View view = inflater.inflate(live.hala.R.layout.voice_mate_layout_favourite_list, container, false);
        view.setBackgroundResource(live.hala.R.drawable.bkg_voice_mate);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // In portrait the width is the screen width minus 30dp and the height is 600dp. Otherwise
        // the window is a square whose side is the shorter display side minus 30dp. For example,
        // at 3x density on 2340x1080 pixels, 30dp is 90px and the square is 990x990.
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            getDialog().getWindow().setLayout(Util.getScreenWidth(getActivity()) - Util.dpToPx(getActivity(), 30), Util.dpToPx(getActivity(), 600));
        } else {
            final int[] ss = Util.getDisplayMetricsSize(getActivity());
            getDialog().getWindow().setLayout(Math.min(ss[0], ss[1]) - Util.dpToPx(getActivity(), 30), Math.min(ss[0], ss[1]) - Util.dpToPx(getActivity(), 30));
        }
        final TextView emptyView = view.findViewById(live.hala.R.id.tv_empty_list);
        int iconSize = Util.dpToPx(getActivity(), 80);
        // Observing with the view lifecycle refreshes the empty view's text and icon whenever the
        // current mate changes, and stops when the view is destroyed.
        VoiceMateManager.liveMate.observe(getViewLifecycleOwner(), ta -> bindThumbnail(emptyView, iconSize, (androidx.core.util.Pair) ta));

        RecyclerView rv = view.findViewById(live.hala.R.id.list_hotlist);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        // The player must be created here, after the view exists, because its constructor
        // registers on getViewLifecycleOwner().
        final FavouritePlayer player = new FavouritePlayer(this);
        // onListChanged only ever shows the empty view. Within the dialog the list only shrinks,
        // through deletion, so hiding is left to updateEmptyState.
        final FavouriteAdapter adapter = new FavouriteAdapter(this, player) {
            @Override
            protected void onListChanged(int size) {
                if (size == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        };
        player.stateData.observe(getViewLifecycleOwner(), i -> applyPlayState(adapter, player, (Integer) i));

        favourites.observe(getViewLifecycleOwner(), items -> updateEmptyState(emptyView, adapter, (ArrayList<FavouriteItem>) items));
        rv.setAdapter(adapter);
        view.findViewById(live.hala.R.id.bt_close).setOnClickListener(this::onCloseClicked);

    }

    /**
     * Holds a small state machine. togglePlay moves COMPLETE to DOWNLOADING; a finished download
     * moves it to PREPARING; the prepared callback moves it to PLAYING; completion, error, pause,
     * stop or a repeat toggle return it to COMPLETE. Every change is posted to stateData. Download
     * callbacks compare currentItem by identity, so results for a track that is no longer current
     * are ignored.
     */
    private static class FavouritePlayer {
        private int player_state = STATE_COMPLETE;
        public MutableLiveData stateData = new MutableLiveData();
        public FavouriteItem currentItem = null;
        private final MediaPlayer player;
        private final Handler handler;
        private final Fragment fragment;
        private final Context context;
        private boolean released = false;

        public FavouritePlayer(Fragment df) {
            this.player = new MediaPlayer();
            // Built on the main thread in onViewCreated, so download callbacks posted here change state on
            // the same thread as clicks.
            this.handler = new Handler();
            this.fragment = df;
            this.context = df.getContext();
            this.player.setOnCompletionListener(this::onPlayerCompletion);
            this.player.setOnErrorListener(this::onPlayerError);
            this.player.setOnPreparedListener(mp -> onPlayerPrepared(df, mp));
            // Ties playback to the dialog's view: pausing stops any active track, and destroying
            // releases the MediaPlayer. After that, released makes later calls skip reset.
            this.fragment.getViewLifecycleOwner().getLifecycle().addObserver((LifecycleEventObserver) this::onLifecycleChanged);
        }

        private void onPlayerCompletion(MediaPlayer mp) {
            player_state = STATE_COMPLETE;
            currentItem = null;
            player.reset();
            stateData.postValue(player_state);
        }

        private boolean onPlayerError(MediaPlayer mp, int what, int extra) {
            player_state = STATE_COMPLETE;
            currentItem = null;
            player.reset();
            stateData.postValue(player_state);
            // Returning false makes MediaPlayer also call the completion listener, which repeats
            // the same reset and post.
            return false;
        }

        private void onPlayerPrepared(Fragment df, MediaPlayer mp) {
            // When df.isAdded() is false, the prepared track is dropped instead of started.
            if (df.isAdded()) {
                player_state = STATE_PLAYING;
                mp.start();
            } else {
                player_state = STATE_COMPLETE;
                currentItem = null;
                player.reset();
            }
            stateData.postValue(player_state);
        }


        private void onLifecycleChanged(LifecycleOwner owner, Lifecycle.Event event) {
            // Only acts when something is active, so an idle pause posts nothing. A download still
            // in flight is then ignored, because currentItem is null.
            if (event.equals(Lifecycle.Event.ON_PAUSE)) {
                if (player_state != STATE_COMPLETE) {
                    player_state = STATE_COMPLETE;
                    currentItem = null;
                    player.reset();
                    stateData.postValue(player_state);
                }
            } else if (event.equals(Lifecycle.Event.ON_DESTROY)) {
                player.release();
                released = true;
            }
        }

        /**
         * Stops only when the given track is the one currently downloading, preparing or playing.
         * Any other track is left alone.
         */
        public void stopItem(final FavouriteItem track) {
            if (track == null || TextUtils.isEmpty(track.key)) {
                return;
            }
            if (track == currentItem && player_state != STATE_COMPLETE) {
                currentItem = null;
                player_state = STATE_COMPLETE;
                if (!released) {
                    player.reset();
                }
                stateData.postValue(player_state);
            }
        }

        /**
         * Keys that are empty or "0" cannot be played; the adapter hides their play icon for the
         * same reason. Tapping the current track stops it. A download is not cancelled here, but
         * its callback finds currentItem changed and does nothing. Tapping another track makes it
         * current and sets DOWNLOADING, resetting the player if something was preparing or
         * playing.
         */
        public void togglePlay(FavouriteItem track) {
            if (track == null || TextUtils.isEmpty(track.key)) {
                return;
            }
            if (TextUtils.equals(track.key, "0")) {
                return;
            }
            if (track == currentItem) {
                if (player_state == STATE_DOWNLOADING) {
                    currentItem = null;
                    player_state = STATE_COMPLETE;
                } else if (player_state == STATE_PREPARING || player_state == STATE_PLAYING) {
                    currentItem = null;
                    player_state = STATE_COMPLETE;
                    if (!released) {
                        player.reset();
                    }
                }
            } else {
                // A download for an earlier track is already running. Only currentItem is
                // switched, so the earlier result is ignored when it arrives, while a new download
                // for this track is still submitted below.
                if (player_state == STATE_DOWNLOADING) {
                    currentItem = track;
                } else if (player_state != STATE_PREPARING && player_state != STATE_PLAYING) {
                    currentItem = track;
                    player_state = STATE_DOWNLOADING;
                } else {
                    currentItem = track;
                    player_state = STATE_DOWNLOADING;
                    if (!released) {
                        player.reset();
                    }
                }
            }
            stateData.postValue(player_state);
            if (player_state == STATE_DOWNLOADING) {
                // downloadOnly yields a cached File rather than a decoded image. Both callbacks
                // post to the main-thread handler, so state changes never race with clicks.
                RequestManagers.with(fragment).downloadOnly().load(VoiceMateManager.toFullUrl(track.key)).listener(new com.bumptech.glide.request.RequestListener() {
                    public boolean f(File resource, Object model, Target target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                        handler.post(() -> prepare(track, resource));
                        // Returning false lets Glide go on to notify its target as usual.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Object resource, Object model, Target target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                        return f((File) resource, model, target, dataSource, isFirstResource);
                    }

                    private void prepare(FavouriteItem currentTrack, File file) {
                        // The download finished for a track the user has since stopped or
                        // replaced, so the file is not played.
                        if (currentItem != currentTrack) {
                            return;
                        }
                        try {
                            player_state = STATE_PREPARING;
                            if (released) {
                                return;
                            }
                            player.reset();
                            player.setDataSource(context, Uri.fromFile(file));
                            // Preparation is asynchronous; onPlayerPrepared then moves the state
                            // to PLAYING and starts playback.
                            player.prepareAsync();
                            stateData.postValue(player_state);
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                            LogUtil.logInfo(getClass().getSimpleName(), "media player error, illegal state");
                        }
                        // Reached only when setting the data source or preparing threw. The track
                        // is dropped and the state returns to COMPLETE.
                        player_state = STATE_COMPLETE;
                        currentItem = null;
                        stateData.postValue(player_state);
                    }


                    @Override
                    public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object model, Target target, boolean isFirstResource) {
                        handler.post(() -> stopIfCurrent(track));
                        return false;
                    }

                    // Uses the same identity check as prepare, so a failed download for an old
                    // track does not stop the newer one.
                    private void stopIfCurrent(FavouriteItem currentTrack) {
                        if (currentItem != currentTrack) {
                            return;
                        }
                        player_state = STATE_COMPLETE;
                        currentItem = null;
                        player.reset();
                        stateData.postValue(player_state);
                    }
                }).submit();
            }
        }
    }

    /**
     * Left abstract so the dialog can react when deletion changes the list size. playingItem and
     * playState mirror the player for drawing icons only. expandedItems remembers expanded rows
     * across rebinding, keyed by instance identity.
     */
    private abstract static class FavouriteAdapter extends RecyclerView.Adapter {

        private final FavouritePlayer player;
        private final Fragment fragment;
        private final LayoutInflater inflater;
        private ArrayList<FavouriteItem> items = new ArrayList<>();
        public FavouriteItem playingItem = null;
        public int playState = STATE_COMPLETE;
        public final HashSet<FavouriteItem> expandedItems = new HashSet<>();

        public void setItems(ArrayList<FavouriteItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        // Payload "1" refreshes only the play icon of the affected rows.
        public void setPlayingItem(FavouriteItem item, int i) {
            // A null item means nothing is current. The old row is redrawn with the static icon,
            // since bindItem no longer finds it equal to playingItem.
            if (item == null) {
                if (playingItem != null) {
                    int position = items.indexOf(playingItem);
                    if (position >= 0) {
                        playingItem = null;
                        notifyItemChanged(position, "1");
                    }
                }
            } else if (item == playingItem) {
                if (i != playState) {
                    playState = i;
                    int position = items.indexOf(playingItem);
                    if (position >= 0) {
                        notifyItemChanged(position, "1");
                    }
                }
            } else {
                // Switching tracks, for example from row 2 to row 5: playingItem is updated first,
                // so the rebind of row 2 draws the static icon and the rebind of row 5 draws the
                // animation.
                if (playingItem != null) {
                    int pos = items.indexOf(playingItem);
                    playingItem = item;
                    playState = i;
                    if (pos >= 0) {
                        notifyItemChanged(pos, "1");
                    }
                }
                playingItem = item;
                final int pos = items.indexOf(item);
                playState = i;
                if (pos >= 0) {
                    notifyItemChanged(pos, "1");
                }
            }
        }

        public FavouriteAdapter(Fragment fragment, FavouritePlayer m) {
            this.fragment = fragment;
            this.player = m;
            inflater = fragment.getLayoutInflater();
        }

        /**
         * A negative position means the holder is not bound to a row, for example during removal,
         * so the click is dropped.
         */
        private static void onTitleClick(FavouriteViewHolder holder, View view) {
            final int pos = holder.getBindingAdapterPosition();
            if (pos < 0) {
                return;
            }
            holder.expandView.toggle();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((FavouriteViewHolder) holder, position);
        }

        /**
         * Does a full bind. The animated icon is shown only for the player's item while it is not
         * COMPLETE, which covers downloading and preparing as well as playing.
         */
        public void bindItem(FavouriteViewHolder holder, int position) {
            final FavouriteItem fi = items.get(position);
            holder.titleView.setText(fi.title);
            holder.expandView.setExpand(expandedItems.contains(fi));
            if (fi == playingItem && playState != STATE_COMPLETE) {
                final AnimationDrawable frameAnimation = (AnimationDrawable) ThemeHelper.getDrawableOrNull(fragment.getActivity(), live.hala.R.drawable.chat_audio_play);
                holder.playIcon.setImageDrawable(frameAnimation);
                frameAnimation.start();
            } else {
                holder.playIcon.setImageResource(live.hala.R.drawable.chat_audio_play_static);
            }
            // Matches togglePlay, which ignores these keys. INVISIBLE rather than GONE keeps the
            // row layout unchanged.
            if (TextUtils.isEmpty(fi.key) || TextUtils.equals(fi.key, "0")) {
                holder.playIcon.setVisibility(View.INVISIBLE);
            } else {
                holder.playIcon.setVisibility(View.VISIBLE);
            }


        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
            bindItemPayload((FavouriteViewHolder) holder, position, payloads);
        }

        public void bindItemPayload(FavouriteViewHolder holder, int position, List payloads) {
            // Any payload other than "1" falls back to super, which performs the full bind through
            // the two-argument onBindViewHolder.
            if (payloads.size() <= 0 || !payloads.get(0).equals("1")) {
                super.onBindViewHolder(holder, position, payloads);
            } else {
                final FavouriteItem fi = items.get(position);
                if (fi == playingItem && playState != STATE_COMPLETE) {
                    final AnimationDrawable frameAnimation = (AnimationDrawable) ThemeHelper.getDrawableOrNull(fragment.getActivity(), live.hala.R.drawable.chat_audio_play);
                    holder.playIcon.setImageDrawable(frameAnimation);
                    frameAnimation.start();
                } else {
                    holder.playIcon.setImageResource(live.hala.R.drawable.chat_audio_play_static);
                }

            }
        }

        protected abstract void onListChanged(int size);

        /**
         * State 1 clears the arrow, 2 shows the up arrow, and 3 shows the down arrow. Only state 2
         * records the item as expanded; every other state removes it, so bindItem restores the
         * correct look after recycling.
         */
        private void onExpandStateChanged(FavouriteViewHolder holder, int state) {
            if (state == 1) {
                holder.actionIcon.setImageDrawable(null);
            } else if (state == 2) {
                holder.actionIcon.setImageResource(live.hala.R.drawable.arrow_up);
            } else if (state == 3) {
                holder.actionIcon.setImageResource(live.hala.R.drawable.arrow_down);
            }
            final int pos = holder.getBindingAdapterPosition();
            if (pos < 0) {
                return;
            }
            if (state == 2) {
                expandedItems.add(items.get(pos));
            } else {
                expandedItems.remove(items.get(pos));
            }
        }

        private void onPlayButtonClick(FavouriteViewHolder holder, View view) {
            final int pos = holder.getBindingAdapterPosition();
            if (pos < 0) {
                return;
            }
            player.togglePlay(items.get(pos));
        }


        /**
         * Publishes the deleted item's created time under the key "rfav", so a listener on the
         * parent fragment manager learns of the deletion. It then removes the row, stops the item
         * if it is playing, and reports the new size, which shows the empty view at zero.
         */
        private void removeFavourite(FragmentManager fm, long deleteTime, FavouriteItem item) {
            final Bundle b = new Bundle();
            b.putLong(Intent.EXTRA_REFERRER, deleteTime);
            fm.setFragmentResult("rfav", b);
            final int position = items.indexOf(item);
            if (position >= 0) {
                items.remove(position);
                notifyItemRemoved(position);
            }
            player.stopItem(item);
            onListChanged(items.size());
        }

        /**
         * Runs on the executor. It sets the status of the chatgpt_history entry keyed by the
         * created time to 1, then moves the list changes to the UI thread.
         */
        private void deleteItem(Activity activity, FragmentManager fm, long deleteTime, FavouriteItem item) {
            ChatDataHelper.updateMessageStatus(activity.getContentResolver(), "chatgpt_history", (short) 1, deleteTime);
            activity.runOnUiThread(() -> removeFavourite(fm, deleteTime, item));
        }

        /**
         * The item and its time are captured before the background hop, because positions can
         * shift before the UI update runs.
         */
        private void onDeleteClick(FavouriteViewHolder holder, View view) {
            final int pos = holder.getBindingAdapterPosition();
            if (pos < 0) {
                return;
            }
            final FavouriteItem item = items.get(pos);
            final long time = item.time;
            Activity activity = fragment.getActivity();
            if (activity != null) {
                // Taken while the dialog is attached; the grid below still listens after it closes.
                final FragmentManager fm = fragment.getParentFragmentManager();
                ServerUrls.executor.execute(() -> deleteItem(activity, fm, time, item));
            }
        }

        /**
         * Listeners are attached once per holder and look up the position at click time, so a
         * recycled holder always acts on the row it currently shows.
         */
        @Override
        public FavouriteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View mView = inflater.inflate(live.hala.R.layout.item_favourite, parent, false);
            final FavouriteViewHolder holder = new FavouriteViewHolder(mView);
            holder.titleView.setOnClickListener(view -> onTitleClick(holder, view));
            holder.expandView.setExpandEventListener(state -> onExpandStateChanged(holder, state));
            holder.playIcon.setOnClickListener(view -> onPlayButtonClick(holder, view));
            holder.deleteButton.setOnClickListener(view -> onDeleteClick(holder, view));
            return holder;
        }

    }
}
