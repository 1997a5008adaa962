/*
 * Shows a framed-less dialog where the user picks one of three voice-mate personalities, renames
 * it, replaces its avatar and sets its speech speed, then saves these through VoiceMateManager.
 * The static show method checks preconditions and attaches the fragment, and onViewCreated wires
 * every view and listener. Avatar edits go through a pick, copy, crop and copy pipeline whose
 * background steps run on ServerUrls.executor and report back through a MutableLiveData of the
 * icon path, which also feeds the preview. On OK, saveProfile resolves the checked radio button to
 * a mate, may first ask before clearing chat history, and then writes speed, selection, name and
 * icon.
 */
package com.renlevik.plugin.voicemate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;

import app.chat.RequestManagers;
import app.chat.ServerTime;
import app.chat.ServerUrls;

import app.theme.ThemeHelper;

import app.util.LogUtil;
import app.util.Util;

import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import com.velbetro.sayhi.ServerStub;

import common.customview.ButtonAlertBuilder;

import hearsilent.discreteslider.DiscreteSlider;

import java.io.File;
import java.io.IOException;

import live.hala.R;

public class VoiceMateProfileDialog extends DialogFragment {
    /**
     * Writes the edited profile for mate updateId. It returns early when the fragment is detached.
     * The selection is stored only if it changed and the name only if non-blank after trimming.
     * The icon is stored from whatever localIconPath holds, which may be the initial icon URL or a
     * cropped file path. refreshMate runs last so it sees every write.
     */
    private void applyProfile(int originId, int updateId, EditText et_name, MutableLiveData<String> localIconPath) {
        if (getActivity() == null) {
            return;
        }
        if (originId != updateId) {
            VoiceMateManager.saveSelectedMate(getActivity(), updateId);
        }
        String newName = et_name.getText().toString().trim();
        if (!TextUtils.isEmpty(newName)) {
            VoiceMateManager.saveMateName(getActivity(), newName, updateId);
        }
        if (!TextUtils.isEmpty(localIconPath.getValue())) {
            VoiceMateManager.saveMateIcon(getContext(), localIconPath.getValue(), updateId);
        }
        VoiceMateManager.refreshMate(getActivity());
    }

    /**
     * Appends ♀ for gender 1 and ♂ otherwise to the button text. It then loads that mate's image,
     * circle-cropped to iconSize pixels, as the button's start drawable. If no mate matches, only
     * the symbol is added.
     */
    private void setPersonalityIcon(RadioButton rb, int iconSize, int gender, int type) {
        VoiceMateManager.VoiceMateEntry mate = VoiceMateManager.findMate(gender, type);
        rb.append(gender == 1 ? "♀" : "♂");
        if (mate != null) {
            RequestManagers.with(this).load(mate.imageUrl).circleCrop().override(iconSize).into(new CustomViewTarget<RadioButton, Drawable>(rb) {
                @Override
                public void onLoadFailed(Drawable placeholder) {

                }

                @Override
                public void onResourceReady(final Drawable iconDrawable, Transition<? super Drawable> transition) {
                    applyDrawable(iconDrawable, transition);
                }

                @Override
                protected void onResourceCleared(Drawable placeholder) {

                }

                public void applyDrawable(final Drawable translate, final Transition<? super Drawable> transition) {
                    try {
                        // The target was built with rb, so getView returns that button; any
                        // exception while setting the drawable is swallowed and the button keeps
                        // its text only.
                        final RadioButton rbx = getView();
                        rbx.setCompoundDrawablesRelativeWithIntrinsicBounds(translate, null, null, null);
                    } catch (Exception ignore) {
                    }
                }
            });
        }
    }

    private void styleSlider(DiscreteSlider slider) {
        // The theme tint wins when a theme is set and its tint is non-zero, and it is forced
        // opaque; otherwise a fixed colour is chosen by night mode.
        int trackColor;
        if (ThemeHelper.hasTheme() && ThemeHelper.getTintColor() != 0) {
            trackColor = ThemeHelper.getTintColor() | 0xff000000;
        } else {
            final Configuration configuration = slider.getContext().getResources().getConfiguration();
            if (Util.isNightMode(configuration)) {
                trackColor = 0xef519b93;
            } else {
                trackColor = 0x6f000000;
            }
        }
        // tint color using trackColor
        slider.setTrackColor(trackColor);
        // Masking with 0x7fffffff clears the top alpha bit, so an opaque 0xff alpha becomes 0x7f;
        // the night colour's 0xef becomes 0x6f, and the day colour's 0x6f stays unchanged.
        slider.setInactiveTrackColor(0x7fffffff & trackColor);
        slider.setThumbColor(trackColor);
        // The 0x1fffffff mask cuts alpha further, for example 0xff to 0x1f, keeping the RGB of the
        // track colour.
        slider.setThumbPressedColor(0x1fffffff & trackColor);
        slider.setTickMarkColor(trackColor);
        slider.setTickMarkInactiveColor(0x7fffffff & trackColor);
        slider.setValueLabelTextColor(0xffffffff);
    }

    /*
    0.5 1 1.5 2
     */
    private float speedFromProgress(int progress) {
        // Maps slider steps 0 to 3 linearly in half-speed units, e.g. progress 2 gives 2 * 0.5 +
        // 0.5 = 1.5.
        return progress * 0.5f + 0.5f;
    }

    /**
     * Inverse of speedFromProgress for a stored speed. Worked examples: 1.5 gives round(3) - 1 =
     * 2, 0.75 gives round(1.5) - 1 = 1, and 3.0 gives 5, which is clamped to 3.
     */
    private int progressFromSpeed(int mateId) {
        float speed = VoiceMateManager.getSpeed(getContext(), mateId);
        // Written as a negated comparison so zero, negative and NaN speeds all fall back to step
        // 1, which is 1.0x.
        if (!(speed > 0.4f)) {
            return 1;
        }
        int progress = Math.round(speed / 0.5f) - 1;
        if (progress < 0) {
            progress = 0;
        } else if (progress > 3) {
            progress = 3;
        }
        LogUtil.logInfo(getClass().getSimpleName(), "speed:" + speed + "::" + progress);
        return progress;
    }

    private void loadAvatar(ImageView iv, String url) {
        // Any exception from starting the Glide load is printed and the ImageView is left
        // unchanged.
        try {
            RequestManagers.with(this).load(url).circleCrop().into(iv);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the executor after cropping. It copies the cropped image to a cache file named from
     * the server time, and postValue hands the path to the main-thread observer. A detached
     * fragment or an IOException leaves the path unchanged.
     */
    private void copyImageToCache(Uri result, MutableLiveData<String> localIconPath) {
        // copy to cache
        File file = new File(ServerUrls.unusedPhotoCacheDir, "avmc" + ServerTime.getServerTime());
        try {
            final Context context = getContext();
            if (context != null) {
                Util.copyUriToFile(context, result, file);
                localIconPath.postValue(file.getAbsolutePath());
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Ignores cancelled crops and results without data; otherwise the copy is moved off the main
     * thread.
     */
    private void onImageCropped(MutableLiveData<String> localIconPath, ActivityResult result) {
        if (result == null || result.getResultCode() != Activity.RESULT_OK // RESULT_OK=-1
                || result.getData() == null) {
            return;
        }
        Uri resultUri = CropImage.getActivityResult(result.getData()).getUri();
        ServerUrls.executor.execute(() -> copyImageToCache(resultUri, localIconPath));
    }

    /**
     * Opens the cropper on the copied file with a fixed 1:1 aspect ratio, visible guidelines and
     * the save string as its button title. The result arrives in onImageCropped through the
     * launcher.
     */
    private void startImageCrop(ActivityResultLauncher<Intent> mIntentCallback2, File dest, Activity activity) {
        mIntentCallback2.launch(CropImage.activity(Uri.fromFile(dest))
                .setCropMenuCropButtonTitle(getString(live.hala.R.string.save))
                .setFixAspectRatio(true)
                .setAspectRatio(1, 1)
                .setGuidelines(CropImageView.Guidelines.ON)
                .getIntent(activity));
    }

    /**
     * Runs on the executor. It copies the picked content to a local cache file before cropping,
     * then returns to the UI thread to launch the cropper. The launch happens only while the
     * fragment is still added, and a failed copy starts no crop.
     */
    private void copyAndCropImage(Uri uri, ActivityResultLauncher<Intent> mIntentCallback2) {
        File dest = new File(ServerUrls.unusedPhotoCacheDir, "avm" + ServerTime.getServerTime());
        try {
            Util.copyUriToFile(getContext(), uri, dest);
            final Activity activity = getActivity();
            if (activity != null && isAdded()) {
                activity.runOnUiThread(() -> startImageCrop(mIntentCallback2, dest, activity));
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    private void handlePickedImage(ActivityResultLauncher<Intent> mIntentCallback2, Uri uri) {
        // A null uri means the picker returned nothing, so no copy is started.
        if (uri != null) {
            ServerUrls.executor.execute(() -> copyAndCropImage(uri, mIntentCallback2));
        }
    }

    private void onAvatarClicked(ActivityResultLauncher<String> mIntentCallback, View v) {
        // Only VIP users reach the image picker; others get a toast and the VIP dialog. The upload
        // button below behaves identically.
        if (VoiceMateManager.isVip(getActivity())) {
            mIntentCallback.launch("image/*");
        } else {
            Util.showLongToastRes(getActivity(), live.hala.R.string.vip_only);
            VoiceMateManager.showVipDialog(getActivity());
        }
    }

    private void onUploadClicked(ActivityResultLauncher<String> mIntentCallback, View v) {
        if (VoiceMateManager.isVip(getActivity())) {
            mIntentCallback.launch("image/*");
        } else {
            Util.showLongToastRes(getActivity(), live.hala.R.string.vip_only);
            VoiceMateManager.showVipDialog(getActivity());
        }
    }

    private void onPersonalityChanged(DiscreteSlider seekBar, EditText et_name,
                                      MutableLiveData<String> localIconPath, RadioGroup group, int checkedId) {
        // Hides the speed slider and reloads the slider, name and avatar from the newly checked
        // mate. If the checked id matches none of the three buttons, or no mate is found, only the
        // hiding happens.
        seekBar.setVisibility(View.GONE);
        VoiceMateManager.VoiceMateEntry mate = null;
        if (checkedId == R.id.personality_1) {
            // female, type 0
            mate = VoiceMateManager.findMate(1, 0);
        } else if (checkedId == R.id.personality_2) {
            // female, type 1
            mate = VoiceMateManager.findMate(1, 1);
        } else if (checkedId == R.id.personality_3) {
            // male
            mate = VoiceMateManager.findMate(0, 0);
        }
        if (mate != null) {
            seekBar.setProgress(progressFromSpeed(mate.mateId));
            String newName = VoiceMateManager.getMateName(getActivity(), mate.mateId);
            if (!TextUtils.isEmpty(newName)) {
                // For a non-VIP user the name TextWatcher clears this text again, so only the hint
                // shows the stored name.
                et_name.setHint(newName);
                et_name.setText(newName);
            } else {
                et_name.setHint(mate.getDisplayName(getActivity()));
                et_name.setText("");
            }
            // Replaces any avatar picked earlier in this dialog with the new mate's stored icon
            // path.
            localIconPath.postValue(mate.getIconPath(getContext()));
        }
    }

    private void applyAfterConfirm(AlertDialog dlg,
                                   DiscreteSlider seekBar,
                                   VoiceMateManager.VoiceMateEntry selectedMate,
                                   int originId,
                                   EditText et_name,
                                   MutableLiveData<String> localIconPath,
                                   View v) {
        // Confirmed path: closes the warning first, clears the chat history, then applies the same
        // speed and profile writes as the direct path before closing this dialog.
        dlg.dismiss();
        final Context context = getActivity();
        // clear chat history
        VoiceMateFragment.clearHistoryAsync(context);
        final Context appContext = getContext();

        //update speed
        if (seekBar.getVisibility() == View.VISIBLE) {
            VoiceMateManager.saveSpeed(appContext, selectedMate.mateId, speedFromProgress(seekBar.getProgress()));
        }
        // update name and icon
        applyProfile(originId, selectedMate.mateId, et_name, localIconPath);
        dismiss();
    }

    /**
     * Called by OK. It maps the checked button to the same gender/type pairs as
     * onPersonalityChanged. A mate switch with existing history needs confirmation through an
     * alert; otherwise changes are written at once. With no resolvable mate the dialog just
     * closes.
     */
    private void saveProfile(RadioGroup radioGroup, boolean hasHistory,
                             DiscreteSlider seekBar,
                             EditText et_name,
                             MutableLiveData<String> localIconPath,
                             View v) {
        final int checkedId = radioGroup.getCheckedRadioButtonId();
        final VoiceMateManager.VoiceMateEntry selectedMate;
        if (checkedId == R.id.personality_1) {
            // female, type 0
            selectedMate = VoiceMateManager.findMate(1, 0);
        } else if (checkedId == R.id.personality_2) {
            // female, type 1
            selectedMate = VoiceMateManager.findMate(1, 1);
        } else if (checkedId == R.id.personality_3) {
            // male
            selectedMate = VoiceMateManager.findMate(0, 0);
        } else {
            selectedMate = null;
        }
        if (selectedMate != null) {
            final Context appContext = getContext();
            final int originId = VoiceMateManager.getSelectedMateId(appContext);
            // A confirmation is needed only for a switch to a different mate while history exists;
            // renames or speed changes of the current mate save directly.
            if (selectedMate.mateId != originId && hasHistory) {
                ButtonAlertBuilder builder = new ButtonAlertBuilder(getActivity(), 0);
                builder.setBannerRes(live.hala.R.drawable.alert_dialog_banner_bkg, live.hala.R.drawable.alert_dialog_banner_img)
                        .setIconRes(live.hala.R.drawable.img_edit_big);
                AlertDialog dlg = builder.setMessage(R.string.voice_mate_chat_history_will_be_cleared).setTitle(live.hala.R.string.notice).show();
                builder.setCancelButton(live.hala.R.string.cancel, (v1) -> dlg.dismiss());
                // The OK action captures originId as read before the alert, so applyProfile
                // compares against the selection at the time OK was pressed.
                builder.setActionButtonRes(live.hala.R.string.ok, (v1) -> applyAfterConfirm(dlg, seekBar, selectedMate, originId, et_name, localIconPath, v1));
            } else {
                //update speed
                if (seekBar.getVisibility() == View.VISIBLE) {
                    VoiceMateManager.saveSpeed(appContext, selectedMate.mateId, speedFromProgress(seekBar.getProgress()));
                }
                // update name and icon
                applyProfile(originId, selectedMate.mateId, et_name, localIconPath);
                dismiss();
            }
        } else {
            dismiss();
        }
    }

    private void onCloseClicked(View v) {
        dismiss();
    }

    private static void toggleSpeedSlider(DiscreteSlider seekBar, View v) {
        if (seekBar.getVisibility() == View.VISIBLE) {
            seekBar.setVisibility(View.GONE);
        } else {
            seekBar.setVisibility(View.VISIBLE);
        }
    }

    private void onCancelClicked(View v) {
        dismiss();
    }

    /**
     * @param activity Activity
     */
    public static void show(@NonNull FragmentActivity activity, boolean hasHistory) {
        // The dialog opens only while connected and after liveMate has a value; otherwise a toast
        // is shown and nothing is attached. The history flag travels in the arguments under
        // "history" so it survives recreation.
        if (!ServerStub.isConnected()) {
            Util.showLongToastRes(activity, live.hala.R.string.error_not_connected);
            return;
        }
        if (VoiceMateManager.liveMate.getValue() == null) {
            Util.showLongToastRes(activity, live.hala.R.string.error_try_later);
            return;
        }
        Bundle args = new Bundle();
        args.putBoolean("history", hasHistory);

        final VoiceMateProfileDialog profileDialog = new VoiceMateProfileDialog();
        profileDialog.setArguments(args);
        profileDialog.show(activity.getSupportFragmentManager(), "vmsetprofile");
    }

    @CallSuper
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // A frameless transparent style lets the inflated layout draw its own background.
        setStyle(DialogFragment.STYLE_NO_FRAME, live.hala.R.style.Theme_Transparent);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Dims the activity behind the dialog to 65 percent.
        Util.setDialogDimAmount(getDialog(), 0.65f);
        return inflater.inflate(R.layout.voice_mate_profile, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Width is 70 percent of the screen; -2 is WRAP_CONTENT for the height.
        getDialog().getWindow().setLayout(Math.round(Util.getScreenWidth(getActivity()) * 0.7f), -2);
        getDialog().setCanceledOnTouchOutside(true);
        // Holds the avatar shown and later saved. The observer is bound to the view lifecycle, and
        // postValue is used because the crop pipeline updates it from executor threads.
        final MutableLiveData<String> localIconPath = new MutableLiveData<>();
        final ImageView iv = v.findViewById(R.id.iv);
        localIconPath.observe(getViewLifecycleOwner(), url -> loadAvatar(iv, url));
        localIconPath.postValue(VoiceMateManager.getIconUrl(getContext()));
        // Both launchers are registered here, before the fragment starts. The crop launcher is
        // created first because the picker callback needs it to chain into cropping.
        final ActivityResultLauncher<Intent> mIntentCallback2 = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> onImageCropped(localIconPath, result));
        final ActivityResultLauncher<String> mIntentCallback = registerForActivityResult(new ActivityResultContracts.GetContent(), (uri) -> handlePickedImage(mIntentCallback2, uri));
        final VoiceMateProfileDialog dlg = this;
        iv.setOnClickListener((x) -> dlg.onAvatarClicked(mIntentCallback, x));
        v.findViewById(R.id.bt_upload).setOnClickListener((x) -> dlg.onUploadClicked(mIntentCallback, x));
        final EditText et_name = v.findViewById(R.id.et_name);
        et_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Prompts only when characters are being inserted (after > 0) into the focused
                // field, so programmatic setText or clear calls do not open the VIP dialog.
                if (after > 0 && !VoiceMateManager.isVip(getActivity()) && et_name.hasFocus()) {
                    Util.showLongToastRes(getActivity(), live.hala.R.string.vip_only);
                    VoiceMateManager.showVipDialog(getActivity());
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // 只有VIP用户，才能修改name
                if (!VoiceMateManager.isVip(getActivity())) {
                    // Clearing fires the watcher again with after == 0, so the prompt above does
                    // not repeat.
                    s.clear();
                }
            }
        });
        final RadioGroup radioGroup = (RadioGroup) v.findViewById(R.id.radio_group);
        final DiscreteSlider seekBar = v.findViewById(R.id.seekbar);
        styleSlider(seekBar);
        // Four steps, 0 to 3, matching the range clamped in progressFromSpeed.
        seekBar.setCount(4);
        seekBar.setValueLabelFormatter(new DiscreteSlider.ValueLabelFormatter() {

            @NonNull
            @Override
            public String getLabel(int value) {
                // Same mapping as speedFromProgress, so value 3 is labelled "2.0X" and value 0
                // "0.5X".
                float speed = value * 0.5f + 0.5f;
                return speed + "X";
            }
        });
        // liveMate holds a Pair whose second element is the currently selected entry.
        VoiceMateManager.VoiceMateEntry selectedMate = VoiceMateManager.liveMate.getValue() == null ? null : (VoiceMateManager.VoiceMateEntry) ((androidx.core.util.Pair) VoiceMateManager.liveMate.getValue()).second;
        if (selectedMate != null) {
            et_name.setHint(selectedMate.getDisplayName(getActivity()));
            seekBar.setProgress(progressFromSpeed(selectedMate.mateId));
            // Any mate with a non-zero type checks personality_2 regardless of gender; type 0
            // splits by gender into personality_1 or personality_3.
            if (selectedMate.type == 0) {
                if (selectedMate.gender == 1) {
                    radioGroup.check(R.id.personality_1);
                } else {
                    radioGroup.check(R.id.personality_3);
                }
            } else {
                radioGroup.check(R.id.personality_2);
            }
        }
        // Attached after the initial check so restoring the current selection does not run
        // onPersonalityChanged, which would hide the slider and overwrite the name and icon.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> onPersonalityChanged(seekBar, et_name, localIconPath, group, checkedId));
        v.findViewById(R.id.bt_cancel).setOnClickListener((x) -> dlg.onCancelClicked(x));
        // Missing arguments count as no history, so no confirmation is shown.
        boolean hasHistory = getArguments() != null && getArguments().getBoolean("history", false);
        v.findViewById(R.id.bt_ok).setOnClickListener((x) -> dlg.saveProfile(radioGroup, hasHistory, seekBar, et_name, localIconPath, x));
        v.findViewById(R.id.bt_close).setOnClickListener((x) -> dlg.onCloseClicked(x));

        // Icons are 40dp, converted to pixels for Glide's override size.
        int iconSize = Util.dpToPx(getActivity(), 40);
        setPersonalityIcon((RadioButton) v.findViewById(R.id.personality_1), iconSize, 1, 0);
        setPersonalityIcon((RadioButton) v.findViewById(R.id.personality_2), iconSize, 1, 1);
        setPersonalityIcon((RadioButton) v.findViewById(R.id.personality_3), iconSize, 0, 0);
        // The speed button only toggles visibility; the slider's visibility then decides whether
        // saving writes a speed.
        v.findViewById(R.id.bt_speed).setOnClickListener((x) -> toggleSpeedSlider(seekBar, x));
    }
}
