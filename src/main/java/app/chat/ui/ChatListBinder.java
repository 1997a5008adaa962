/*
 * Static binders fill list rows and screen parts of the chat app from data and content-provider
 * queries. bindChatRow is the core: it reads the newest stored message for a buddy and turns its
 * parsed type into preview text, an unread badge, a direction or status icon and a time label. The
 * row's views come from createRowHolder, which may leave the unread view null, so every binder
 * checks it. Other helpers bind group rows, show a block confirmation, spread system-bar insets
 * over a view and its parent, toast an error carried by an intent, and lay out hobby tags in a
 * width-based grid.
 */
package app.chat.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import chat.HobbyTagAdapter;

import adapter.ChildRowBinding;
import callback.UpdateListener;

import app.chat.MessageParser;
import app.chat.OptionStore;

import com.melrabex.chatroulette.structs.Group;
import com.velbetro.sayhi.ChatActivity;
import com.velbetro.sayhi.IMWrapper;

import common.customview.BadgeDrawable;
import common.customview.ButtonAlertBuilder;
import common.customview.OutlinedBadgeDrawable;

import live.hala.R;

import chat.model.Buddy;
import chat.model.PromptItem;

import notesdb.AimPadContract;

import app.theme.ThemeHelper;

import app.util.LogUtil;
import app.util.NavTransitions;
import app.util.Util;

public abstract class ChatListBinder {
    /**
     * These values are passed as the state argument of bindChatRow. STATE_HIDDEN skips the message
     * query, STATE_NO_CHAT binds as if no message exists, and STATE_IDLE always leaves the remove
     * button visible in mode 1.
     */
    public static int STATE_IDLE = 0;
    public static int STATE_NO_CHAT = 1;
    public static int STATE_HIDDEN = 2;

    /**
     * Relies on child order: icon, name, member count, description, then the badge background view
     * at index 4.
     */
    public static void bindGroupItem(Activity activity, ViewGroup rootView, Group info, final int pos, UpdateListener cb) {
        ImageView iconView = (ImageView) rootView.getChildAt(0);
        TextView nameView = (TextView) rootView.getChildAt(1);
        TextView memberCountView = (TextView) rootView.getChildAt(2);
        TextView descView = (TextView) rootView.getChildAt(3);
        View countBkgView = rootView.getChildAt(4);
        // The row position is stored on the icon as its tag before loadIcon is called with the
        // listener.
        iconView.setTag(pos);
        info.loadIcon(activity, iconView, cb);
        nameView.setText(info.getName());
        // Shows current members over the limit, for example 5/20.
        memberCountView.setText(info.getMemberCount() + "/" + info.getMaxMembers());
        descView.setText(info.getDescription());

        final int unread = IMWrapper.getInstance().countUnread(activity, info.getGroupId());
        // The badge only marks that unread messages exist; the count itself is not drawn here.
        if (unread > 0) {
            countBkgView.setBackgroundDrawable(BadgeDrawable.create(activity, 0xffffffff));
        } else {
            countBkgView.setBackgroundDrawable(null);
        }

    }

    /**
     * Fills one chat row in three stages: the message preview from the store, the unread badge and
     * status icon, then the mode-dependent visibility of the remove button and time label.
     */
    public static void bindChatRow(
            Activity activity, Buddy buddy, ChildRowBinding h,
            int state,final  int mode, UpdateListener cb) {

        // Avatar and name are bound for every state, before any state check.
        Buddy.loadAvatar(activity, IMWrapper.getInstance(), h.avatar, buddy.getImageName(), buddy.getGender(), cb);
        h.nameView.setText(buddy.getBestName(activity));
        Cursor c = null;
        if (state == STATE_HIDDEN) {
            Util.setCompoundDrawablesRelativeSafe(h.previewView, null, null, null,null);
            if (h.unreadView != null)
                h.unreadView.setBackgroundDrawable(null);
            if (buddy.isSystem()) {
                h.previewView.setText(R.string.no_new_messages) ;
                h.previewView.setVisibility(View.VISIBLE);
            } else {
                h.previewView.setVisibility(View.GONE);
            }
        } else {
            if (state != STATE_NO_CHAT) {
                // Messages are keyed by the hash code of the buddy id in the title column. Sorting
                // by _id descending makes the first row the newest message.
                c = activity.getContentResolver().query(AimPadContract.CONTENT_URI, ChatActivity.MESSAGE_PROJECTION, "title=" + buddy.getBuddyId().hashCode(), null, "_id DESC");
            }
            // A null cursor from NO_CHAT and an empty result get the same bare row: no preview or
            // time, only the mute icon if notifications are off.
            if (c==null || !c.moveToFirst()) {
                Util.setCompoundDrawablesRelativeSafe(h.previewView, null, null, null,null);
                h.previewView.setVisibility(View.GONE);
                h.lastSeenView.setText("");
                if (!OptionStore.isNotifyOn(activity, buddy.getBuddyId())) {
                        h.lastSeenView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.notification_off, 0, 0, 0);
                } else {
                    h.lastSeenView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
                }
                // The close is guarded so that a failing cursor cannot stop the rest of the row
                // from binding.
                try {
                    if (c!=null) c.close();
                } catch (Exception e) {

                }
                if (h.unreadView != null)
                    h.unreadView.setBackgroundDrawable(null);
                if (buddy.isSystem()) {
                    h.previewView.setText(R.string.no_new_messages) ;
                    h.previewView.setVisibility(View.VISIBLE);
                } else {
                    h.previewView.setVisibility(View.GONE);
                }
            }else {

                // Columns 1 to 3 of MESSAGE_PROJECTION are read as message text, state and send
                // time. The cursor is closed and nulled at once so that c can be reused for the
                // unread query.
                final String m = c.getString(1);
                final short msgState = c.getShort(2);
                long time_sent = c.getLong(3);
                c.close();
                c = null;



                // States above 2 count as outgoing. 4 and 5 also pick the failed and sending icons
                // further down, and 3 gets the plain up arrow.
                final int isOutGoingMessage = msgState > 2 ? 1 : 0;


                final TextView display = h.previewView;
                // type of the last message, as returned by MessageParser
                final int type = MessageParser.getMessageType(m);
                // Each known message type maps to a fixed or derived preview string. An unknown
                // type shows empty text, but the preview stays visible.
                switch (type) {
                    case 1: {
                        if (isOutGoingMessage==0) {
                            display.setText(activity.getString(R.string.you_receive_gift, buddy.resolveName(activity)));
                        } else {
                            display.setText(activity.getString(R.string.you_send_gift));
                        }
                    }
                        break;
                    case 12:
                        if (isOutGoingMessage==1) {
                            display.setText(activity.getString(R.string.winks_send));
                        } else {
                            display.setText(activity.getString(R.string.winks_receive));
                        }
                        break;
                    case 0: {
                        display.setText(Util.processText(activity, m));
                    }
                    break;
                    case 13: {
                        try {
                            final PromptItem me = PromptItem.obtainFromRawText(m);
                            display.setText(me.getDisplayText());
                        } catch (Exception e) {
                            LogUtil.logErrorWithException("ViewHplr", "ERROR in show system prompt", e);
                        }
                    }
                    break;
                    case 3:
                        display.setText(activity.getString(R.string.type_pic));
                        break;
                    case 6: {
                        display.setText(MessageParser.parseSystemMsg(m));
                    }
                    break;
                    case 11:
                        display.setText(activity.getText(R.string.please_update_to_see));
                        break;
                    case 22:
                        display.setText(R.string.checkout_people_nearby);
                        break;
                    case 23:
                        display.setText(R.string.zan_got_new_likes_aha);
                        break;
                    case 25:
                        display.setText(R.string.new_friend_request_received);
                        break;
                    case 26: {
                        display.setText(R.string.friend_each_other);
                    }
                    break;
                    case 24: {
                        MessageParser.bindCallLabel(activity, display, m, false);
                    }
                    break;
                    case 27: {
                        display.setText(activity.getString(R.string.new_user_in_phonebook_joined));
                    }
                    break;
                    case 28:{
                        display.setText(R.string.gif);
                    }
                    break;
                    default:
                        display.setText("");
                        break;
                }
                display.setVisibility(View.VISIBLE);
                // Outgoing last messages never show a badge.
                if (isOutGoingMessage==1) {
                    if (h.unreadView!=null)
                    h.unreadView.setBackgroundDrawable(null);
                } else {
                    // Incoming rows are counted only when the newest message has state 0 or is
                    // type 24. Every row for this buddy whose myself column is 0 is then counted,
                    // and that number goes into the badge.
                    if (msgState == 0 || type == 24) {
                        if (null!=h.unreadView) {
                            c = activity.getContentResolver().query(AimPadContract.CONTENT_URI, new String[]{"_id"}
                                    , "title=" + buddy.getBuddyId().hashCode()
                                            +" AND myself=0"
                                    , null, null);
                            if (c == null) {
                                h.unreadView.setBackgroundDrawable(null);
                            } else {
                                int count = c.getCount();
                                if (count == 0) {
                                    c.close();
                                    h.unreadView.setBackgroundDrawable(null);
                                } else {
                                    // Count is read again from the still-open cursor; it equals
                                    // count here.
                                    final OutlinedBadgeDrawable bitmapDrawable = OutlinedBadgeDrawable.create(activity, c.getCount());

                                    c.close();
                                    h.unreadView.setBackgroundDrawable(bitmapDrawable);
                                }
                                c = null;
                            }
                        }
                    } else {
                        if (h.unreadView!=null)
                        h.unreadView.setBackgroundDrawable(null);
                    }
                }

                // Final, so each branch of the switch must assign it, including the default.
                final int resId;
                if (isOutGoingMessage==1) {
                    switch (msgState) {
                        case 4:
                            resId = R.drawable.msg_stat_failed;
                            break;
                        case 5:
                            resId = R.drawable.msg_stat_sending;
                            break;
                        default:
                            resId = R.drawable.z_arraw_up;
                    }
                } else {
                    resId = R.drawable.z_arraw_down;
                }
                Util.setCompoundDrawablesRelativeSafe(display,
                            ThemeHelper.getResourceDrawable(activity, resId),
                    null,
                    null,
                    null
                );

                // The send time is formatted against the current clock, so the same row can show
                // different text on a different day.
                String timeString = Util.formatSameDayTime(time_sent, System.currentTimeMillis()).toString();
                h.lastSeenView.setText(timeString);
                if (!OptionStore.isNotifyOn(activity, buddy.getBuddyId())) {
                    h.lastSeenView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.notification_off, 0, 0, 0);
                } else {
                    h.lastSeenView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
                }
            }
        }

        // In mode 1 the time label is hidden and the remove button shown. The button is hidden
        // only for system or preset buddies when state is not IDLE. Other modes clear the name
        // drawables and show the time label.
        if (mode == 1) {

            applyPreviewStyle(activity, h.nameView, buddy.getExtraInfo(), true, false);


            if (state!= STATE_IDLE && (buddy.isSystem() || Util.isPresetUserId(buddy.getBuddyId()))) {
                h.removeView.setVisibility(View.GONE);
            } else {
                h.removeView.setVisibility(View.VISIBLE);
            }
            h.lastSeenView.setVisibility(View.GONE);
        } else {
            h.nameView.setCompoundDrawablesRelative(null, null, null, null);
            h.removeView.setVisibility(View.GONE);
            h.lastSeenView.setVisibility(View.VISIBLE);
        }
    }

    public static void applyPreviewStyle(final Activity activity, final TextView ui, final String himN, final boolean editable, final boolean force) {
    }




    public static void showBlockDialog(final Activity activity, final Buddy buddy, final boolean block_action) {
        // A false block_action shows nothing.
        if (block_action) {
            final String name = buddy.resolveName(activity);
            final ButtonAlertBuilder builder = new ButtonAlertBuilder(activity, 1)
                    .setIconRes(
                            R.drawable.img_add_request_big)
                    .setBannerRes(R.drawable.alert_dialog_banner_bkg,
                            R.drawable.alert_dialog_banner_img);

            // The dialog is shown before the buttons are set so that both handlers can dismiss
            // it.
            final AlertDialog dialog = builder
                    .setTitle(R.string.block_and_exit)
                    .setCancelable(false)
                    .setMessage(activity.getString(R.string.block_exit_explain, name, name))
                    .show();

            // The confirm handler starts the account sync and dismisses the dialog at once,
            // without waiting for the result.
            builder
                    .setActionButtonRes(R.string.ok, view -> {
                        // The callback may arrive off the UI thread, so the toast, result and
                        // finish are posted to it. Any action value counts as success.
                        IMWrapper.getInstance().syncAccount(activity, buddy.getBuddyId(), true, new UpdateListener() {
                            @Override
                            public void onUpdate(int action, Object extra) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Util.showShortToastRes(activity, R.string.action_succeed);
                                            activity.setResult(1);
                                            NavTransitions.finishWithTransition(activity);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                            }
                        });
                        // The dialog reference exists only because show ran before the buttons
                        // were attached.
                        dialog.dismiss();

                    });
            builder
                    .setCancelButton(R.string.cancel, view -> dialog.dismiss());

        }
    }

    /**
     * The holder is stored as the item view's tag. When unreadView is false the unread field stays
     * unset, and bindChatRow null-checks it.
     */
    public static ChildRowBinding createRowHolder(Activity activity, final ViewGroup itemView, boolean unreadView) {
        ChildRowBinding result = new ChildRowBinding(itemView);
        result.avatar = (ImageView)itemView.findViewById(android.R.id.icon);
        result.removeView = itemView.findViewById(R.id.bt_remove);
        result.nameView = (TextView) itemView.findViewById(android.R.id.text1);
        result.previewView = (TextView)itemView.findViewById(android.R.id.title);
        result.lastSeenView = (TextView)itemView.findViewById(R.id.tv_last_seen);
        if (unreadView) {
            result.unreadView = (ImageView)itemView.findViewById(R.id.iv_unread_view);
        }
        // Theming runs after every view is looked up, so the views it can reach are already set.
        ThemeHelper.applyTheme(result);
        itemView.setTag(result);
        return result;
    }

    /**
     * Gives the view the top system bar inset and its parent, if any, the bottom one.
     */
    public static void applyWindowInsets(final View root) {
        // With no View parent, root serves as both listener host and target, so only the top inset
        // is applied and the bottom inset goes nowhere.
        final ViewParent parent = root.getParent();
        applyInsetsTo(parent instanceof View ? (View) parent : root, root);
    }

    public static void applyInsetsTo(final View root, final View target) {
        // The listener sits on root, but target is the view that gets the top padding.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> applyInsets(target, root, v, insets));
    }

    private static WindowInsetsCompat applyInsets(View target, View root, View v, WindowInsetsCompat ins) {
        final Insets insets = ins.getInsets(WindowInsetsCompat.Type.systemBars());

        // setPadding replaces all four sides, so any padding the views had before is reset to
        // zero.
        target.setPadding(0, insets.top, 0, 0);
        // Skipped when both are the same view, which keeps its top padding instead of being
        // overwritten by a bottom-only one.
        if (root != target) {
            root.setPadding(0, 0, 0, insets.bottom);
        }
        // Returning CONSUMED stops the insets from reaching child views.
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Shows the error text carried by the intent, unless its code marks it as handled (555).
     */
    public static void showIntentError(Activity context, Intent intent) {
        // Any exception while reading the extras is logged, and no toast appears.
        int i = -1;
        try {
            // The integer extra is read only if present; without it the string extra is still
            // shown.
            if (intent.hasExtra("live.aha.dt")) {
                i = intent.getIntExtra("live.aha.dt", -1);
                if (i == 555) return;
            }
            String s = intent.getStringExtra("live.aha.dt2");
                if (s != null) {
                    Util.showLongToast(context, (s.toString()));
                }
        } catch (Exception e) {
            LogUtil.logErrorWithException("ViewHplr", "ERROR in showError!!!!!", e);
        }
    }


    /**
     * A null array clears an existing tag list without inflating it. Otherwise the list is taken
     * from the layout, or inflated from its ViewStub on the first call.
     */
    public static void bindHobbyTags(final Activity activity, final String[] rawTags) {
        // Only an already inflated list is cleared; if it was never inflated, nothing happens.
        if (rawTags == null) {
            // clear tab
            View tvHobby = activity.findViewById(R.id.list_hobby_tag);
            if (tvHobby != null) {
                HobbyTagAdapter a = (HobbyTagAdapter)((RecyclerView)tvHobby).getAdapter();
                a.clearTags();
            }
            return;
        }
        View tvHobby = activity.findViewById(R.id.list_hobby_tag);
        final RecyclerView recycler;
        if (tvHobby== null) {
            final ViewStub vs = (ViewStub) activity.findViewById(R.id.stub_hobby_tag);
            recycler = (RecyclerView)vs.inflate();
        } else {
            recycler = (RecyclerView) tvHobby;
        }
        // The span count equals the screen width in pixels, so each tag's span size is its own
        // pixel width and rows wrap once their widths add up to the screen.
        final GridLayoutManager c = new GridLayoutManager(
                activity, Util.getScreenWidth(activity));
        final Rect r = new Rect();

        final Paint p = new Paint();
        c.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Span size is the measured text width at 15dp plus 45dp of padding. On a 3.0
                // density screen, text measured at 100px gives 100 + 135 = 235 spans of 1080.
                String s = rawTags[position];
                p.setTextSize(Util.dpToPx(activity, 15));
                p.getTextBounds(s , 0, s.length(),r);
                return r.width()+Util.dpToPx(activity,45);
            }
        });
        // A new layout manager and adapter are set on every call, replacing whatever the list
        // showed before.
        recycler.setLayoutManager(c);
        final Animation anim = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);

        recycler.startAnimation(anim);
        HobbyTagAdapter a = new HobbyTagAdapter(activity, rawTags);
        recycler.setAdapter(a);
    }

}
