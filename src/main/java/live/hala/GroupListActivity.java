/*
 * Shows the groups the user belongs to and opens a group's profile when its row is tapped.
 * onCreate attaches an empty GroupAdapter, then checks the network and the server connection,
 * showing a toast and stopping if either is missing. Otherwise it fetches the groups, and on code
 * 0 the result replaces the groups field, which the adapter reads directly. onRestart repeats the
 * fetch without those checks.
 */
package live.hala;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrabex.chatroulette.structs.Group;
import com.velbetro.sayhi.ServerStub;
import com.velbetro.sayhi.SwipeActionBarActivity;

import androidx.recyclerview.widget.DividerItemDecoration;
import callback.UpdateListener;

import java.util.List;

import app.request2.GroupListRequest;

import app.theme.ThemeHelper;

import app.chat.ui.ChatListBinder;

import app.util.NavTransitions;
import app.util.Util;

public class GroupListActivity extends SwipeActionBarActivity {

    private RecyclerView listRecycler;
    /**
     * Null until a fetch succeeds, which getItemCount treats as empty; each successful fetch
     * replaces it with the list from the response.
     */
    private List groups;
    private GroupAdapter groupAdapter;
    /**
     * Given to bindGroupItem for each row; only code 0 refreshes the list, on the UI thread, and
     * errors from the refresh are dropped.
     */
    private UpdateListener refreshListener = new UpdateListener() {
        @Override
        public void onUpdate(int code, Object obj) {
            if (code == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            groupAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                        }
                    }
                });
            }
        }

    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_list);

        this.listRecycler = (RecyclerView) this.findViewById(R.id.list);

        listRecycler.setLayoutManager(new LinearLayoutManager(this));
        listRecycler.addItemDecoration(new DividerItemDecoration(this, 1));
        ThemeHelper.applySpinnerTint(listRecycler);

        // The adapter is attached before the connectivity checks, so an early return still leaves
        // an empty list on screen.
        groupAdapter = new GroupAdapter(this);
        listRecycler.setAdapter(groupAdapter);

        // The network is checked first, so with no network only that message is shown, even if the
        // server is also unreachable.
        if (!Util.isNetworkConnected(this)) {
            Util.showLongToastRes(this, R.string.error_network_not_available);
            return;
        }
        if (!ServerStub.isConnected()) {
            Util.showLongToastRes(this, R.string.error_not_connected);
            return;
        }

        // The reply is applied on the UI thread because the adapter reads groups there; a non-zero
        // code leaves the current list as it is.
        GroupListRequest.fetchMyGroups(this, new UpdateListener() {
            @Override
            public void onUpdate(final int code, final Object obj) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (code == 0) {
                                groups = (List) obj;
                                groupAdapter.notifyDataSetChanged();
                            }
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

    }

    /**
     * Back from a group's profile or chat, where the group may have been left (LeaveGroupRequest
     * drops it from ServerStub.eventList only), the list is fetched anew.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        GroupListRequest.fetchMyGroups(this, (code, obj) -> runOnUiThread(() -> {
            if (code == 0) {
                groups = (List) obj;
                groupAdapter.notifyDataSetChanged();
            }
        }));
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem mu) {

        // Home is consumed here by returning true; other items go to the superclass.
        switch (mu.getItemId()) {
            case android.R.id.home:
                NavTransitions.finishWithTransition(this);
                return (true);
            default:
                break;
        }

        return super.onOptionsItemSelected(mu);
    }

    class GroupAdapter extends RecyclerView.Adapter {
        private final Activity activity;
        private final LayoutInflater inflater;

        GroupAdapter(Activity activity) {
            this.activity = activity;
            this.inflater = activity.getLayoutInflater();
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder h, final int position) {
            bindItem((GroupViewHolder) h, position);
        }

        /**
         * The row layout holds a themed TextView at child 0 and the group view at child 1, and
         * only child 1 is filled from the Group at this position.
         */
        public void bindItem(final GroupViewHolder h, final int position) {
            final ViewGroup row = (ViewGroup) h.itemView;
            final Group g = (Group) groups.get(position);
            ChatListBinder.bindGroupItem(this.activity, (ViewGroup) row.getChildAt(1), g, position, refreshListener);
        }

        @Override
        public GroupViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final View v = inflater.inflate(R.layout.group_list_item, parent, false);
            final ViewGroup row = (ViewGroup) v;
            ThemeHelper.applyTextTheme((TextView) row.getChildAt(0));
            ThemeHelper.applyGroupBackground(row.getChildAt(1));

            final GroupViewHolder holder = new GroupViewHolder(v);
            v.setBackgroundResource(R.drawable.bkg_lv_selected);
            ThemeHelper.applySpinnerTint((ViewGroup) v);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time and used to pick the Group, which is opened
                    // with request code 89 along with the tapped view and its position.
                    final int position = holder.getPosition();
                    NavTransitions.openGroupProfile(
                            activity, (Group) groups.get(position), 89,
                            v, position);
                }
            });
            return holder;
        }


        @Override
        public int getItemCount() {
            return groups == null ? 0 : groups.size();
        }
    }

    /**
     * Holds no view references; the adapter reaches its views through itemView's children.
     */
    public class GroupViewHolder extends RecyclerView.ViewHolder {


        public GroupViewHolder(View itemView) {
            super(itemView);

        }
    }

}
