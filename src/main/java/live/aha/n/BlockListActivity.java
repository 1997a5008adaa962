/*
 * Shows the user's block list as a paged RecyclerView of buddy ids. Pages come from
 * BlockListRequest, using the current list size as the offset, and the isLoading flag keeps
 * requests from overlapping. Reaching the last row asks for the next page, and an empty page ends
 * paging. Rows whose profile is not cached yet show a placeholder and queue a fetch, and
 * profileListener redraws them when it finishes. A long press toggles a selection mode with remove
 * buttons, and the back press leaves that mode before closing the screen.
 */
package live.aha.n;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.ui.ChatListBinder;
import callback.ActionListener;
import adapter.ChildRowBinding;
import callback.UpdateListener;
import app.request.BlockListRequest;
import app.theme.ThemeHelper;
import app.util.NavTransitions;
import app.util.Util;

import chat.model.Buddy;

import com.velbetro.sayhi.IMWrapper;
import com.velbetro.sayhi.ServerStub;
import com.velbetro.sayhi.SwipeActionBarActivity;

import java.util.ArrayList;

import live.hala.R;

public class BlockListActivity extends SwipeActionBarActivity {
	private RecyclerView listView;
	private LinearLayoutManager layoutManager;
	private BlockAdapter adapter;
	/**
	 * Holds buddy id Strings in row order, so a row position indexes straight into it and its size
	 * is the next page offset.
	 */
	private ArrayList blockedUsers=new ArrayList();

	/**
	 * Called when a queued profile fetch ends; only action 0 redraws, and it does so on the UI
	 * thread.
	 */
	private final ActionListener profileListener = new ActionListener(){

		@Override
		public void onResult(final int action, Buddy buddy) {
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						if(action == 0){
							adapter.notifyDataSetChanged();
						}
					} catch(Exception ex){
						ex.printStackTrace();
					}
				}
			});
		}
	};

	/**
	 * Page result handler. Code 0 with an ArrayList appends rows, while a null or String payload
	 * only redraws. Codes 103 and 19235 show connection toasts.
	 */
	private final UpdateListener loadListener= new UpdateListener() {
		@Override
		public void onUpdate(final int what, final Object obj) {
			if (what == 0) {

				runOnUiThread(new Runnable() {
					public void run() {
						final ArrayList data;
						try {
							if (obj == null || obj instanceof String) {
								adapter.notifyDataSetChanged();
								return;
							}
							data = (ArrayList) obj;

							// Example: 20 rows plus a page of 20 gives 40 rows, so the next
							// request uses offset 40.
							blockedUsers.addAll(data);

							adapter.notifyDataSetChanged();

							// an empty page leaves isLoading set, so no further pages are requested
							if(data.size()>0) {
								isLoading = false;
							}

						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
			} else if (what == 103) {
				Util.showShortToastRes(BlockListActivity.this, R.string.error_not_connected);
			} else if (what == 19235) {
				Util.showShortToastRes(BlockListActivity.this, R.string.error_network_not_available);
			}
		}
	};
	private boolean isLoading=false;
	/**
	 * Only one page request can be pending; isLoading is set here and cleared solely by a
	 * non-empty page.
	 */
	private void loadBlockList(){
		if(isLoading) {
			return;
		}
		isLoading = true;


		BlockListRequest.fetchBlockList(this, blockedUsers.size(), loadListener);
	}
	/**
	 * Returns true when the back press was used to leave selection mode, so the screen stays open.
	 */
	private boolean handleBack() {
		return exitEditMode();
	}

	public boolean exitEditMode() {
		try {
			if (adapter.selectionMode == 1) {
				adapter.setSelectionMode(0);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * When the screen started under request 155 returns result 1, that buddy id is dropped.
	 * Because the id is a String, remove() matches by equality, not by index.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode,	final Intent data)	{
		if(requestCode == 155){
			if (resultCode == 1) {
				final String buddyId = data.getStringExtra("live.aha.dt");
				blockedUsers.remove(buddyId);
				adapter.notifyDataSetChanged();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View v=ThemeHelper.inflateThemed(this, R.layout.block_list);
		ChatListBinder.applyInsetsTo(v, v.findViewById(R.id.toolbar));

		getSupportActionBar().setTitle(R.string.block_list);

		listView=findViewById(R.id.list);
		layoutManager = new LinearLayoutManager(this);
		listView.setLayoutManager(layoutManager);
		adapter=new BlockAdapter(this, listView);
		listView.setAdapter(adapter);
		listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// load the next page once the last row is reached
				if (layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 1) {
					// With 20 rows, last visible position 19 meets 20 - 1 and requests the page at
					// offset 20. An empty list gives -1 >= -1 and also fires, but isLoading stops
					// repeats.
					loadBlockList();
				}
			}
		});
		loadBlockList();
		// The back-press hook runs handleBack before the default back behaviour.
		NavTransitions.handleBackPress(this, () -> handleBack(), 1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			NavTransitions.finishWithTransition(this);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	/**
	 * The edit bar is inflated from its ViewStub on the first switch-on, with its more button
	 * hidden. Turning it off expects that earlier inflation, which every shown path into mode 0
	 * respects.
	 */
	public void setEditMode(boolean on) {
		View layout=findViewById(R.id.layout_edit);
		if(on) {
			if(layout==null) {
				ViewStub stub=findViewById(R.id.stub_edit_history);
				layout=stub.inflate();
				layout.findViewById(R.id.bt_edit_more).setVisibility(View.GONE);
			}
			((TextView)layout.findViewById(R.id.tv_edit_title)).setText(R.string.block_list_edit);
			layout.setVisibility(View.VISIBLE);
			layout.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		}else {
			layout.setVisibility(View.GONE);
			layout.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
		}
	}

	/**
	 * selectionMode is 0 for normal rows and 1 while remove buttons are active; it is passed to
	 * bindChatRow so rows draw to match.
	 */
	class BlockAdapter extends RecyclerView.Adapter
			implements View.OnClickListener, View.OnLongClickListener {
		private int selectionMode = 0;
		private final BlockListActivity activity;
		private final LayoutInflater inflater;

		BlockAdapter(final BlockListActivity activity, final RecyclerView listView) {
			this.activity = activity;
			inflater = activity.getLayoutInflater();
			// Registering the empty-state observer at construction lets the very first
			// notifyDataSetChanged show or hide the empty view.
			registerAdapterDataObserver(new EmptyStateObserver(listView));
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder rHolder, final int position) {
			bindItem((ChildRowBinding) rHolder, position);
		}
		public void bindItem(final ChildRowBinding rowBinding, final int position) {
			final String buddyId = (String) blockedUsers.get(position);
			final Buddy buddy = IMWrapper.getBuddyByHiNo(activity, buddyId);
			// The position tag is read back as an Integer in onClick to find the row's buddy id.
			rowBinding.itemView.setTag(position);

			// An uncached buddy gets a "please wait" name and a queued fetch; profileListener
			// redraws the row once it arrives.
			if(buddy == null) {
				IMWrapper.getInstance().queueBuddyFetch(activity, buddyId, profileListener);
				rowBinding.nameView.setText(R.string.please_wait);
			} else {
				ChatListBinder.bindChatRow(activity, buddy, rowBinding,
						ChatListBinder.STATE_HIDDEN, selectionMode, loadListener);
			}

			if(selectionMode == 1) {
				// The remove button shares onClick, so in selection mode it carries the same
				// position tag as the row.
				rowBinding.removeView.setTag(Integer.valueOf(position));
			}
		}
		@Override public int getItemCount() {
			return blockedUsers.size();
		}

		@Override
		public ChildRowBinding onCreateViewHolder(final ViewGroup parent, int viewType) {
			final View rowView= inflater.inflate(R.layout.sub_select_child,parent, false);
			final ChildRowBinding holder = ChatListBinder.createRowHolder(activity, (ViewGroup)rowView, false);
			rowView.setBackgroundResource(R.drawable.bkg_lv_selected);
			rowView.setOnClickListener(this);
			rowView.setOnLongClickListener(this);
			holder.removeView.setOnClickListener(this);
			return holder;
		}
		void setSelectionMode(int selectionMode) {
			this.selectionMode = selectionMode;
			if(selectionMode == 0){
				activity.setEditMode(false);
			}else{
				activity.setEditMode(true);
			}
			notifyDataSetChanged();
		}
		@Override
		public void onClick(View v) {

			int position = (Integer) v.getTag();

			// Removal needs both the server session and the device network; either failing shows a
			// toast and leaves the list as it was.
			if(v.getId() == R.id.bt_remove){
				if(!ServerStub.isConnected()) {
					Util.showShortToastRes(activity, R.string.error_not_connected);
					return;
				}
				if(!Util.isNetworkConnected(activity)){
					Util.showShortToastRes(activity, R.string.error_network_not_available);
					return;
				}
				final String buddyId = (String) blockedUsers.get(position);
				IMWrapper.getInstance().syncAccount(activity, buddyId, false, null);//means remove from the blocklist
				// The row is removed locally right away, without waiting for any reply from the
				// account sync.
				blockedUsers.remove(position);
				notifyItemRemoved(position);
				notifyDataSetChanged();
			}else if(selectionMode == 1) {
				setSelectionMode(0);
			}else {
				String buddyId = (String) blockedUsers.get(position);
				NavTransitions.openProfileWithLookup(activity, buddyId, 5);

			}
		}
		@Override
		public boolean onLongClick(View v) {
			Vibrator vibrator=(Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
			// The pattern {100, 80} with repeat -1 waits 100 ms, then vibrates once for 80 ms.
			vibrator.vibrate(new long[]{100, 80}, -1);

			if(selectionMode == 0) {
				setSelectionMode(1);
			}else {
				setSelectionMode(0);
			}
			notifyDataSetChanged();
			return true;
		}
		class EmptyStateObserver extends RecyclerView.AdapterDataObserver {
			private final RecyclerView recyclerView;
			private View emptyView;

			public EmptyStateObserver(RecyclerView recyclerView) {
				this.recyclerView = recyclerView;
			}

			/**
			 * Only full data-set changes reach this, so every list change is followed by
			 * notifyDataSetChanged. The empty view is looked up once and cached, then fades out
			 * only if it is currently showing.
			 */
			@Override public void onChanged() {
				int listSize = BlockAdapter.this.getItemCount();
				try {
					if (listSize == 0) {
						if(emptyView==null) {
							emptyView = activity.findViewById(android.R.id.empty);
						}
						if(emptyView!=null)
							emptyView.setVisibility(View.VISIBLE);
					} else {
						if(emptyView!=null && emptyView.getVisibility()!=View.GONE) {
							emptyView.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out));
							emptyView.setVisibility(View.GONE);
						}
					}
				}catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

}
