/*
 * Runs a request, play and display cycle. VoiceRequester fetches a text and audio key on
 * ServerUrls.executor, returns to the main thread through its Handler and downloads the audio.
 * VoicePlayer plays the file with MediaPlayer, and VoiceAdapter marks which grid cell is
 * requesting or playing. The parts meet only through MutableLiveData. The requester posts
 * {requestState, type, status}; onRequestResult turns finished requests into player.load calls or
 * messages. The player's {playState, preparing} updates drive the play button, the shown item and
 * the grid status. Results of superseded requests are dropped by comparing currentRequest by
 * identity.
 */
package com.renlevik.plugin.voicemate;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.OptionStore;
import app.chat.RequestManagers;
import app.chat.ServerTime;
import app.chat.ServerUrls;

import app.util.LogUtil;
import app.util.Util;

import com.airbnb.lottie.LottieAnimationView;
import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.IMWrapper;
import com.velbetro.sayhi.ServerStub;

import androidx.activity.result.ActivityResultLauncher;

import hearsilent.discreteslider.DiscreteSlider;

import java.io.File;
import java.io.IOException;
import java.util.List;

import notesdb.AimPadContract;

import org.json.JSONException;
import org.json.JSONObject;

import ui.InsetsHelper;

/**
 * Screen for the selected voice mate: a grid of voice types, where a tap fetches a text and its
 * audio, plays it, and lets the user copy, favourite, share or save it. Request and playback
 * progress are pushed to the grid and the controls through the observers set up in onViewCreated.
 */
public class VoiceMateFragment2 extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(live.hala.R.layout.fragment_voice_mate, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setup voice request manager to handle fetching audio from server
        final VoiceRequester requestManager = new VoiceRequester(this);

        // Setup voice player manager for playback
        final VoicePlayer player = new VoicePlayer(this);

        // LiveData to hold current VoiceItem (text, audio file, etc.)
        final MutableLiveData<VoiceItem> voiceLive = new MutableLiveData<>();
        // Grid status as {type, state}, state 0 idle, 1 requesting, 2 playing, with type -1 when
        // nothing is active; applyPlayState forwards it to VoiceAdapter.updateSelection.
        final MutableLiveData<int[]> statusLive = new MutableLiveData<>();
        // Favourite flag of the shown item; setFavouriteIcon is its only observer and a null value
        // leaves the icon alone.
        final MutableLiveData<Boolean> saveLive = new MutableLiveData<>();
        // Posted only by toggleSpeedSlider, so the slider is moved to the player's speed each time
        // it is opened.
        final MutableLiveData<float[]> speedLive = new MutableLiveData<>();

        // Build voice type list
        // Initialize adapter widget and handle item selection event
        final RecyclerView recyclerView = view.findViewById(android.R.id.list);
        // Three columns; onCreateViewHolder sets each cell's height to a third of the screen width
        // to match.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));

        final VoiceAdapter adapter = new VoiceAdapter(this) {
            @Override
            protected void onItemSelected(int type) {
                // Tapping the intro item (-2) undoes an init_mute request: setResumeOnPrepare
                // stores its argument inverted, so false here lets the prepared intro start. Intro
                // requests from checkSavedRecord do not pass through here and keep the muted
                // setting.
                if (type == -2) {
                    player.setResumeOnPrepare(false);
                }
                requestManager.requestVoice(type);
            }
        };
        recyclerView.setAdapter(adapter);

        statusLive.observe(getViewLifecycleOwner(), p -> applyPlayState(adapter, p));
        final DiscreteSlider seekBar = view.findViewById(live.hala.R.id.seekbar);
        // Positions 0 to 3 map to speeds 0.5, 1.0, 1.5 and 2.0 through 0.5 * position + 0.5, the
        // same formula in the label and in the change listener below.
        seekBar.setCount(4);
        seekBar.setValueLabelFormatter(new DiscreteSlider.ValueLabelFormatter() {
            @Override
            public String getLabel(int position) {
                return String.valueOf(0.5f * position + 0.5f) + "X";
            }
        });
        seekBar.setOnValueChangedListener(new DiscreteSlider.OnValueChangedListener() {
            @Override
            public void onValueChanged(int position, boolean fromUser) {
                // Only changes flagged as coming from the user are applied and saved under the
                // selected mate's id, which is where VoicePlayer's constructor reads its starting
                // speed from.
                if (fromUser) {
                    float nv = 0.5f * position + 0.5f;
                    player.setSpeed(nv);
                    androidx.core.util.Pair p = (androidx.core.util.Pair) VoiceMateManager.liveMate.getValue();
                    if (p != null) {
                        VoiceMateManager.saveSpeed(VoiceMateFragment2.this.getContext(), ((VoiceMateManager.VoiceMateEntry) p.second).mateId, nv);
                    }
                }
            }
        });
        speedLive.observe(getViewLifecycleOwner(), f -> applySpeedSlider(seekBar, f));

        // Control buttons and related elements
        final ViewGroup layoutBottom = view.findViewById(live.hala.R.id.layout_bottom);
        // Keeps the control bar above the navigation bar; setBottomMargin takes element 1 of the
        // inset array as the margin.
        InsetsHelper.observeNavigationInsets(this, p -> setBottomMargin(layoutBottom, (int[]) p));

        // The bar's children are addressed by index: 0 play, 1 copy text, 2 speed, 3 favourite, 4
        // save as ringtone, 5 share. Changing their order in the layout breaks these bindings and
        // clickPrimaryChild.
        final ImageView playButton = (ImageView) layoutBottom.getChildAt(0);
        final ImageView favouriteButton = (ImageView) layoutBottom.getChildAt(3);
        saveLive.observe(getViewLifecycleOwner(), b -> setFavouriteIcon(favouriteButton, b));

        final ScrollView scrollView = view.findViewById(android.R.id.summary);
        final TextView textView = view.findViewById(android.R.id.text1);
        final View explode = view.findViewById(live.hala.R.id.iv_explode);

        // Observe selected voice and update UI accordingly
        voiceLive.observe(getViewLifecycleOwner(), v ->
                updateItemView(layoutBottom, scrollView, textView, view, explode, saveLive, player, seekBar, v));

        // Manage voice request state, e.g., default, loading, ready
        requestManager.stateLiveData.observe(getViewLifecycleOwner(), state -> onRequestResult(voiceLive, statusLive, requestManager, player, state));

        // Manage voice player state, e.g., paused, playing, etc.
        player.stateLiveData.observe(getViewLifecycleOwner(), state -> updatePlayButton(voiceLive, requestManager, statusLive, playButton, state));

        // Registered against the view lifecycle at RESUMED, so the items are added while the view
        // is resumed, removed when it drops below that state, and the provider goes away with the
        // view.
        getActivity().addMenuProvider(new MenuProvider() {
            // add menu items to menu
            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {

                // Ids 1 and 2 are the values onMenuItemSelected switches on.
                final MenuItem favouriteItem = menu.add(0, 1, 0, live.hala.R.string.favourite);
                favouriteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                favouriteItem.setIcon(live.hala.R.drawable.voice_mate_favourite_list);

                final MenuItem soundItem = menu.add(0, 2, 0, live.hala.R.string.sound);
                soundItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // The sound icon is chosen when the menu is built; updatePlayButton calls
                // invalidateOptionsMenu after switching sound on so this runs again with the new
                // setting.
                if (VoiceMateManager.isSoundOn(getActivity())) {
                    soundItem.setIcon(live.hala.R.drawable.voice_mate_sound_on);
                } else {
                    soundItem.setIcon(live.hala.R.drawable.voice_mate_sound_off);
                }
            }

            // handle menu item selection
            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem mi) {
                final int mid = mi.getItemId();
                if (mid == 1) {
                    FavouriteDialog.showFavouriteDialog(getActivity());
                    return true;
                } else if (mid == 2) {
                    // Turning sound off pauses playback; onPrepared and onSeekComplete also read
                    // this setting and stay paused while it is off.
                    if (VoiceMateManager.isSoundOn(getActivity())) {
                        VoiceMateManager.setSoundEnabled(getActivity(), false);
                        mi.setIcon(live.hala.R.drawable.voice_mate_sound_off);
                        player.pause();
                    } else {
                        VoiceMateManager.setSoundEnabled(getActivity(), true);
                        mi.setIcon(live.hala.R.drawable.voice_mate_sound_on);
                    }
                }
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);

        // Set up click listeners for buttons
        layoutBottom.getChildAt(0).setOnClickListener(v -> onPlayClick(voiceLive, player, v));  // play/pause
        layoutBottom.getChildAt(1).setOnClickListener(v -> onChatClick(voiceLive, v));
        layoutBottom.getChildAt(2).setOnClickListener(v -> toggleSpeedSlider(seekBar, speedLive, player, v)); // speed toggle
        favouriteButton.setOnClickListener(v -> onFavouriteClick(voiceLive, saveLive, v));      // toggle favourite
        // registerForActivityResult has to run before the fragment is started, which holds in
        // onViewCreated. On a grant the callback clicks child 4 again, so onShareClick runs again
        // now that the permission is held.
        final ActivityResultLauncher requestPermission = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.RequestPermission(), aBoolean -> clickPrimaryChild(layoutBottom, aBoolean));
        layoutBottom.getChildAt(4).setOnClickListener(v -> onShareClick(voiceLive, requestPermission, v));  // save as ringtone
        layoutBottom.getChildAt(5).setOnClickListener(v -> onSaveClick(voiceLive, v));          // share voice

        // Fragment result listeners for referrer ID and initialization mute logic
        getParentFragmentManager().setFragmentResultListener("rfav", getViewLifecycleOwner(), (requestKey, result) -> onReferrerResult(voiceLive, saveLive, requestKey, result));
        // Makes the next prepared intro item stay paused; see setResumeOnPrepare for the inverted
        // flag.
        getParentFragmentManager().setFragmentResultListener("init_mute", getViewLifecycleOwner(), (requestKey, result) -> onInitMute(player, requestKey, result));

        // Observe selected character and request voice if needed
        VoiceMateManager.liveMate.observe(getViewLifecycleOwner(), pair -> onRecordChanged(adapter, requestManager, (androidx.core.util.Pair) pair));

        // Any app state change rechecks whether the custom cell shows its badge; the observed
        // value itself is not used.
        ChatDataHelper.appState.observe(getViewLifecycleOwner(), state -> updateVoiceEnabled(adapter, state));
    }

    private void updateVoiceEnabled(@NonNull VoiceAdapter adapter, Object ignored) {
        if (OptionStore.hasNewVmMessage(getContext())) {
            adapter.setShowOverlay(true);
        } else {
            adapter.setShowOverlay(false);
        }
    }

    private void onRecordChanged(@NonNull VoiceAdapter adapter, @NonNull VoiceRequester requestManager, androidx.core.util.Pair voiceMateEntryVoiceMateEntryPair) {
        // The custom cell's title and icon depend on the selected mate, so that cell is rebound
        // before the saved record is checked.
        adapter.refreshOverlay(); // Refresh overlay state

        // Request type -2 when no saved record exists
        ServerUrls.executor.execute(() -> checkSavedRecord(requestManager));
    }

    /**
     * Runs on the executor because the ContentResolver query blocks; getActivity is read again
     * after the query since the fragment can detach in between.
     */
    private void checkSavedRecord(VoiceRequester requestManager) {
        final Activity host = getActivity();
        if (host == null) {
            return;
        }
        final ContentResolver cr = host.getContentResolver();
        // Same query as VoiceRequester.readSavedRecord, the newest row with this title; only
        // whether a row exists matters here.
        final Cursor c = cr.query(AimPadContract.CONTENT_URI, null, "title=?", new String[]{String.valueOf(420456104)}, "_id desc limit 1");
        // A null cursor counts as no record, which leads to an intro request.
        final boolean noRecord = !(c != null && c.getCount() > 0);
        if (c != null) {
            c.close();
        }
        Activity activity = getActivity();
        if (noRecord && activity != null) {
            activity.runOnUiThread(() -> requestFavourites(requestManager));
        }
    }

    private static void requestFavourites(@NonNull VoiceRequester requestManager) {
        requestManager.requestVoice(-2);
    }

    /**
     * A result under rfav whose referrer id equals the shown item's id sets the favourite icon
     * back to not favourite; results for other ids or without the extra are ignored.
     */
    private static void onReferrerResult(MutableLiveData<VoiceItem> voiceLive, MutableLiveData<Boolean> saveLive, String requestKey, Bundle result) {
        if (result.containsKey(Intent.EXTRA_REFERRER)) {
            long refId = result.getLong(Intent.EXTRA_REFERRER);
            VoiceItem ov = voiceLive.getValue();
            if (ov != null && ov.referrerId == refId) {
                saveLive.postValue(Boolean.FALSE);
            }
        }
    }

    private static void onInitMute(VoicePlayer player, String requestKey, Bundle result) {
        // Passing true stores false in resumeOnPrepare, so onPrepared leaves the next intro item
        // paused and then sets the flag back.
        player.setResumeOnPrepare(true);
    }

    private void onSaveClick(MutableLiveData<VoiceItem> voiceLive, View v) {
        VoiceItem vi = voiceLive.getValue();
        // Sharing needs an audio key in texts[1] and an existing file, otherwise the click does
        // nothing; the copy runs on the executor to keep file I/O off the main thread.
        if (vi != null && vi.texts != null && vi.texts.length >= 2 && !TextUtils.isEmpty(vi.texts[1]) && vi.file != null && vi.file.exists()) {
            final File source = vi.file;
            ServerUrls.executor.execute(() -> shareVoiceFile(vi, source));
        }
    }

    // Copy the voice file into the share folder and offer it to other apps
    private void shareVoiceFile(VoiceItem vi, File file) {
        // Copies into the share directory under the name from getShareFileName and builds the
        // share Uri from that same name, so the two have to agree.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        try {
            final String fileName = VoiceMateManager.getShareFileName(activity, vi.type);
            final File shareDir = Util.getDirectory(activity, "share");
            shareDir.mkdirs();
            Util.copyFile(file, new File(shareDir, fileName));
            final Uri uri = Util.getShareUri(activity, fileName);
            // Checked before posting because the copy can finish after the fragment is detached.
            if (isAdded()) {
                activity.runOnUiThread(() -> shareUri(uri));
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (isAdded()) {
                activity.runOnUiThread(() -> showTryLaterToast(activity));
            }
        }
    }

    private void shareUri(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(intent, getString(live.hala.R.string.share)));
    }

    private static void showTryLaterToast(Activity activity) {
        Util.showShortToastRes(activity, live.hala.R.string.error_try_later);
    }

    private void openRingtonePicker() {
        // The save callback can arrive after the fragment is detached, and Fragment.startActivity
        // throws in that case.
        if (isAdded()) {

            // Launch the Ringtone Picker Intent
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            // Started with startActivity, so no picked ringtone comes back to this fragment.
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            startActivity(intent);
        }
    }

    private void onShareClick(MutableLiveData<VoiceItem> voiceLive, ActivityResultLauncher requestPermission, View v) {
        final VoiceItem vi = voiceLive.getValue();
        // Same preconditions as onSaveClick: a non-empty audio key and an existing file.
        if (vi != null && vi.texts != null && vi.texts.length >= 2 && !TextUtils.isEmpty(vi.texts[1]) && vi.file != null && vi.file.exists()) {
            final Activity activity = getActivity();
            if (activity == null) return;

            final String fileTitle = VoiceMateManager.getShareFileName(activity, vi.type);
            final File srcFile = vi.file;

            // Check legacy storage write permission (Android 9 and below)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                    androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                // The permission result reaches clickPrimaryChild, which clicks this button again
                // after a grant so the save then goes ahead.
                requestPermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } else {
                // Permission granted or not needed, proceed with saving
                Util.saveMediaToPublicDir(activity, srcFile, 3, fileTitle,
                        (resultCode, result) -> onSaveFinished(activity, resultCode, result)
                );
            }
        }
    }

    /**
     * Opens the ringtone picker on the UI thread once saving reports back; resultCode and result
     * are not inspected.
     */
    private void onSaveFinished(Activity activity, int resultCode, Object result) {
        activity.runOnUiThread(() -> openRingtonePicker());
    }

    /**
     * Launcher callback: a true grant clicks child 4, the save-as-ringtone button; false or null
     * does nothing.
     */
    private static void clickPrimaryChild(@NonNull ViewGroup parent, Boolean bl) {
        if (bl != null && bl) {
            parent.getChildAt(4).performClick();
        }
    }

    private void onChatClick(MutableLiveData<VoiceItem> voiceLive, View v) {

        // Copying the text is limited to accounts allowed to message; others get the VIP toast and
        // dialog.
        if (!IMWrapper.isMessagingAllowed(getContext())) {
            Util.showLongToastRes(getActivity(), live.hala.R.string.vip_only);
            VoiceMateManager.showVipDialog(getActivity());
            return;
        }
        VoiceItem vi = voiceLive.getValue();
        // texts[0] is the displayed text, following the VoiceItem.texts layout.
        if (vi != null && vi.texts != null) {
            ChatDataHelper.copyToClipboard(getActivity(), vi.texts[0]);
        }
    }

    private void onPlayClick(MutableLiveData<VoiceItem> voiceLive, VoicePlayer player, View v) {
        // Status 4 (no audio), 5 (download failed) or an absent or empty file means there is
        // nothing to play; a null item skips this check and only the player state decides.
        if (voiceLive.getValue() != null && (voiceLive.getValue().status == 4
                || voiceLive.getValue().status == 5
                || voiceLive.getValue().file == null || voiceLive.getValue().file.length() == 0)) {
            Util.showShortToastRes(getActivity(), live.hala.R.string.voice_mate_voice_not_available);
            return;
        }
        // Playing pauses, paused resumes, and completed replays from the start through seekTo and
        // onSeekComplete; states 0, 2 and 3 ignore the click.
        if (player.playState == 5) {
            player.pause();
        } else if (player.playState == 4) {
            player.play();
        } else if (player.playState == 6) {
            player.play();
        }
    }

    // Reacts to request state changes: clears the view while requesting, shows errors, or starts playback
    private void onRequestResult(MutableLiveData<VoiceItem> voiceLive, MutableLiveData<int[]> statusLive, VoiceRequester requestManager, VoicePlayer player, int[] state) {
        if (state == null || state.length == 0) {
            return;
        }
        int rs = state[0];
        // State 0 clears the view with a status-7 item, which updateItemView treats as stop and
        // hide, and resets the grid.
        if (rs == 0) {
            voiceLive.postValue(new VoiceItem(-1, 7, null, null, 0L));
            statusLive.postValue(new int[]{-1, 0});
            return;
        }
        // While the text is fetched or the audio downloads, the old item is cleared and the cell
        // for state[1] shows as requesting.
        if (rs == 2 || rs == 1) {
            voiceLive.postValue(new VoiceItem(-1, 7, null, null, 0L));
            statusLive.postValue(new int[]{state[1], 1});
        }
        if (rs == 3) {
            // For finished requests state[2] is the VoiceItem status. Example: {3, 4, 6} loads the
            // player, and the text appears only when the player reports preparation; {3, 4, 5}
            // shows the text at once without audio; {3, 4, 2} shows the daily-limit message.
            int result = state[2];
            if (result == 6) {
                player.load(getContext(), requestManager.getCurrentItem());
            } else {
                if (result == 1) {
                    Util.showShortToastRes(getActivity(), live.hala.R.string.error_not_connected);
                } else if (result == 2) {
                    Util.showLongToastRes(getActivity(), live.hala.R.string.voice_mate_daily_limit_reached);
                    VoiceMateManager.showVipDialog(getActivity());
                } else if (result == 4 || result == 5) {
                    voiceLive.postValue(requestManager.getCurrentItem());
                } else {
                    Util.showShortToastRes(getActivity(), live.hala.R.string.error_try_later);
                }
                // Every outcome but 6 returns the grid to idle; for 6 the player's later updates
                // set the cell state.
                statusLive.postValue(new int[]{-1, 0});
            }
        }
    }

    // when playState is changed, update the play button to indicate whether playback is in progress or not
    private void updatePlayButton(MutableLiveData<VoiceItem> voiceLive, VoiceRequester requestManager, MutableLiveData<int[]> statusLive, ImageView playButton, int[] v) {
        if (v == null || v.length == 0) {
            return;
        }
        // v is {playState, preparing}. onPrepared calls setPlayState before clearing preparing, so
        // the first playing or paused update after preparation carries 1. That update posts the
        // requester's item, which is when the text and controls appear.
        int vp = v[0];
        if ((vp == 5 || vp == 4) && v.length > 1 && v[1] == 1) {
            voiceLive.postValue(requestManager.getCurrentItem());
        }
        // Playing marks the item's cell as playing. Other states reset the grid only when no
        // request is running, so the player cannot clear a new request's loading indicator.
        if (vp == 5) {
            statusLive.postValue(new int[]{requestManager.getCurrentItem().type, 2});
        } else if (!requestManager.isPlayingOrLoading()) {
            statusLive.postValue(new int[]{-1, 0});
        }
        if (vp == 6) {
            playButton.setImageResource(live.hala.R.drawable.voice_mate_replay);
        } else if (vp == 5) {
            // play() does not check the sound setting, so playback can start with sound off; the
            // setting is then switched on and the menu rebuilt so its icon matches.
            Activity activity = getActivity();
            if (activity != null && !VoiceMateManager.isSoundOn(activity)) {
                VoiceMateManager.setSoundEnabled(activity, true);
                activity.invalidateOptionsMenu();
            }
            playButton.setImageResource(live.hala.R.drawable.voice_mate_pause);
        } else if (vp == 4) {
            playButton.setImageResource(live.hala.R.drawable.voice_mate_play);
        } else {
            // States 0, 2 and 3 also show the replay icon.
            playButton.setImageResource(live.hala.R.drawable.voice_mate_replay);
        }
    }

    // Toggle the visibility of the speed slider
    private static void toggleSpeedSlider(DiscreteSlider seekBar, MutableLiveData<float[]> speedLive, VoicePlayer player, View v) {
        if (seekBar.getVisibility() == View.VISIBLE) {
            seekBar.setVisibility(View.GONE);
        } else {
            // getSpeed reads the applied speed from the player while playing, so the slider opens
            // at the real value.
            speedLive.postValue(new float[]{player.getSpeed()});
            seekBar.setVisibility(View.VISIBLE);
        }
    }

    // Handle click on favourite button
    private void onFavouriteClick(@NonNull MutableLiveData<VoiceItem> textLive, MutableLiveData<Boolean> isFavourite, View v) {
        VoiceItem item = textLive.getValue();
        // Needs a shown item with texts. The current flag and id are read here on the main thread
        // before the write runs on the executor.
        if (item == null || item.texts == null) {
            return;
        }
        final long refId = item.referrerId;
        final Boolean wasFav = isFavourite.getValue();
        ServerUrls.executor.execute(() -> saveFavourite(wasFav, refId, item, isFavourite));
    }

    // Move the speed slider to the step matching the given speed
    private void applySpeedSlider(@NonNull DiscreteSlider seekBar, float[] f) {
        // Null or empty input selects position 1, which is 1.0X.
        if (f == null || f.length == 0) {
            seekBar.setProgress(1);
            return;
        }
        int progress = 1;
        // Inverse of 0.5 * position + 0.5: position = round(speed / 0.5) - 1, clamped to 0..3.
        // Example: 1.5 gives round(3) - 1 = 2; 1.25 gives round(2.5) = 3, then 2. Speeds of 0.4 or
        // less keep position 1.
        if (f[0] > 0.4f) {
            progress = Math.round(f[0] / 0.5f);
            --progress;
            if (progress < 0) progress = 0;
            else if (progress > 3) {
                progress = 3;
            }
            LogUtil.logInfo(this.getClass().getSimpleName(), "speed:" + f + "::" + progress);
        }
        seekBar.setProgress(progress);
    }

    // Set favourite state and persist it in background
    private void saveFavourite(Boolean wasFav, long refId, VoiceItem item, MutableLiveData<Boolean> isFavourite) {
        // Runs on the executor. Writes 2 to the history row with this referrer id to mark a
        // favourite and 1 to clear it, the value readSavedRecord compares the myself column with.
        // The flag is posted so the icon updates on the main thread.
        final Activity a = getActivity();
        if (a == null) return;
        if (wasFav != null && wasFav) {
            ChatDataHelper.updateMessageStatus(a.getContentResolver(), "chatgpt_history", (short) 1, refId);
            item.isFavourite = false;
            isFavourite.postValue(Boolean.FALSE);
        } else {
            ChatDataHelper.updateMessageStatus(a.getContentResolver(), "chatgpt_history", (short) 2, refId);
            item.isFavourite = true;
            isFavourite.postValue(Boolean.TRUE);
        }
    }

    // Update the favourite button icon based on current favourite state
    private static void setFavouriteIcon(@NonNull ImageView favourite, Boolean isFav) {
        // A null flag leaves the icon unchanged.
        if (isFav == null) {
            return;
        }
        favourite.setImageResource(isFav ? live.hala.R.drawable.voice_mate_favourite_full : live.hala.R.drawable.voice_mate_favourite);
    }

    // Update bottom margin of the control bar
    private static void setBottomMargin(@NonNull ViewGroup layoutBottom, int[] px) {
        // The layout params are assumed to be MarginLayoutParams, which holds for a child of a
        // parent that supports margins.
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) layoutBottom.getLayoutParams();
        mlp.bottomMargin = px[1];
        layoutBottom.setLayoutParams(mlp);
    }

    // Updates various UI elements when a voice item changes, including texts, animations, speed, and favorite state
    private void updateItemView(@NonNull ViewGroup layoutBottom, @NonNull ScrollView scrollView,
                                @NonNull TextView textView, @NonNull View root, View explode,
                                MutableLiveData<Boolean> saveLive, VoicePlayer player, DiscreteSlider seekBar, VoiceItem vi) {

        // Early return if the selected voice item is null
        if (vi == null) {
            return;
        }

        // Handle different playback states based on voice item status
        switch (vi.status) {
            // Show the text and controls once the request has text to display
            case 6, 4, 5 -> {
                // Status 6 has audio while 4 and 5 show text only; statuses 1 to 3 match no case
                // and leave the view as it is.
                layoutBottom.setVisibility(View.VISIBLE);

                // Ensure the texts are visible
                scrollView.setVisibility(View.VISIBLE);

                // Update the texts and set background explosion animation based on voice type
                textView.setText(vi.texts[0]);
                // The background colour follows vi.type through colorForType.
                animateBackground(getActivity(), root, explode, vi.type);

                // Update favorite/save button state
                saveLive.postValue(vi.isFavourite);
            }

            // Pause player and hide UI components when playback should stop
            case 7 -> {
                // Stop playback
                player.pause();

                // Clear the displayed texts
                textView.setText("");

                // Hide the texts, seek bar, and control view
                scrollView.setVisibility(View.INVISIBLE);
                // The slider is hidden with the rest, so it returns only through
                // toggleSpeedSlider, which resyncs its position.
                seekBar.setVisibility(View.GONE);

                layoutBottom.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Colours the explode view with the type colour passed through Util.scaleColor with 0.7 and
     * shows it. It then plays the explode animation for 800 ms; at its end the root takes the
     * colour and the explode view hides. lastBackgroundColor is static, so every instance of this
     * fragment shares it and it survives view recreation.
     */
    private static void animateBackground(@NonNull Activity activity, @NonNull View root, View explode, int ordinalType) {
        final int newBg;
        try {
            if (ordinalType == -2) {
                newBg = Util.scaleColor(colorForType(-2), 0.7F);
            } else {
                // Other negative types use the header colour resource instead of a type colour.
                newBg = Util.scaleColor(ordinalType < 0 ? activity.getResources().getColor(live.hala.R.color.bkg_header) : colorForType(ordinalType), 0.7F);
            }
            explode.setBackgroundColor(newBg);
            explode.setVisibility(View.VISIBLE);

            // A colour equal to the last finished one skips the animation, leaving the explode
            // view shown in that same colour.
            if (newBg == lastBackgroundColor) {
                return;
            }
            final Animation.AnimationListener listener = new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        root.setBackgroundColor(newBg);
                        explode.setVisibility(View.INVISIBLE);

                        // Recorded only when the animation ends, so a change cut short before then
                        // is animated again next time.
                        lastBackgroundColor = newBg;
                    } catch (final Exception ignored) {
                    }
                }

            };
            // The loaded animation is cast to ScaleAnimation; an exception here or above is caught
            // and printed, and the background stays as it was.
            final ScaleAnimation anim = (ScaleAnimation) AnimationUtils.loadAnimation(activity, live.hala.R.anim.explode);
            anim.setAnimationListener(listener);
            anim.setDuration(800);
            explode.startAnimation(anim);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fixed colour per voice type, also used as each grid cell's background; type 1 and any
     * unlisted type get the default.
     */
    private static int colorForType(int type) {
        return switch (type) {
            case -2 -> -16677761;
            case 2 -> -16764590;
            case 3 -> -5220061;
            case 4 -> -8267569;
            case 5 -> -4797005;
            case 6 -> -679331;
            case 8 -> -12525360;
            case 9 -> -7339999;
            default -> -1703936;
        };
    }

    /**
     * Starts at 0 and is written only in onAnimationEnd.
     */
    private static int lastBackgroundColor;

    /**
     * p is {type, state}; every statusLive post in this class has both elements.
     */
    private static void applyPlayState(VoiceAdapter adapter, int[] p) {
        adapter.updateSelection(p[0], p[1]);
    }

    static class VoiceItem {
        // status: 1 not logged in, 2 daily limit, 3 request failed, 4 no audio,
        // 5 audio download failed, 6 audio ready, 7 cleared
        public final int type;
        public final int status;
        public final String[] texts; // 0: text, 1: audio key, 2: name
        public final File file;
        /**
         * For fetched items this is the server time passed to insertMessage; restored items take
         * it from the created column. saveFavourite and onReferrerResult both match on it.
         */
        public final long referrerId;
        /**
         * Changed in place by saveFavourite and pushed to the icon through saveLive by
         * updateItemView.
         */
        public boolean isFavourite = false;
        /**
         * Set only on items restored from the saved record; VoicePlayer.onPrepared then stays
         * paused instead of starting playback.
         */
        public boolean isPending = false;

        public VoiceItem(int type, int status, String[] texts, File file, long refId) {
            this.type = type;
            this.status = status;
            this.texts = texts;
            this.file = file;
            this.referrerId = refId;
        }
    }

    /**
     * Handles one voice request at a time. Work on ServerUrls.executor and the download listeners
     * report back through handler, so requestState, currentRequest and currentItem are written on
     * the main thread. Each result is published on stateLiveData as {requestState, type} while
     * running and {3, type, status} when finished.
     */
    static class VoiceRequester {
        static final String TAG = "u0$k";

        public final MutableLiveData<int[]> stateLiveData;
        private final Context appContext;
        final Handler handler;
        // 0: idle, 1: requesting text, 2: downloading audio, 3: finished
        int requestState = 0;
        /**
         * A new one-element array {type} per requestVoice call, compared by reference to tell the
         * latest request from stale ones; null until the first call, which FileLoadListener checks
         * for.
         */
        int[] currentRequest;
        /**
         * The finished item, read through getCurrentItem by onRequestResult, updatePlayButton and
         * player.load.
         */
        VoiceItem currentItem;

        public VoiceRequester(@NonNull Fragment f) {
            this.stateLiveData = new MutableLiveData<>();
            currentItem = null;
            appContext = f.getContext().getApplicationContext();
            // Created on the main thread in onViewCreated, so background work and load listeners post their
            // results back to the main thread.
            handler = new Handler();
            // Restores the newest saved record asynchronously; any requestVoice call made before
            // its download ends causes that result to be dropped.
            restoreLastRecord(f);
        }

        private void restoreLastRecord(@NonNull Fragment f) {

            // read last record from database
            final Context appContext = f.getContext().getApplicationContext();
            ServerUrls.executor.execute(() -> readSavedRecord(appContext));
        }

        /**
         * Runs on the executor and reads only the newest row with this title. The note column
         * holds JSON with the keys gt, d, k and n that fetchVoice builds. The created column
         * becomes the referrer id, and a myself value of 2 marks the record as favourite.
         */
        private void readSavedRecord(Context appContext) {
            final ContentResolver cr = appContext.getContentResolver();
            final Cursor c = cr.query(AimPadContract.CONTENT_URI, null, "title=?", new String[]{String.valueOf(420456104)}, "_id desc limit 1");
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                final String text = c.getString(c.getColumnIndex("note"));
                long refId = c.getLong(c.getColumnIndex("created"));
                boolean isSaved = c.getShort(c.getColumnIndex("myself")) == 2;
                // A malformed note or an absent key throws JSONException, which is printed, and
                // nothing is restored.
                try {
                    JSONObject jo = new JSONObject(text);
                    final int savedGender = jo.getInt("gt");
                    final String savedMsg = jo.getString("d");
                    final String savedKey = jo.getString("k");
                    final String savedTitle = jo.getString("n");

                    // Handing over to handler keeps the requester's state changes on the main
                    // thread.
                    handler.post(() -> onTextFetched(savedKey, savedGender, savedMsg, savedTitle, refId, isSaved, appContext));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (c != null) {
                c.close();
            }
        }

        // Shows a restored record and downloads its audio when it has a key
        private void onTextFetched(String savedKey, int savedGender, String savedMsg, String savedTitle, long refId, boolean isSaved, Context appContext) {
            // An empty key or "0" means the record has no audio, so it finishes at once as status
            // 4 and is shown as text only.
            if (TextUtils.isEmpty(savedKey) || TextUtils.equals(savedKey, "0")) {
                requestState = 3;
                currentItem = new VoiceItem(savedGender, 4, new String[]{savedMsg, savedKey, savedTitle}, null, refId);
                currentItem.isFavourite = isSaved;
                currentItem.isPending = true;
                stateLiveData.postValue(new int[]{requestState, savedGender, 4});
                return;
            }
            final String urlForSavedVoiceMessage = VoiceMateManager.toFullUrl(savedKey);
            // downloadOnly delivers the downloaded File to FileLoadListener, which publishes it
            // unless a request was started meanwhile.
            RequestManagers.with(appContext).downloadOnly().load(urlForSavedVoiceMessage).listener(new FileLoadListener(this, savedGender, savedMsg, savedKey, savedTitle, refId, isSaved)).submit();
        }

        public void requestVoice(int type) {

            // Without login the request finishes at once as status 1. currentRequest is still
            // replaced, so results of an earlier request and of the restored record are dropped.
            if (!IMWrapper.isLoggedIn()) {
                requestState = 3;
                currentItem = new VoiceItem(type, 1, null, null, 0);
                currentRequest = new int[]{type};

                stateLiveData.postValue(new int[]{requestState, type, 1});
                return;
            }

            // if the same request is ongoing, return
            if (requestState == 2 || requestState == 1) {
                // A different type while a request runs replaces it; the old request's results
                // then fail the identity check.
                if (currentRequest != null && currentRequest[0] == type) {
                    return;
                }
            }
            requestState = 1;
            final int[] r = currentRequest = new int[]{type};
            // Two-element update {1, type}; onRequestResult marks the cell as requesting and
            // clears the old item.
            stateLiveData.postValue(new int[]{requestState, type});

            ServerUrls.executor.execute(() -> fetchVoice(type, r));
        }

        private void fetchVoice(int type, int[] r) {

            // skip the request once the daily limit has been reached
            if (type >= 0 && isDailyLimitReached(appContext)) {
                LogUtil.logInfo(TAG, "daily limit, request not allowed");
                handler.post(() -> markFailed(r, type));
                return;
            }

            final String[] fetched;
            // This server time becomes the item's referrer id and is stored with the history row.
            final long id = ServerTime.getServerTime();
            final androidx.core.util.Pair mateP = (androidx.core.util.Pair) VoiceMateManager.liveMate.getValue();
            // The intro uses the mate's own intro text, its sample URL as audio key and its voice
            // name, without calling VoiceMateManager.chat, and it is neither stored nor counted.
            if (type == -2) {
                if (mateP == null) return;
                final VoiceMateManager.VoiceMateEntry entry = (VoiceMateManager.VoiceMateEntry) mateP.second;
                fetched = new String[]{entry.getIntroText(appContext), entry.sampleUrl, entry.voice};
            } else {
                // Other types pick a message for the type from the selected mate's config and send
                // it through VoiceMateManager.chat; the result is read as text, audio key and
                // name.
                final String msg = VoiceMateManager.pickMessage(((VoiceMateManager.VoiceMateConfig) mateP.first).messages, type);
                fetched = VoiceMateManager.chat(appContext, type, msg);
            }
            try {
                // Only results with at least three entries are stored and counted; null or shorter
                // ones go on to onAudioUrlLoaded, which finishes them as status 3.
                if (fetched != null && fetched.length > 2) {
                    final JSONObject jo = new JSONObject();
                    jo.put("gt", type);
                    jo.put("d", fetched[0]);
                    jo.put("k", fetched[1]);
                    jo.put("n", fetched[2]);

                    // stored and counted unless type is -2
                    if (type != -2) {
                        ChatDataHelper.insertMessage(appContext, "chatgpt_history", jo.toString(), (short) 1, id);
                        // This count is what isDailyLimitReached compares with the limit on the
                        // next request.
                        VoiceMateManager.incrementDailyCount(appContext, 1, 0);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // hand the result back to the main thread
            handler.post(() -> onAudioUrlLoaded(r, fetched, type, id));
        }

        // 收集完消息内容，开始下载语音文件。
        private void onAudioUrlLoaded(int[] r, String[] fetched, int type, long refId) {

            // 判断是否要继续处理当前下载
            if (currentRequest != r) {
                return;
            }
            // invalid response
            if (fetched == null || fetched.length < 3) {
                LogUtil.logInfo(TAG, "url request failed");
                requestState = 3;
                currentItem = new VoiceItem(type, 3, null, null, refId);
                stateLiveData.postValue(new int[]{requestState, type, 3});
                return;
            }

            // empty audio key
            if (TextUtils.isEmpty(fetched[1]) || TextUtils.equals(fetched[1], "0")) {
                LogUtil.logInfo(TAG, "audio is empty, request failed");
                requestState = 3;
                currentItem = new VoiceItem(type, 4, fetched, null, refId);
                stateLiveData.postValue(new int[]{requestState, type, 4});
                return;
            }

            // valid key
            requestState = 2;
            // {2, type}: the cell keeps its requesting indicator while the audio downloads.
            stateLiveData.postValue(new int[]{2, type});

            // start asynchronously fetching voice file from server
            final String urlForVoice = VoiceMateManager.toFullUrl(fetched[1]);
            // AudioDownloadListener is given r and finishes the request only if it is still the
            // current one.
            RequestManagers.with(appContext).downloadOnly().load(urlForVoice).listener(new AudioDownloadListener(this, r, type, fetched, refId)).submit();
        }

        // the daily limit stopped this request
        private void markFailed(int[] r, int type) {
            // Posted from fetchVoice; if a newer request started since, this does nothing.
            if (this.currentRequest == r) {
                requestState = 3;
                // Status 2 makes onRequestResult show the daily-limit message and the VIP dialog.
                currentItem = new VoiceItem(type, 2, null, null, 0);
                stateLiveData.postValue(new int[]{requestState, type, 2});
            }
        }

        // 限定用户当天可用语音的次数
        private static boolean isDailyLimitReached(Context c) {
            // VIP users have no limit. Others are stopped once today's count reaches dailyVoiceLimit.
            if (VoiceMateManager.isVip(c)) {
                return false;
            }
            // Example: if dailyVoiceLimit were 10, counts 0 to 9 pass and the request made at
            // count 10 is refused.
            int count = VoiceMateManager.getDailyCount(c, 1, 0);
            LogUtil.logInfo(VoiceRequester.class.getSimpleName(), "today request times:" + count);
            return count >= VoiceMateManager.dailyVoiceLimit;
        }

        /**
         * True while the text is fetched or the audio downloads; updatePlayButton uses it to leave
         * the grid's requesting state in place.
         */
        public boolean isPlayingOrLoading() {
            return requestState == 2 || requestState == 1;
        }

        public VoiceItem getCurrentItem() {
            return currentItem;
        }

    }

    /**
     * Wraps one MediaPlayer for the life of the view; load resets it for each item. Its listeners
     * and methods move playState, and each change is published with the preparing flag through
     * setValue, so calls have to come from the main thread.
     */
    private static class VoicePlayer {
        private static final String TAG = "u0$j";

        private final MediaPlayer player;
        public final MutableLiveData<int[]> stateLiveData;
        // 0: idle or error, 2: preparing, 3: seeking, 4: paused, 5: playing, 6: completed
        private int playState;
        private int duration;
        private float speed;
        private VoiceItem currentItem;
        /**
         * True from a successful prepareAsync until onPrepared finishes; sent as the second
         * element of each state update.
         */
        public boolean preparing;
        /**
         * When false, onPrepared leaves the next intro item paused and then sets this back to
         * true.
         */
        public boolean resumeOnPrepare;
        /**
         * After release every public method returns early, since a released MediaPlayer cannot be
         * used.
         */
        private boolean released = false;

        public VoicePlayer(@NonNull Fragment f) {
            playState = 0;
            stateLiveData = new MutableLiveData<>();
            duration = 0;
            speed = 1f;
            preparing = false;
            resumeOnPrepare = true;
            player = new MediaPlayer();
            // The speed saved for the selected mate replaces the default of 1.
            speed = VoiceMateManager.getSpeed(f.getContext(), VoiceMateManager.getSelectedMateId(f.getContext()));

            // on player prepared, start playback
            final Context a = f.getContext();
            // The context captured here lets the prepared and seek listeners check the sound
            // setting.
            player.setOnPreparedListener(mp -> onPrepared(f, a, mp));

            // on player error, inform the user
            player.setOnErrorListener((mp, what, extra) -> onError(mp, what, extra));

            // on playback completed, switch to completed state
            player.setOnCompletionListener(mp -> onCompletion(mp));

            // on seek completed, start playback
            player.setOnSeekCompleteListener(mp -> onSeekComplete(f, a, mp));

            // on pause stop playback, on destroy release the player
            f.getViewLifecycleOwner().getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> onLifecycleChanged(owner, event));
        }

        /**
         * Any error resets to state 0; returning false makes MediaPlayer also call the completion
         * listener, which then moves the state to 6.
         */
        private boolean onError(MediaPlayer mp, int what, int extra) {
            LogUtil.logInfo(TAG, "media player error:" + what + ":" + extra);
            setPlayState(0);
            return false;
        }

        private void onCompletion(MediaPlayer mp) {
            setPlayState(6);
        }

        private void onSeekComplete(@NonNull Fragment f, Context appContext, MediaPlayer mp) {
            if (f.isAdded() && VoiceMateManager.isSoundOn(appContext)) {
                // A replay after seekTo(0) starts at the stored speed only while attached and with
                // sound on; otherwise it stops in the paused state.
                final PlaybackParams pp = player.getPlaybackParams();
                pp.setSpeed(speed);
                player.setPlaybackParams(pp);
                mp.start();
                setPlayState(5);
            } else {
                setPlayState(4);
            }
        }

        private void onLifecycleChanged(LifecycleOwner owner, Lifecycle.Event event) {
            if (event.equals(Lifecycle.Event.ON_PAUSE)) {
                LogUtil.logInfo(TAG, "on pause, stop media");
                this.pause();
            } else if (event.equals(Lifecycle.Event.ON_DESTROY)) {
                LogUtil.logInfo(TAG, "on destroy, release mediaplayer");
                // Released when the view is destroyed; the released flag turns later calls into
                // no-ops.
                player.release();
                released = true;
            }
        }

        private void onPrepared(@NonNull Fragment f, Context appContext, MediaPlayer mp) {
            duration = mp.getDuration();
            if (f.isAdded() && VoiceMateManager.isSoundOn(appContext)) {
                // No item or a restored item (isPending) stays paused, so opening the screen does
                // not play by itself. An intro with resumeOnPrepare false stays paused once and
                // restores the flag. Everything else starts at the stored speed.
                if (currentItem == null || currentItem.isPending) {
                    setPlayState(4);
                } else {
                    if (currentItem != null && currentItem.type == -2 && !resumeOnPrepare) {
                        setPlayState(4);
                        resumeOnPrepare = true;
                    } else {
                        final PlaybackParams pp = player.getPlaybackParams();
                        pp.setSpeed(speed);
                        player.setPlaybackParams(pp);
                        mp.start();
                        setPlayState(5);
                    }
                }
            } else {
                setPlayState(4);
            }
            // Cleared only after setPlayState, so that update still reports preparing as 1.
            preparing = false;
        }

        private void setPlayState(int state) {
            playState = state;
            // setValue rather than postValue, so each transition reaches observers in order
            // instead of being merged with the next one.
            stateLiveData.setValue(new int[]{state, preparing ? 1 : 0});
        }

        public void setResumeOnPrepare(boolean b) {
            // Stored inverted: true makes the next intro stay paused once prepared, false lets it
            // play.
            resumeOnPrepare = !b;
        }

        public float getSpeed() {
            if (released) {
                return speed;
            }
            if (playState == 5) {
                // While playing, the speed is read back from the player so callers see what is
                // really applied.
                speed = player.getPlaybackParams().getSpeed();
            }
            return speed;
        }

        public void setSpeed(float s) {
            if (released) {
                return;
            }
            // In states 0, 2, 3 and 6 the speed is only stored and is applied on the next start.
            if (playState != 5 && playState != 4) {
                speed = s;
                return;
            }
            // Setting a non-zero speed on a prepared MediaPlayer starts playback, so in the paused
            // state it is paused again right after.
            final PlaybackParams pp = player.getPlaybackParams();
            pp.setSpeed(s);
            player.setPlaybackParams(pp);
            if (playState == 4) {
                player.pause();
            }
            speed = s;
            LogUtil.logInfo(TAG, "set audio speed:" + s);
        }

        public void pause() {
            if (released) {
                return;
            }
            // Only the playing state is paused; other states are left alone.
            if (playState == 5) {
                player.pause();
                setPlayState(4);
            }
        }

        /**
         * Resets the player, sets the item's file as data source and prepares asynchronously; an
         * absent or empty file, or a failing call, ends in state 0 instead.
         */
        public void load(Context appContext, VoiceItem item) {
            if (released) {
                return;
            }
            currentItem = item;
            player.reset();
            boolean prepared = false;
            if (item.file != null && item.file.length() > 0L) {
                try {
                    player.setDataSource(appContext, Uri.fromFile(item.file));
                    player.prepareAsync();
                    prepared = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    LogUtil.logInfo(TAG, "media player error, request failed");
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    LogUtil.logInfo(TAG, "media player error, illegal state");
                }
            }

            // preparing is set before the update so the preparing state is reported with 1.
            if (prepared) {
                preparing = true;
                setPlayState(2);
            } else {
                setPlayState(0);
            }
        }

        public void play() {
            if (released) {
                return;
            }
            // Paused resumes at the stored speed; completed seeks to 0 and goes through state 3
            // until onSeekComplete starts playback.
            if (playState == 4) {
                final PlaybackParams pp = player.getPlaybackParams();
                pp.setSpeed(speed);
                player.setPlaybackParams(pp);
                player.start();
                setPlayState(5);
            } else if (playState == 6) {
                player.seekTo(0);
                setPlayState(3);
            }
        }
    }

    /**
     * The icon view is either a LottieAnimationView or taken as an AppCompatImageView, so exactly
     * one of animationView and imageView is non-null.
     */
    private static class VoiceViewHolder extends RecyclerView.ViewHolder {

        public final TextView titleView;
        public final LottieAnimationView animationView;
        private final AppCompatImageView imageView;
        public final View loadingView;

        public VoiceViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(android.R.id.title);
            View vi = itemView.findViewById(android.R.id.icon);
            if (vi instanceof LottieAnimationView) {
                animationView = (LottieAnimationView) vi;
                imageView = null;

            } else {
                imageView = (AppCompatImageView) vi;
                animationView = null;
            }
            loadingView = itemView.findViewById(live.hala.R.id.loading);
            loadingView.setAlpha(0.75f);
        }
    }

    /**
     * Shows a fixed list of voice types, with the position indexing itemTypes and also serving as
     * the stable id. The active cell is kept as one position and state, changed only by
     * updateSelection, which rebinds cells with payloads instead of full binds.
     */
    private abstract static class VoiceAdapter extends RecyclerView.Adapter<VoiceViewHolder> {
        private final int[] itemTypes;
        private final Fragment fragment;
        private final LayoutInflater inflater;
        private final Activity activity;

        private int selectedPosition = -1;
        private int selectedState = -1;
        private boolean showOverlay = false;

        public VoiceAdapter(Fragment f) {
            fragment = f;
            inflater = fragment.getLayoutInflater();
            activity = fragment.getActivity();
            // Grid order; type 9 is the cell with the custom layout that sends rc instead of
            // requesting, and -2 is the intro.
            itemTypes = new int[]{1, 2, 3, 4, 9, 6, 5, 8, -2};
            // Stable ids let the payload updates from updateSelection act on the same views.
            setHasStableIds(true);

        }

        @NonNull
        @Override
        public VoiceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view;
            if (viewType == 0) {
                view = inflater.inflate(live.hala.R.layout.item_voice_mate, parent, false);
            } else {
                view = inflater.inflate(live.hala.R.layout.item_voice_mate_custom, parent, false);
            }
            // 根据屏幕宽度调整 view 大小
            int newHeight = Util.getScreenWidth(activity) / 3;
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = newHeight;
            view.setLayoutParams(layoutParams);

            VoiceViewHolder h = new VoiceViewHolder(view);
            // The position is read from the holder at click time, so it stays correct after
            // rebinds.
            view.setOnClickListener(v -> onItemClick(h, v));
            return h;
        }

        @Override
        public int getItemViewType(int position) {
            // Only type 9 uses view type 1 and so the custom layout.
            if (itemTypes[position] == 9) {
                return 1;
            }
            return 0;
        }

        public void setShowOverlay(boolean showOverlay) {
            this.showOverlay = showOverlay;
            refreshOverlay();
        }

        public void refreshOverlay() {
            // Only the type 9 cell carries the badge overlay and the mate-dependent title.
            final int pos = indexOfType(9);
            if (pos >= 0) notifyItemChanged(pos);
        }

        private int indexOfType(int type) {
            for (int i = 0; i < itemTypes.length; i++) {
                if (type == itemTypes[i]) return i;
            }
            return -1;
        }

        private void onItemClick(@NonNull VoiceViewHolder vh, View view) {
            int position = vh.getBindingAdapterPosition();
            if (position >= 0) {
                // Checked in order: network, server connection, then a selected mate; the first
                // that fails shows its message and stops the click.
                if (!Util.isNetworkConnected(activity)) {
                    Util.showLongToastRes(activity, live.hala.R.string.error_network_not_available);
                    return;
                }
                if (!ServerStub.isConnected()) {
                    Util.showLongToastRes(activity, live.hala.R.string.error_not_connected);
                    return;
                }
                if (VoiceMateManager.liveMate.getValue() == null) {
                    Util.showLongToastRes(activity, live.hala.R.string.error_try_later);
                    return;
                }
                final int type = itemTypes[position];
                if (type == 9) {
                    // Type 9 does not request a voice; it sends an empty rc fragment result
                    // instead.
                    fragment.getParentFragmentManager().setFragmentResult("rc", new Bundle());
                } else onItemSelected(type);
            }
        }

        protected abstract void onItemSelected(int type);


        @Override
        public void onBindViewHolder(@NonNull VoiceViewHolder vh, int position) {

            // Uses the same type colour that animateBackground applies to the screen.
            vh.itemView.setBackgroundColor(colorForType(itemTypes[position]));
            // infos[0] is the title string resource and infos[2] the animation resource for the
            // type.
            final int[] infos = VoiceMateManager.getMateInfoIds(itemTypes[position]);
            final int animId = infos[2];
            if (vh.animationView != null) {
                vh.animationView.setAnimation(animId);
                vh.titleView.setText(infos[0]);
            } else {
                // custom mate: show its icon and name
                RequestManagers.with(fragment).load(VoiceMateManager.getIconUrl(activity))
                        .circleCrop().override(200).into(vh.imageView);
                final androidx.core.util.Pair p = (androidx.core.util.Pair) VoiceMateManager.liveMate.getValue();
                if (p != null) {
                    vh.titleView.setText(activity.getString(live.hala.R.string.voice_mate_chat_with, ((VoiceMateManager.VoiceMateEntry) p.second).getDisplayName(activity)));
                } else {
                    vh.titleView.setText(infos[0]);
                }

                // Cleared on every bind so a reused view never carries the badge twice.
                vh.itemView.getOverlay().clear();
                if (showOverlay) {
                    vh.itemView.getOverlay().add(new IconOverlayDrawable(fragment.getActivity(), vh.imageView, 1));
                }

            }
            // Full binds restore the selection: a looping animation while requesting or playing,
            // with the loading view shown only while requesting.
            if (selectedPosition == position && selectedState != 0) {
                if (vh.animationView != null) {
                    vh.animationView.setRepeatCount(com.airbnb.lottie.LottieDrawable.INFINITE);
                    vh.animationView.playAnimation();
                }
                if (selectedState == 2) vh.loadingView.setVisibility(View.INVISIBLE);
                else vh.loadingView.setVisibility(View.VISIBLE);
            } else {
                if (vh.animationView != null) {
                    vh.animationView.setRepeatCount(0);
                    vh.animationView.cancelAnimation();
                    vh.animationView.setProgress(0);
                }
                vh.loadingView.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull VoiceViewHolder vh, int position, @NonNull List<Object> payloads) {
            // Only a single known payload is handled here. Any other payload list falls back to a
            // full bind through super.onBindViewHolder.
            if (payloads.size() == 1) {
                // Payload strings differ from the selection states: "2" is idle, "1" requesting
                // and "3" playing, as sent by updateSelection.
                final Object payload = payloads.get(0);
                if ("2".equals(payload)) { // idle
                    vh.animationView.setRepeatCount(0);
                    vh.animationView.cancelAnimation();
                    vh.animationView.setProgress(0);
                    vh.loadingView.setVisibility(View.INVISIBLE);
                    return;
                } else if ("1".equals(payload)) { // requesting
                    vh.animationView.setRepeatCount(com.airbnb.lottie.LottieDrawable.INFINITE);
                    // Animations start through post so they run after this bind has finished.
                    vh.animationView.post(() -> startIdleAnimation(vh));
                    vh.loadingView.setVisibility(View.VISIBLE);
                    vh.loadingView.post(() -> startLoadingAnimation(vh));
                    return;
                } else if ("3".equals(payload)) { // playing
                    vh.animationView.setRepeatCount(com.airbnb.lottie.LottieDrawable.INFINITE);
                    vh.animationView.post(() -> startWaveAnimation(vh));
                    vh.loadingView.setVisibility(View.INVISIBLE);
                    return;
                }
            }
            super.onBindViewHolder(vh, position, payloads);
        }

        @Override
        public int getItemCount() {
            return itemTypes.length;
        }

        @Override
        public long getItemId(int position) {
            // Positions never move, so the position doubles as the id.
            return position;
        }

        /**
         * The loading view is used as a LottieAnimationView here.
         */
        private static void startLoadingAnimation(@NonNull VoiceViewHolder vh) {
            ((LottieAnimationView) vh.loadingView).playAnimation();
        }

        private static void startIdleAnimation(@NonNull VoiceViewHolder vh) {
            vh.animationView.playAnimation();
        }

        private static void startWaveAnimation(@NonNull VoiceViewHolder vh) {
            vh.animationView.playAnimation();
        }

        // state: 0 idle, 1 requesting, 2 playing
        public void updateSelection(int type, int state) {

            // Example: from idle, (3, 1) selects position 2 and sends "1". Playback then gives (3,
            // 2): same cell, new state, so only "3" is sent. Finally (-1, 0) finds no position,
            // sends "2" to position 2 and clears the selection.
            final int pos = indexOfType(type);
            final int oldPosition = selectedPosition;
            // An identical update is dropped so a running animation is not restarted.
            if (pos == oldPosition && state == selectedState) {
                return;
            }
            // nothing active: reset the previously active item
            if (state == 0 || pos < 0) {
                selectedPosition = -1;
                if (oldPosition >= 0 && selectedState != 0) {
                    notifyItemChanged(oldPosition, "2");
                }
                selectedState = 0;
                return;
            }

            // no item was active before
            if (oldPosition < 0 || selectedState == 0) {
                selectedPosition = pos;
                selectedState = state;
                if (selectedPosition >= 0) {
                    if (selectedState == 2) {
                        notifyItemChanged(selectedPosition, "3");
                    } else if (selectedState == 1) {
                        notifyItemChanged(selectedPosition, "1");
                    }
                }
                return;
            }

            // switch from the previously active item
            selectedPosition = pos;
            selectedState = state;
            // The old cell is reset only when the active type changed.
            if (oldPosition != pos) {
                notifyItemChanged(oldPosition, "2");
            }
            if (selectedState == 2) {
                notifyItemChanged(selectedPosition, "3");
            } else if (selectedState == 1) {
                notifyItemChanged(selectedPosition, "1");
            }

        }
    }

    /**
     * Draws a badge into a cell's ViewOverlay, placed from the anchor view's top and right edges;
     * alpha and colour filters are ignored.
     */
    public static class IconOverlayDrawable extends Drawable {
        private final Drawable icon;
        private final View anchorView;

        public IconOverlayDrawable(Activity activity, View anchorView, int type) {
            icon = common.customview.BadgeDrawable.create(activity, type);
            this.anchorView = anchorView;
        }

        @Override
        public void draw(@NonNull Canvas canvas) {

            final int iconHeight = icon.getIntrinsicHeight();
            final int iconWidth = icon.getIntrinsicWidth();

            final View anchorV = anchorView;
            // Calculate the position of the icon
            final int top = anchorV.getTop() + iconHeight / 2;
            final int left = anchorV.getRight() - iconWidth / 2;

            // save and restore keep the translation from affecting the rest of the overlay
            // drawing.
            canvas.save();
            canvas.translate(left, top);
            icon.draw(canvas);
            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            // Reported as translucent because only the badge area is painted.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
