/*
 * Lets the user review, remove and reorder a list of installed-app package names passed in as a
 * JSON array string under the "live.aha.dt" extra, and returns the edited list as the activity
 * result under the same key. The incoming array is reversed into the adapter's list for display
 * and reversed again when written out, so the caller gets back its own ordering. An
 * ItemTouchHelper callback turns swipes into removals and drags into swaps through the
 * ItemTouchAdapter interface. The adapter's sort mode makes each row show either a remove button
 * or a drag handle. The result is set both on back navigation and on the toolbar's up button.
 */
package live.aha.n;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.theme.ThemeHelper;
import app.util.NavTransitions;

import chat.model.PluginIcons;

import com.velbetro.sayhi.SwipeActionBarActivity;

import androidx.recyclerview.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import live.hala.R;

import org.json.JSONArray;

public class SmileySettingsActivity extends SwipeActionBarActivity {

	/**
	 * Assigned in onCreate once the incoming array is parsed; the back handler and the menu both
	 * read it.
	 */
	private SmileyAdapter adapter;

	/**
	 * Implemented by the adapter; the touch callback reports swipes and drags through it using
	 * binding-adapter positions.
	 */
	public interface ItemTouchAdapter {
		void onItemDismiss(int position);

		boolean onItemMove(int fromPosition, int toPosition);
	}

	/**
	 * Implemented by row holders so a row can be highlighted while it is dragged or swiped and
	 * reset afterwards.
	 */
	public interface TouchViewHolder {
		void onItemSelected();

		void onItemClear();
	}

	public static class SwipeTouchCallback extends ItemTouchHelper.Callback {
		private final ItemTouchAdapter listener;

		public SwipeTouchCallback(ItemTouchAdapter listener) {
			this.listener = listener;
		}

		@Override
		public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
			// The idle state arrives when a gesture ends, and clearView resets the highlight then,
			// so only gesture starts set it here.
			if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
				if (viewHolder instanceof TouchViewHolder) {
					TouchViewHolder itemViewHolder = (TouchViewHolder) viewHolder;
					itemViewHolder.onItemSelected();
				}
			}
			super.onSelectedChanged(viewHolder, actionState);
		}

		@Override
		public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
			// Either swipe direction removes the row; the direction is ignored.
			listener.onItemDismiss(viewHolder.getBindingAdapterPosition());

		}

		@Override
		public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
			super.clearView(recyclerView, viewHolder);
			// onChildDraw fades the row during a swipe, so full opacity must be restored before
			// the recycled view is reused.
			ViewCompat.setAlpha(viewHolder.itemView, 1.0f);
			if (viewHolder instanceof TouchViewHolder) {
				TouchViewHolder itemViewHolder = (TouchViewHolder) viewHolder;
				itemViewHolder.onItemClear();
			}
		}

		@Override
		public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
			// A grid allows dragging in four directions and no swipe; the linear list used here
			// allows vertical drag plus horizontal swipe.
			if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
				return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.DOWN | ItemTouchHelper.UP | ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT, 0);
			} else {
				return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.DOWN | ItemTouchHelper.UP, ItemTouchHelper.START | ItemTouchHelper.END);
			}
		}

		@Override
		public boolean isLongPressDragEnabled() {
			// Long-pressing any row starts a drag, in addition to touching the handle shown in
			// sort mode.
			return true;
		}

		@Override
		public boolean isItemViewSwipeEnabled() {
			return true;
		}

		@Override
		public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
			if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
				// Fade out the view as it is swiped out of the parent's bounds
				final float alpha = 1 - Math.abs(dX) / viewHolder.itemView.getWidth();
				// For a 400-pixel-wide row swiped 100 pixels, alpha is 1 - 100/400 = 0.75,
				// reaching 0 at full width.
				ViewCompat.setAlpha(viewHolder.itemView, alpha);
				// super.onChildDraw is skipped for swipes, so the row only follows the finger
				// because the translation is set here.
				ViewCompat.setTranslationX(viewHolder.itemView, dX);
			} else {
				super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
			}
		}

		@Override
		public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
			// A move is refused when the two holders' getItemViewType() values differ, and returning false
			// leaves the list untouched.
			if (source.getItemViewType() != target.getItemViewType()) {
				return false;
			}
			// Returning true tells ItemTouchHelper the move happened, so it keeps tracking the
			// dragged row at its new position.
			listener.onItemMove(source.getBindingAdapterPosition(), target.getBindingAdapterPosition());
			return true;
		}

	}

	/**
	 * Back-press hook for NavTransitions; it puts the current order in the result and returns
	 * false.
	 */
	private boolean saveSortOrder() {
		putOrderInResult();
		return false;
	}

	private void putOrderInResult() {

		// getItems returns the adapter's own list, so the reverse below changes the adapter's
		// contents in place; displayed c, b, a becomes a, b, c, matching the incoming array's
		// order.
		List list = adapter.getItems();
		JSONArray array = new JSONArray();
		Collections.reverse(list);
		for (int i = 0; i < list.size(); i++) {
			array.put(list.get(i));
		}

		Intent intent = new Intent();
		// Same key as the incoming extra, so the caller reads the result in the format it sent.
		intent.putExtra("live.aha.dt", array.toString());
		setResult(RESULT_OK, intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ThemeHelper.inflateThemed(this, R.layout.smiley_settings);

		setSupportActionBar(findViewById(R.id.toolbar));
		final ActionBar ab = getSupportActionBar();
		if (ab != null) ab.setDisplayHomeAsUpEnabled(true);
		final RecyclerView smiley_list = findViewById(R.id.smiley_list);
		// The 1 is DividerItemDecoration's vertical orientation, matching the vertical
		// LinearLayoutManager.
		smiley_list.addItemDecoration(new DividerItemDecoration(this, 1));
		smiley_list.setHasFixedSize(true);
		smiley_list.setLayoutManager(new LinearLayoutManager(this));

		try {
			String ver = getIntent().getStringExtra("live.aha.dt");
			final JSONArray array;
			// A missing or empty extra gives an empty list instead of a JSON parse error.
			if (ver == null || ver.length() == 0) {
				array = new JSONArray();
			} else {
				array = new JSONArray(ver);
			}
			smiley_list.setAdapter(adapter = new SmileyAdapter(this, smiley_list, array));
		} catch (Exception e) {
			e.printStackTrace();
		}
		NavTransitions.handleBackPress(this, this::saveSortOrder, 1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.smiley_settings, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Switches the rows between remove and drag mode and relabels the item: "sort" in normal
		// mode, OK while sorting.
		if (item.getItemId() == R.id.smiley_sort) {
			adapter.toggleSortMode();
			item.setTitle(adapter.getSortLabel());
			return true;
		} else if (item.getItemId() == android.R.id.home) {
			// The up button sets the result itself before finishing, since it does not go through
			// the back-press hook.
			putOrderInResult();
			NavTransitions.finishWithTransition(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private static class SmileyViewHolder extends RecyclerView.ViewHolder implements TouchViewHolder {
		public final ImageView icon, handle;
		public final Button removeButton;
		public final TextView label;


		public SmileyViewHolder(View view) {
			super(view);
			icon = view.findViewById(R.id.smiley_item_iv);
			label = view.findViewById(R.id.smiley_item_text);
			removeButton = view.findViewById(R.id.smiley_item_btn);
			handle = view.findViewById(R.id.smiley_item_handle);

		}


		@Override
		public void onItemSelected() {
			itemView.setBackgroundColor(Color.LTGRAY);
		}

		@Override

		public void onItemClear() {
			itemView.setBackgroundColor(Color.TRANSPARENT);
		}

	}

	private static class SmileyAdapter extends RecyclerView.Adapter<SmileyViewHolder> implements ItemTouchAdapter, View.OnClickListener {

		/**
		 * SORT shows the drag handle and hides the remove button; NORMAL does the reverse.
		 */
		private enum SortMode {SORT, NORMAL}

		private SortMode sortMode = SortMode.NORMAL;

		private final ItemTouchHelper touchHelper;
		private final ArrayList items;
		private final Activity activity;
		private final LayoutInflater inflater;


		public int getSortLabel() {
			if (sortMode.equals(SortMode.NORMAL)) {
				return R.string.sort;
			} else if (sortMode.equals(SortMode.SORT)) {
				return android.R.string.ok;
			}
			return R.string.sort;
		}

		public void toggleSortMode() {
			if (sortMode.equals((SortMode.NORMAL))) {
				sortMode = SortMode.SORT;
			} else if (sortMode.equals(SortMode.SORT)) {
				sortMode = SortMode.NORMAL;
			}
			// Every visible row must be rebound so its handle and button visibility follow the new
			// mode.
			notifyDataSetChanged();
		}

		@Override
		public void onItemDismiss(int position) {
			items.remove(position);
			notifyItemRemoved(position);
		}

		public SmileyAdapter(Activity activity, RecyclerView recyclerView, JSONArray arr) {

			this.activity = activity;

			// Holds the package names as strings, in display order.
			items = new ArrayList();
			int len = arr.length();
			try {
				for (int i = 0; i < len; i++) {
					items.add(arr.getString(i));
				}
				// The last JSON element is shown first: ["a","b","c"] displays c, b, a. If reading
				// fails partway, the names read so far stay unreversed.
				Collections.reverse(items);
			} catch (Exception e) {

			}

			inflater = LayoutInflater.from(activity);
			SwipeTouchCallback callback = new SwipeTouchCallback(this);
			touchHelper = new ItemTouchHelper(callback);
			// Hooks the swipe and drag gestures to the list that this adapter backs.
			touchHelper.attachToRecyclerView(recyclerView);
		}

		@Override
		public boolean onItemMove(int fromPosition, int toPosition) {

			// ItemTouchHelper calls onMove each time the dragged row passes a neighbour, so
			// repeated swaps carry it step by step to its target.
			Collections.swap(items, fromPosition, toPosition);
			notifyItemMoved(fromPosition, toPosition);
			return true;
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public void onClick(View v) {

		}


		/**
		 * Returns the live list rather than a copy, so callers' changes affect what the adapter
		 * shows.
		 */
		public List getItems() {
			return items;
		}

		private void removeItem(SmileyViewHolder holder, View v) {
			int i = holder.getBindingAdapterPosition();
			// The position is -1 (NO_POSITION) while a layout update is pending, and the click is
			// then ignored.
			if (i != -1 && i >= 0) {
				items.remove(i);
				notifyItemRemoved(i);
			}
		}

		@Override
		public void onBindViewHolder(SmileyViewHolder holder, int i) {
			bindItem(holder, i);
		}

		public void bindItem(SmileyViewHolder holder, int i) {
			// Visibility is set on every bind because holders are recycled across mode changes.
			if (sortMode.equals(SortMode.NORMAL)) {
				holder.handle.setVisibility(View.GONE);
				holder.removeButton.setVisibility(View.VISIBLE);
			} else if (sortMode.equals(SortMode.SORT)) {
				holder.handle.setVisibility(View.VISIBLE);
				holder.removeButton.setVisibility(View.GONE);
			}

			String appId = (String) items.get(i);
			PluginIcons.loadIcon(activity, holder.icon, appId);

			try {
				// The label comes from the package manager; if the package cannot be found, the
				// exception is printed and the label text is left unchanged.
				ApplicationInfo ainfo = activity.getPackageManager().getApplicationInfo(appId, PackageManager.GET_META_DATA);
				CharSequence c = activity.getPackageManager().getApplicationLabel(ainfo);
				holder.label.setText(c);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public SmileyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			final View v = inflater.inflate(R.layout.smiley_settings_item, parent, false);
			v.setOnClickListener(this);
			final SmileyViewHolder holder = new SmileyViewHolder(v);
			holder.handle.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {// start dragging as soon as the handle is touched
						// Touching the handle starts the drag immediately without a long press,
						// and returning true consumes the touch.
						touchHelper.startDrag(holder);
						return true;
					} else {
						return false;
					}
				}
			});
			// The position is read when the button is clicked, not when the row is bound, so
			// earlier moves and removals do not make it point at the wrong item.
			holder.removeButton.setOnClickListener((view) -> removeItem(holder, view));
			return holder;
		}
	}
}
