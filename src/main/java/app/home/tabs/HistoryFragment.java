/*
 * Shows the match history list with an empty-state text. onViewCreated builds the list and a
 * CallHistoryAdapter and starts loader 0 over the match-history provider with the adapter's own
 * COLUMNS. Each load goes through updateHistory, which shows or hides the empty text and then
 * swaps the cursor into the adapter. On reset the cursor is swapped for null.
 */
package app.home.tabs;

import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chatlist.CallHistoryAdapter;
import app.match.MainScreenController;

import androidx.recyclerview.widget.DividerItemDecoration;

import live.hala.HalaActivity;
import live.hala.R;

import notesdb.MatchHistoryPadContract;

public class HistoryFragment extends Fragment  implements LoaderManager.LoaderCallbacks<Cursor>,
        MainScreenController.RecyclerProvider{

    private RecyclerView recyclerView;
    private CallHistoryAdapter adapter;

    /**
     * Looked up in onViewCreated and treated as a TextView in updateHistory.
     */
    private View emptyView;

    /**
     * Unlike the other tabs, no arguments Bundle is set.
     */
    public static HistoryFragment newInstance() {
        return new HistoryFragment();
    }

    /**
     * Kept from onCreateView; onViewCreated finds its views through this root.
     */
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_history, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = rootView.findViewById(R.id.list_history);
        recyclerView.setBackgroundColor(Color.WHITE);

        LinearLayoutManager linearLayout = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayout);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
        // The host must be a HalaActivity; its main page is handed to the adapter.
        adapter = new CallHistoryAdapter(getActivity(),
                ((HalaActivity) getActivity()).getMainPage());
        recyclerView.setAdapter(adapter);
        emptyView = rootView.findViewById(R.id.tv_empty);

        // Loader id 0 is reused across view recreation, and the last cursor arrives again through
        // onLoadFinished.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    public CallHistoryAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Delegates to updateHistory.
        updateHistory(loader, data);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // Adds nothing beyond the base restore.
        super.onViewStateRestored(savedInstanceState);

    }

    @Override
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Swapping in null lets go of the cursor before the loader closes it.
        adapter.swapCursor(null);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        Uri uri = MatchHistoryPadContract.CONTENT_URI.buildUpon().build();
        // No selection or sort order, so rows come in the provider's default order.
        return new CursorLoader(getActivity(), uri,
                CallHistoryAdapter.COLUMNS, null, null, null);
    }

    /**
     * A null cursor or a count of zero shows the empty text with its drawable; the cursor, even
     * null, is swapped into the adapter in either case.
     */
    public void updateHistory(Loader<Cursor> loader, Cursor data) {
        // show the empty view when there is no history
        if (data == null || data.getCount() <= 0) {
            emptyView.setVisibility(View.VISIBLE);
            ((TextView) emptyView).setCompoundDrawablesRelativeWithIntrinsicBounds(0,
                    R.drawable.empty_history_hala, 0, 0);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        adapter.swapCursor(data);
    }
}
