/*
 * Shows the members of a group in a scrolling list, loading member details from the server before
 * drawing them. onCreate takes the group from the intent extra and prefers a locally stored copy
 * when findGroup returns one. If that group has no member info, it requests the full group and
 * builds the list only after the result is merged in; otherwise it builds the list at once.
 * setupList creates the RecyclerView and MemberAdapter, sets the title from member counts, and
 * fetches the buddy list, whose result goes into members for the adapter to read. Between onStart
 * and onStop a broadcast receiver redraws rows when either filtered action arrives.
 */
package com.velbetro.sayhi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import callback.BuddyListCallback;
import callback.GroupInfoCallback;
import androidx.recyclerview.widget.DividerItemDecoration;

import com.melrabex.chatroulette.structs.Group;

import common.customview.MemberItemView;
import adapter.ChildRowBinding;
import app.chat.ui.ChatListBinder;
import chat.model.Buddy;

import java.util.HashSet;
import java.util.List;

import live.hala.R;

import app.theme.ThemeHelper;

import app.util.LogUtil;
import app.util.NavTransitions;
import app.util.Util;

public class GroupMemberListActivity extends SwipeActionBarActivity implements View.OnClickListener {

    /**
     * Static, so it is shared by every instance for the life of the process. It holds group ids
     * whose buddy list fetch returned result code 0. Its negation is the last argument to
     * fetchBuddyList, so a group passes true until one fetch for it succeeds and false afterwards.
     */
    private static final HashSet joinedGroupIds = new HashSet<String>();
    private String myId;
    /**
     * Raw list of Buddy objects, written only on the UI thread by the fetch callback. It stays
     * null until the first successful fetch, and the adapter then reports zero rows.
     */
    private List members;
    private Group group;

    private RecyclerView recyclerView;

    private BuddyListCallback memberCallback;
    private MemberAdapter adapter;


    /**
     * Redraws every row from the data already held, without fetching again. A null action throws
     * at equals; that exception, like any other here, is caught and logged.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (action.equals("bdy.up") || action.equals("aha.avtard")) {
                    if (adapter != null) {
                        // adapter is null until setupList runs, for example while onCreate is
                        // still waiting for group info.
                        adapter.notifyDataSetChanged();
                    }
                }
            } catch (Exception e) {
                LogUtil.logErrorWithException("GrpMembListAct", "ERROR in onReceive", e);
            }
        }
    };


    private final IntentFilter filter;

    /**
     * The filter is built once per instance. onStart registers refreshReceiver with it and onStop
     * unregisters it, so refreshes arrive only while the activity is started.
     */
    public GroupMemberListActivity() {
        IntentFilter f = new IntentFilter();
        f.addAction("bdy.up");
        f.addAction("aha.avtard");
        filter = f;
    }

    /**
     * Needs group to hold member ids and must run on the UI thread; it is called directly from
     * onCreate or posted through runOnUiThread. The local recyclerView shadows the field until it
     * is copied into it below.
     */
    private void setupList() {

        View v = ThemeHelper.inflateThemed(this, R.layout.group_member_list);
        RecyclerView recyclerView = (RecyclerView) v.findViewById(android.R.id.list);
        ThemeHelper.applySpinnerTint(recyclerView);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // adapter is assigned before the fetch starts, because the callback calls
        // adapter.updateMembers.
        recyclerView.setAdapter(adapter = new MemberAdapter(this));
        this.recyclerView = recyclerView;

        List memberIds = group.getMembers();

        // Both counts are passed as strings into the title resource; for example 12 members of a
        // maximum of 50 give the values "12" and "50".
        getSupportActionBar().setTitle(getString(R.string.group_member_list, String.valueOf(group.getMemberCount()), String.valueOf(group.getMaxMembers())));
        memberCallback = new BuddyListCallback() {

            @Override
            public void onResult(final int resultCode, final List members) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            if (resultCode == 0) {
                                // Recording the id makes later fetches for this group pass false
                                // as their last argument.
                                joinedGroupIds.add(group.getGroupId());
                                GroupMemberListActivity.this.members = members;
                                adapter.updateMembers(members);
                            }
                            // Runs after success and after failure alike, so the dialog opened
                            // before the fetch is always closed unless an exception is thrown
                            // first.
                            ChatDataHelper.dismissWaitingDialog();
                        } catch (Exception e) {
                            LogUtil.logExceptionOnly(getClass(), e);
                        }
                    }
                });
            }
        };
        // ask buddy list from server
        ChatDataHelper.showCancelableWaitingDialog(this, R.string.please_wait, null);
        // The last argument is true until a fetch for this group id has succeeded in this process.
        IMWrapper.getInstance().fetchBuddyList(this, memberIds, memberCallback, !joinedGroupIds.contains(group.getGroupId()));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        myId = IMWrapper.getInstance().getUserKey();

        Intent i = getIntent();
        // The intent must carry a Group parcelable under this key, because group.getGroupId() is
        // called right after.
        final Group grp = i.getParcelableExtra("live.aha.dt");
        group = grp;

        Group g = IMWrapper.getInstance().findGroup(this, group.getGroupId());
        if (g != null) {
            group = g;
        }
        if (!group.hasMembers()) {// not contain member info
            LogUtil.logInfo("GrpMembListAct", "info complete false");
            ChatDataHelper.showCancelableWaitingDialog(this, R.string.please_wait, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // After a cancel, group is null. A result that arrives later then throws
                    // inside onGroup's try block and is dropped.
                    GroupMemberListActivity.this.group = null;
                    finish();
                    return;
                }
            });
            // Only onGroup carries the outcome here; onList is left empty.
            IMWrapper.getInstance().createGroup(this, group, new GroupInfoCallback() {
                @Override
                public void onList(int resultCode, List members, String reason) {
                }

                @Override
                public void onGroup(int resultCode, Group group, String reason) {
                    try {
                        // The dialog is closed first, whatever the outcome.
                        ChatDataHelper.dismissWaitingDialog();
                        if (group != null) {
                            // The callback parameter shadows the field, so the field is named
                            // through the outer instance. The fetched data is merged into the
                            // existing object instead of replacing it.
                            GroupMemberListActivity.this.group.mergeFrom(group);
                            // setupList builds views, so it is posted to the UI thread.
                            GroupMemberListActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        setupList();
                                    } catch (Exception e) {
                                        LogUtil.logExceptionOnly(getClass(), e);
                                    }
                                }
                            });
                        } else {
                            // For result code 195 the non-empty reason text is shown as a long
                            // toast; every other failure shows the generic retry message. The
                            // activity finishes in both cases.
                            if (resultCode == 195) {
                                if (reason != null && reason.length() > 0) {
                                    Util.showLongToast(GroupMemberListActivity.this, reason);
                                }
                            } else {
                                Util.showShortToastRes(GroupMemberListActivity.this, R.string.error_try_later);
                            }
                            finish();
                        }

                    } catch (Exception e) {
                        // catch all by app crashes
                    }
                }
            }, true);
        } else {// group object has members info
            LogUtil.logInfo("GrpMembListAct", "info complete true");
            setupList();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                NavTransitions.finishWithTransition(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // RECEIVER_EXPORTED lets this receiver take broadcasts sent from outside the app as well
        // as from inside it.
        ContextCompat.registerReceiver(this, refreshReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration in onStart.
        unregisterReceiver(refreshReceiver);

    }

    /**
     * Reads the outer activity's members field directly rather than keeping its own copy.
     */
    class MemberAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private final Activity activity;

        MemberAdapter(Activity activity) {

            this.activity = activity;
            this.inflater = activity.getLayoutInflater();
        }

        @Override
        public int getItemCount() {
            return members == null ? 0 : members.size();
        }

        /**
         * Redraws from the outer members field, which the callback sets just before calling this.
         */
        void updateMembers(List members) {
            notifyDataSetChanged();

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Each item is cast to Buddy. The row binding comes from the view tag set in
            // onCreateViewHolder, so binding reuses it instead of looking views up again.
            ChatListBinder.bindChatRow(activity, (Buddy) members.get(position), (ChildRowBinding) holder.itemView.getTag(), ChatListBinder.STATE_HIDDEN, 0, null);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View v = inflater.inflate(R.layout.sub_select_child, parent, false);
            // The holder object is made once per inflated view and kept as its tag for
            // onBindViewHolder to reuse.
            v.setTag(ChatListBinder.createRowHolder(activity, (ViewGroup) v, false));
            return new MemberItemView(v);
        }
    }
}
