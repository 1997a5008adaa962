/*
 * Action menu for another user's profile. onStart builds the menu labels from three inputs:
 * whether the user is in the local buddy list, whether the account was never seen, and the
 * optional blockInfo. It then installs a click handler that maps the tapped label back to its
 * action by comparing strings. The actions confirm friend removal or open a chat, block or
 * unblock, set an alias, or report abuse, and the dialog dismisses itself after each tap. Results
 * from the network calls are posted back to the UI thread before they touch views or blockInfo.
 */
package ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import callback.UpdateListener;

import app.chat.ui.ChatListBinder;

import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.IMWrapper;
import com.velbetro.sayhi.ServerStub;
import com.velbetro.sayhi.TaskCallback;
import com.velbetro.sayhi.profile.ProfileOthersNewActivity;

import common.customview.ButtonAlertBuilder;
import common.customview.CircleBitmapDrawable;

import java.util.ArrayList;

import live.hala.R;

import chat.model.Buddy;
import chat.model.UserProfile;

import app.theme.ThemeHelper;

import app.util.NavTransitions;
import app.util.Util;

public class ProfileActionDialog extends Dialog {
    private ProfileOthersNewActivity activity;
    private Buddy account;
    private UserProfile blockInfo;

    public ProfileActionDialog(ProfileOthersNewActivity activity, Buddy account, UserProfile blockInfo) {
        super(activity, R.style.dialog);
        // The background dim is 75 percent. The list layout is set here so that onStart can find
        // android.R.id.list.
        Util.setDialogDimAmount(this, 0.75f);
        ThemeHelper.setDialogContent(this, R.layout.dialog_list);
        this.activity = activity;
        this.account = account;
        this.blockInfo = blockInfo;
    }

    @Override
    protected void onStart() {
        super.onStart();
        ListView listView = (ListView) findViewById(android.R.id.list);
        ThemeHelper.applyBackgroundColor(listView);
        ThemeHelper.applyListSelectorTint(listView);
        Activity activity = this.activity;
        // Friendship is read at each start, so the labels reflect the buddy list at the moment the
        // menu is shown; the click handler checks it again.
        boolean isFriend = ChatDataHelper.hasBuddy(activity, this.account.getBuddyId());
        int friendLabelRes = isFriend ? R.string.ctx_remove_from_friend_list : R.string.ctx_add_friend;
        // blockLabelRes is 0 when there is no blockInfo, which hides the block entry. Otherwise isPremium()
        // picks the unblock label over the block label.
        int blockLabelRes = this.blockInfo == null ? 0 : this.blockInfo.isPremium() ? R.string.ctx_unblock : R.string.ctx_block;
        ArrayList arrayList = new ArrayList();

        // A never-seen account gets exactly one entry. That is the remove label if the user is
        // still a friend, or a literal ACCOUNT REMOVED placeholder whose tap only dismisses the
        // dialog.
        if (this.account.isNeverSeen()) {
            if (isFriend) {
                arrayList.add(activity.getString(friendLabelRes));
            } else {
                arrayList.add("ACCOUNT REMOVED");
            }
        } else {

            // blockLabelRes != 0 implies blockInfo is non-null, which guards the dereference below. The
            // friend entry is hidden while the unblock label is shown.
            if (blockLabelRes != 0) {
                arrayList.add(activity.getString(blockLabelRes));
                if (!this.blockInfo.isPremium()) {
                    arrayList.add(activity.getString(friendLabelRes));
                }
            } else {
                arrayList.add(activity.getString(friendLabelRes));
            }

            // The alias entry is offered only to friends, and only for seen accounts.
            if (isFriend) {
                arrayList.add(activity.getString(R.string.set_alias));
            }
        }

        // The labels are copied into a String array that the click listener captures, so its
        // indices match the list positions.
        int size = arrayList.size();
        String[] strArr = new String[size];
        for (int i = 0; i < size; i++) {
            strArr[i] = (String) arrayList.get(i);
        }
        listView.setAdapter(new SimpleListAdapter(activity, strArr));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int i, long j) {
                // Actions are chosen by label text, checked in this order: report, placeholder,
                // friend, block, alias. Two labels with the same text would always resolve to the
                // earlier branch.
                String str = strArr[i];
                if (!str.equals(activity.getString(R.string.report_abuse))) {
                    if (!str.equals("ACCOUNT REMOVED")) {
                        if (str.equals(activity.getString(friendLabelRes))) {
                            IMWrapper.getInstance();
                            // Membership is checked again at tap time. A current friend gets the
                            // removal confirmation. A non-friend goes straight to startChat, which
                            // is how the add-friend label acts.
                            if (ChatDataHelper.hasBuddy(ProfileActionDialog.this.activity, ProfileActionDialog.this.account.getBuddyId())) {
                                // Preset user ids get no confirmation at all; the tap just
                                // dismisses the menu.
                                if (!Util.isPresetUserId(ProfileActionDialog.this.account.getBuddyId())) {
                                    String bestName = ProfileActionDialog.this.account.getBestName(ProfileActionDialog.this.activity);
                                    ButtonAlertBuilder builder = new ButtonAlertBuilder(ProfileActionDialog.this.activity, 1).setBannerRes(R.drawable.alert_dialog_banner_bkg, R.drawable.alert_dialog_banner_img);
                                    // The cached avatar is used as a round icon when one is
                                    // cached; otherwise a default request image is shown.
                                    Bitmap b = ServerStub.getCachedBitmap(ProfileActionDialog.this.account.getBuddyId());

                                    ButtonAlertBuilder iconBuilder;
                                    if (b == null) {
                                        iconBuilder = builder.setIconRes(R.drawable.img_add_request_big);
                                    } else {
                                        iconBuilder = builder.setIconDrawable(new CircleBitmapDrawable(ProfileActionDialog.this.activity, b));
                                    }
                                    // The button listeners close over create, so they are attached
                                    // after show() has returned it.
                                    AlertDialog create = iconBuilder
                                            .setTitle(R.string.ctx_remove_from_friend_list)
                                            .setMessage(ProfileActionDialog.this.activity.getString(R.string.ctx_remove_from_friend_list_ask, bestName))
                                            .show();

                                    iconBuilder.setActionButtonRes(R.string.yes, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            create.dismiss();
                                            // On yes, the confirmation closes and
                                            // submitBuddyRequest is sent for this buddy id.
                                            // runOnUiThread makes the resulting toast and finish
                                            // run on the main thread, whichever thread delivers
                                            // the result.
                                            IMWrapper.getInstance()
                                                    .submitBuddyRequest(ProfileActionDialog.this.activity, ProfileActionDialog.this.account.getBuddyId(), new TaskCallback.TaskCallbackStub() {
                                                        @Override
                                                        public void onTaskResult(final int code, final String errMsg) {
                                                            ProfileActionDialog.this.activity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    int result = code;
                                                                    // Code 0 shows success and closes the profile screen
                                                                    // with a transition. Codes 19235 and 103 map to the
                                                                    // network-unavailable and not-connected messages.
                                                                    // Any other code is shown raw, as ERROR: followed by
                                                                    // the number.
                                                                    if (result == 0) {
                                                                        Util.showLongToastRes(ProfileActionDialog.this.activity, R.string.action_succeed);
                                                                        Activity activity2 = activity;
                                                                        if (activity2 instanceof ProfileOthersNewActivity) {
                                                                            NavTransitions.finishWithTransition(activity2);
                                                                        }
                                                                    } else if (result == 19235) {
                                                                        Util.showLongToastRes(ProfileActionDialog.this.activity, R.string.error_network_not_available);
                                                                    } else if (result == 103) {
                                                                        Util.showLongToastRes(ProfileActionDialog.this.activity, R.string.error_not_connected);
                                                                    } else {
                                                                        Util.showShortToast(ProfileActionDialog.this.activity, "ERROR:" + code);
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    });
                                        }
                                    });

                                    iconBuilder.setCancelButton(R.string.cancel, new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v)
                                        {
                                            create.dismiss();
                                        }
                                    });
                                }
                            } else {
                                ProfileActionDialog.this.activity.startChat();
                            }
                        } else if (blockLabelRes != 0 && str.equals(activity.getString(blockLabelRes))) {

                            // This branch is reached only when a block entry exists; the
                            // blockLabelRes check keeps getString(0) from throwing
                            // Resources.NotFoundException. The listener is used only on the
                            // unblock path. On result 0 it flips blockInfo's premium flag, so the
                            // next onStart shows the opposite label. A non-zero result with a
                            // String payload shows that string, and any exception inside is
                            // swallowed.
                            UpdateListener simpleUpdateListener = new UpdateListener() {
                                @Override
                                public void onUpdate(final int i, final Object obj) {

                                    final ProfileActionDialog profileActionDialog = ProfileActionDialog.this;

                                    Runnable updateUIRunnable = new Runnable() {

                                        @Override
                                        public void run() {
                                            try {
                                                if (i == 0) {
                                                    if (profileActionDialog.blockInfo != null) {
                                                        if (profileActionDialog.blockInfo.isPremium()) {
                                                            profileActionDialog.blockInfo.setPremium(false);
                                                        } else {
                                                            profileActionDialog.blockInfo.setPremium(true);
                                                        }
                                                    }
                                                    Util.showLongToastRes(ProfileActionDialog.this.activity, R.string.action_succeed);
                                                } else if (obj != null && (obj instanceof String)) {
                                                    Util.showLongToast(ProfileActionDialog.this.activity, (String) obj);
                                                }
                                            } catch (Exception e) {
                                            }
                                        }
                                    };

                                    profileActionDialog.activity.runOnUiThread(updateUIRunnable);
                                }
                            };
                            // When blockInfo is not premium, the block dialog from ChatListBinder
                            // handles blocking. When it is premium, syncAccount runs with false
                            // and the listener above reports back.
                            if (ProfileActionDialog.this.blockInfo == null || !ProfileActionDialog.this.blockInfo.isPremium()) {
                                ChatListBinder.showBlockDialog(ProfileActionDialog.this.activity, ProfileActionDialog.this.account, true);
                            } else {
                                IMWrapper.getInstance().syncAccount(ProfileActionDialog.this.activity, ProfileActionDialog.this.account.getBuddyId(), false, simpleUpdateListener);
                            }
                        } else if (str.equals(activity.getString(R.string.set_alias))) {
                            new AliasDialog(ProfileActionDialog.this.activity, ProfileActionDialog.this.account).show();
                        }
                    }
                } else {
                    // Report abuse records this buddy as the current user before the activity is
                    // asked for its managed dialog 1204.
                    ChatDataHelper.setCurrentUser(ProfileActionDialog.this.account.getBuddyId());
                    ProfileActionDialog.this.activity.showDialog(1204);
                }
                // Every tap ends by dismissing this menu, including taps that opened the separate
                // confirmation, alias or block dialogs. Any exception from dismiss is ignored.
                try {
                    ProfileActionDialog.this.dismiss();
                } catch (Exception e) {
                }
            }
        });
    }
}
