/*
 * Feeds a RecyclerView with the entries in ContactSync.getInstance().results plus one trailing
 * row, so positions are indexes into that list and the last position maps to no entry. Entries
 * with a uuid are bound as account rows, whose button state comes from the Buddy cached in
 * ImageCache.loadingMap. Entries without one are invite rows that show either a checkbox tracked
 * in checkedPositions or, once their position is in invitedPositions, a status button driven by
 * ImageCache.pendingMap. Row clicks open a profile or toggle the single invite selection, and
 * avatar loads report back through updateListener, which redraws the whole list.
 */
package app.chatlist;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import androidx.recyclerview.widget.RecyclerView;

import callback.UpdateListener;

import app.theme.ThemeHelper;

import chat.model.Buddy;
import chat.model.ImageCache;

import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.IMWrapper;

import java.util.HashSet;

import live.hala.R;
import live.hala.profile.ContactsFinderActivity;

import app.util.NavTransitions;

import app.match.ContactSync;

import contacts.ContactEntry;
import contacts.InviteViewHolder;

public class ContactsAdapter
        extends RecyclerView.Adapter
        implements View.OnClickListener {

    private final ContactsFinderActivity activity;
    private final LayoutInflater inflater;

    /**
     * Adapter positions of invite rows to show with a status button instead of a checkbox;
     * bindEntry only reads this set.
     */
    public final HashSet invitedPositions;

    public ContactsAdapter(ContactsFinderActivity activity) {
        this.invitedPositions = new HashSet();
        // Passed to Buddy.loadAvatar for each bound account row; code 0 triggers a full redraw,
        // posted through runOnUiThread so it runs on the main thread whatever thread calls
        // onUpdate.
        this.updateListener = new UpdateListener() {
            @Override
            public void onUpdate(int code, Object data) {
                if (code == 0) {
                    ContactsAdapter.getActivity(ContactsAdapter.this).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ContactsAdapter.this.notifyDataSetChanged();
                            } catch (Exception e) {
                                // a failed refresh is ignored
                            }

                        }
                    });
                }

            }

        };
        this.checkedPositions = new HashSet();
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
    }

    static ContactsFinderActivity getActivity(app.chatlist.ContactsAdapter adapter) {
        return adapter.activity;
    }

    private UpdateListener updateListener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindEntry((InviteViewHolder) holder, position);
    }

    /**
     * The trailing row, at getItemCount() - 1, is left unbound: with 4 results, position 4 binds
     * nothing.
     */
    public void bindEntry(InviteViewHolder holder, int position) {
        if (position != this.getItemCount() - 1) {
            ContactEntry entry = ContactSync.getInstance().results.get(position);
            if (entry.uuid == null) {
                holder.title.setText(Html.fromHtml(this.activity.getString(R.string.translate_template_me, entry.name, entry.getPhone(0))));
                if (this.invitedPositions.contains(position)) {
                    holder.checkBox.setVisibility(View.GONE);
                    holder.actionButton.setVisibility(View.VISIBLE);
                    // pendingMap is keyed by adapter position; a present key picks the label, true
                    // giving info_invited and false msg_status_send_failed, while an absent key
                    // shows placeholder text; the button is disabled in every case.
                    if (ImageCache.pendingMap.containsKey(position)) {
                        holder.actionButton.setEnabled(false);
                        if ((Boolean) ImageCache.pendingMap.get(position)) {
                            holder.actionButton.setText(R.string.info_invited);
                        } else {
                            holder.actionButton.setText(R.string.msg_status_send_failed);
                        }

                        holder.actionButton.startAnimation(AnimationUtils.loadAnimation(this.activity, android.R.anim.fade_in));
                        holder.actionButton.setVisibility(View.VISIBLE);
                    } else {
                        holder.actionButton.setEnabled(false);
                        holder.actionButton.setText("....");
                    }
                } else {
                    holder.actionButton.setVisibility(View.GONE);
                    holder.checkBox.setVisibility(View.VISIBLE);
                    if (this.checkedPositions.contains(position)) {
                        holder.checkBox.setBackgroundResource(R.drawable.img_checked);
                    } else {
                        holder.checkBox.setBackgroundResource(R.drawable.img_unchecked);
                    }
                }
            } else {
                holder.title.setText(entry.name);
                // Until the buddy is in loadingMap, only the title is bound and the rest of the
                // holder is reset to a new row's: Add, no second line, the default avatar.
                if (!ImageCache.loadingMap.containsKey(entry.uuid)) {
                    holder.actionButton.setEnabled(true);
                    holder.actionButton.setText(R.string.add);
                    holder.subtitle.setText("");
                    holder.avatar.setImageResource(R.drawable.avatar_default);
                    return;
                }

                Buddy buddy = (Buddy) ImageCache.loadingMap.get(entry.uuid);
                int status = entry.status;
                // Status 1 shows already_added; status 2 or a buddy that isNeverSeen shows
                // account_deleted; any other status shows Add, disabled while pendingMap holds
                // this position, e.g. status 0, a seen buddy and position 3 absent from pendingMap
                // give an enabled Add.
                if (status == 1) {
                    holder.actionButton.setEnabled(false);
                    holder.actionButton.setText(R.string.already_added);
                } else if (status != 2 && !buddy.isNeverSeen()) {
                    if (ImageCache.pendingMap.containsKey(position)) {
                        holder.actionButton.setEnabled(false);
                    } else {
                        holder.actionButton.setEnabled(true);
                    }

                    holder.actionButton.setText(R.string.add);
                } else {
                    holder.actionButton.setEnabled(false);
                    holder.actionButton.setText(R.string.account_deleted);
                }

                holder.subtitle.setText(buddy.getDisplayName());
                Buddy.loadAvatar(this.activity, IMWrapper.getInstance(), holder.avatar, buddy.getImageName(), buddy.getGender(), this.updateListener);
            }
        }
    }

    @Override
    public InviteViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        View view;
        InviteViewHolder holder;
        if (position != 0) {
            view = this.inflater.inflate(R.layout.sub_contacts_item_invite, parent, false);
            holder = new InviteViewHolder(view);
        } else {
            view = this.inflater.inflate(R.layout.sub_contacts_item_add, parent, false);
            holder = new InviteViewHolder(view);
        }

        ThemeHelper.applySpinnerTint((ViewGroup) view);
        holder.actionButton.setOnClickListener(this);
        // The holder is tagged on both the row and its button so onClick can recover it from
        // whichever view was clicked.
        view.setTag(holder);
        holder.actionButton.setTag(holder);
        // The trailing row (type 2) gets no row click and hides its button and avatar, keeping
        // their space; its button still has the listener set above, and onClick ignores that
        // position.
        if (position != 2) {
            view.setOnClickListener(this);
        } else {
            holder.actionButton.setVisibility(View.INVISIBLE);
            holder.avatar.setVisibility(View.INVISIBLE);
        }

        return holder;
    }

    /**
     * Selected invite row positions; onClick clears the set before adding, so it holds at most
     * one.
     */
    public HashSet<Integer> checkedPositions;

    @Override
    public void onClick(View view) {
        int position = ((InviteViewHolder)
                view.getTag())
                .getBindingAdapterPosition();
        // NO_POSITION covers a holder no longer bound to a row; results.size() is the trailing
        // row's position.
        if (position != RecyclerView.NO_POSITION && position != ContactSync.getInstance()
                .results.size()) {
            ContactEntry entry =
                    ContactSync.getInstance()
                            .results.get(position);
            // A click on the row itself: account rows open the profile, invite rows toggle the
            // selection.
            if (view.getId() != R.id.bt_action) {
                if (entry.uuid != null) {
                    NavTransitions.openProfileWithLookup(this.activity, entry.uuid, 4);

                } else {
                    // Clicking the selected row deselects it and clicking another replaces it,
                    // e.g. checked {2}, a click on 5 gives {5}, and another click on 5 gives {}.
                    if (this.checkedPositions.contains(position)) {
                        this.checkedPositions.remove(position);
                    } else {
                        this.checkedPositions.clear();
                        this.checkedPositions.add(position);
                    }

                    // The invite button slides in when a selection exists and out when none does;
                    // the visibility checks keep it from sliding when already in that state.
                    View inviteButton = this.activity.findViewById(R.id.bt_invite);
                    if (this.checkedPositions.isEmpty()) {
                        if (inviteButton.getVisibility() == View.VISIBLE) {
                            ChatDataHelper.slideView(this.activity, inviteButton, false);
                        }
                    } else if (inviteButton.getVisibility() != View.VISIBLE) {
                        ChatDataHelper.slideView(this.activity, inviteButton, true);
                    }

                    // A full redraw so both the previously and newly selected rows update their
                    // checkbox images.
                    this.notifyDataSetChanged();
                }

            } else {
                // The action button opens the profile only for account rows and does nothing on
                // invite rows.
                if (entry.uuid != null) {
                    NavTransitions.openProfileWithLookup(this.activity, entry.uuid, 4);
                }
            }
        }

    }

    @Override
    public int getItemCount() {
        // One more than the result count for the trailing row: 5 results give 6 items, the last at
        // position 5.
        return ContactSync.getInstance().results.size() + 1;

    }

    @Override
    public int getItemViewType(int position) {
        int size = this.getItemCount();
        if (position == size - 1) {
            return 2;
        } else {
            return ContactSync.getInstance().results.get(position).uuid != null ? 0 : 1;
        }
    }
}
