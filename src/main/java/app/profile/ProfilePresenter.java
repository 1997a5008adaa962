/*
 * Binds the own-profile screen's views from the stored profile and the last server replies, and
 * sends each tapped view to its editor. The constructor finds the views, makes itself the click
 * listener of eight of them, then calls refresh(true, true). refresh may first rename the self
 * buddy's avatar, then rebinds the texts through reload and the pictures through bindImages. Each
 * picture load reports to imageListener, which rebinds both pictures on the UI thread when a fetch
 * succeeds. Tapping the avatar offers the gallery or the camera, and the camera path asks for the
 * camera permission first.
 */
package app.profile;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Pair;

import app.chat.OptionStore;
import app.chat.ui.ChatListBinder;
import app.match.Navigator;
import app.util.HalaUtils;
import app.util.NavTransitions;
import app.util.PermissionHelper;
import app.util.PhotoCapture;
import app.util.Util;

import callback.UpdateListener;

import chat.model.Buddy;
import chat.model.UserProfile;

import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.IMWrapper;
import com.velbetro.sayhi.ServerStub;
import com.velbetro.sayhi.chatroom.ShowExchangeActivity;
import com.velbetro.sayhi.profile.MyProfileActivity;
import com.velbetro.sayhi.profile.ReceivedGiftsActivity;

import live.aha.n.SetHobbiesActivity;
import live.hala.R;

import ui.BuyVipDialogs;

/**
 * The body of the own-profile screen: binds avatar, name, id, username, status, hobbies, selfie
 * and the VIP row of R.layout.my_profile, and opens the editor of each. The results come back to
 * MyProfileActivity under 101 (status), 103 (selfie), 1242 (username) and 939 (hobbies).
 */
public class ProfilePresenter implements View.OnClickListener {

    /**
     * How MyProfileActivity uploads a cropped avatar: true sends the picture itself as the avatar
     * part, false saves a scaled copy and sends it by path as a photo.
     */
    public static boolean uploadFromUri = true;

    /**
     * Request code of the camera permission asked in takePhoto. It is handed only to
     * permissionHelper and is not one of the activity result codes.
     */
    private static final int REQUEST_CAMERA = 1301;

    private final MyProfileActivity activity;
    private final PermissionHelper permissionHelper;
    private final PhotoCapture imagePicker;

    private final ImageView avatarView;
    private final ImageView selfieView;
    private final TextView nameView;
    private final TextView idView;
    private final Button usernameButton;
    private final TextView statusView;
    private final TextView vipView;
    private final TextView vipHintView;

    /** Redraws the pictures once a missing one has been fetched. */
    private final UpdateListener imageListener = new UpdateListener() {
        @Override
        public void onUpdate(int code, Object result) {
            // Only code 0 counts as a fetched picture. Any other code leaves the views as they
            // are.
            if (code == 0) {
                // Posted to the UI thread because the views may only be touched there, whichever
                // thread reports.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bindImages(true, true);
                    }
                });
            }
        }
    };

    public ProfilePresenter(MyProfileActivity activity, View root, PermissionHelper permissionHelper,
                            PhotoCapture imagePicker) {
        this.activity = activity;
        this.permissionHelper = permissionHelper;
        this.imagePicker = imagePicker;

        avatarView = root.findViewById(R.id.iv_avatar);
        selfieView = root.findViewById(R.id.iv_selfie);
        nameView = root.findViewById(R.id.tv_my_name);
        idView = root.findViewById(R.id.tv_my_id);
        usernameButton = root.findViewById(R.id.tv_my_username);
        statusView = root.findViewById(R.id.tv_status);
        vipView = root.findViewById(R.id.tv_subscribe_vip);
        vipHintView = root.findViewById(R.id.tv_hint_vip);

        avatarView.setOnClickListener(this);
        selfieView.setOnClickListener(this);
        usernameButton.setOnClickListener(this);
        statusView.setOnClickListener(this);
        root.findViewById(R.id.layout_hobby).setOnClickListener(this);
        root.findViewById(R.id.layout_vip).setOnClickListener(this);
        root.findViewById(R.id.tv_received_gifts).setOnClickListener(this);
        root.findViewById(R.id.tv_redeem).setOnClickListener(this);

        // Runs last, after every view field is set, because reload and bindImages read those
        // fields.
        refresh(true, true);
    }

    /**
     * Binds the texts again, and the selfie and the avatar when asked. A picture is taken from
     * the last upload's reply (ServerStub.lastSenderId for the selfie, lastMessageText for the
     * avatar), so it is asked for after an upload.
     */
    public void refresh(boolean selfie, boolean avatar) {
        if (avatar) {
            final Buddy self = IMWrapper.getInstance().getSelfBuddy();
            // The self buddy takes the last upload's image name only when that reply is non-empty.
            // A null or empty value keeps the name it already has.
            if (self != null && !TextUtils.isEmpty(ServerStub.lastMessageText)) {
                self.setImageName(ServerStub.lastMessageText);
            }
        }
        // The texts are bound before the pictures. The picture loads may finish later and call
        // back through imageListener.
        reload();
        bindImages(selfie, avatar);
    }

    /**
     * Binds name, id, username, status, hobbies and the VIP row from what is stored now.
     */
    public void reload() {
        final Buddy self = IMWrapper.getInstance().getSelfBuddy();
        // Until a self buddy exists, the name and id come from the values stored in OptionStore.
        nameView.setText(self != null ? self.getName() : OptionStore.getDisplayName(activity));
        idView.setText(self != null ? self.getBuddyId() : OptionStore.getCurrentId(activity));

        // A null or empty lastAccountId shows the prompt to set a username instead of a name.
        usernameButton.setText(TextUtils.isEmpty(ServerStub.lastAccountId)
                ? activity.getString(R.string.set_my_username) : ServerStub.lastAccountId);

        // The raw Pair holds the status text first and a drawable resource id second, hence the
        // casts. The drawable is drawn at the start of the text.
        final Pair status = HalaUtils.parseStatus(activity, ServerStub.lastImagePath);
        statusView.setText((String) status.first);
        statusView.setCompoundDrawablesRelativeWithIntrinsicBounds((Integer) status.second, 0, 0, 0);

        // The hobby tags are read from the same lastImagePath JSON that gives the status.
        ChatListBinder.bindHobbyTags(activity, UserProfile.hobbyNamesFromJson(activity, ServerStub.lastImagePath));

        // A subscription is shown as such and its hint hidden, as the VIP event does.
        if (ChatDataHelper.isVip(activity)) {
            vipView.setText(R.string.vip_subscribed);
            vipHintView.setVisibility(View.INVISIBLE);
        } else {
            vipView.setText(R.string.vip_subscribe);
            vipHintView.setVisibility(View.VISIBLE);
        }
    }

    private void bindImages(boolean selfie, boolean avatar) {
        if (avatar) {
            final Buddy self = IMWrapper.getInstance().getSelfBuddy();
            // Without a self buddy, the avatar name falls back to the last upload's reply.
            final String image = self != null ? self.getImageName() : ServerStub.lastMessageText;
            Buddy.loadAvatar(activity, IMWrapper.getInstance(), avatarView, image, 0, imageListener);
        }
        if (selfie) {
            // Several photos come back separated by commas; the first one is shown.
            final String names = ServerStub.lastSenderId;
            // A null or empty list clears the picture. The content description then asks the user
            // to touch to set a selfie.
            if (TextUtils.isEmpty(names)) {
                selfieView.setImageDrawable(null);
                selfieView.setContentDescription(activity.getString(R.string.touch_to_set_selfie));
            } else {
                // For "a.jpg,b.jpg" the comma is at 5, so "a.jpg" is loaded. For "a.jpg" indexOf
                // gives -1 and the whole string is used.
                final int comma = names.indexOf(',');
                Buddy.loadAvatarInto(activity, IMWrapper.getInstance(), selfieView,
                        comma < 0 ? names : names.substring(0, comma), 0, imageListener, false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.iv_avatar) {
            chooseAvatarSource();
        } else if (id == R.id.iv_selfie) {
            Navigator.openSetSelfie(activity);
        } else if (id == R.id.tv_my_username) {
            ChatDataHelper.openSetUsername(activity);
        } else if (id == R.id.tv_status) {
            Navigator.openSetStatus(activity);
        } else if (id == R.id.layout_hobby) {
            // MyProfileActivity receives the hobby editor's result under 939.
            activity.startActivityForResult(new Intent(activity, SetHobbiesActivity.class), 939);
            NavTransitions.overrideSlideTransition(activity);
        } else if (id == R.id.layout_vip) {
            // A VIP user only gets a toast. Anyone else gets the purchase dialog.
            if (ChatDataHelper.isVip(activity)) {
                Util.showShortToastRes(activity, R.string.vip_already);
            } else {
                BuyVipDialogs.show(activity);
            }
        } else if (id == R.id.tv_received_gifts) {
            activity.startActivity(new Intent(activity, ReceivedGiftsActivity.class));
            NavTransitions.overrideSlideTransition(activity);
        } else if (id == R.id.tv_redeem) {
            activity.startActivity(new Intent(activity, ShowExchangeActivity.class));
            NavTransitions.overrideSlideTransition(activity);
        }
    }

    private void chooseAvatarSource() {
        new AlertDialog.Builder(activity)
                .setItems(R.array.avatar_sources, (dialog, which) -> {
                    // Item 0 of avatar_sources opens the gallery, and any other item opens the
                    // camera.
                    if (which == 0) {
                        imagePicker.pickFromGallery();
                    } else {
                        takePhoto();
                    }
                })
                .show();
    }

    private void takePhoto() {
        // The camera opens only through the permission callback, so it never starts before the
        // user grants access.
        permissionHelper.requestPermission(Manifest.permission.CAMERA, REQUEST_CAMERA,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onPermissionResult(int permission, int result) {
                        // Only a granted result opens the camera. Any other result leaves the
                        // avatar unchanged.
                        if (result == PackageManager.PERMISSION_GRANTED) {
                            imagePicker.takePhoto(true);
                        }
                    }

                    @Override
                    public String getRationaleMessage(int permission) {
                        // Supplies the rationale and the settings hint that permissionHelper asks
                        // for through this callback.
                        return activity.getString(R.string.permission_camera_explain);
                    }

                    @Override
                    public String getDeniedMessage(int permission) {
                        return activity.getString(R.string.permission_camera_set_in_settings);
                    }
                });
    }
}
