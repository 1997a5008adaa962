/*
 * Shows the recent-conversations list and switches an empty-state text on and off. A CursorLoader
 * over the recent-conversations provider reaches ConversationAdapter through onLoadFinished and
 * onChatsLoaded. Each time the view resumes, the adapter gets the stored recent entry and a sync
 * anchor from queryChatSyncState. Both the resume and the load-finished paths post to
 * refreshSignal, which recomputes the empty text. Any ChatDataHelper.appState change rebinds all
 * rows, and MainScreenController reaches the list through getRecyclerView.
 */
package app.home.tabs;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.OptionStore;
import app.chatlist.ConversationAdapter;
import app.match.MainScreenController;

import badge.BadgeUpdater;

import com.velbetro.sayhi.ChatDataHelper;

import androidx.recyclerview.widget.DividerItemDecoration;

import live.hala.HalaActivity;
import live.hala.R;

import notesdb.AimPadContract;
import notesdb.RecentPadContract;

public class ChatsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
MainScreenController.RecyclerProvider {


    /**
     * Columns that onCreateLoader asks the recent-conversations provider for; the adapter reads
     * its rows from a cursor limited to these.
     */
    public static final String[] PROJECTION = {"_id", "myself", "created"};

    private RecyclerView recyclerView;
    private ConversationAdapter adapter;
    private MainScreenController sessionHelper;

    /**
     * An empty Bundle is set as arguments so getArguments() is non-null for this instance.
     */
    public static ChatsFragment newInstance() {
        ChatsFragment fragment = new ChatsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_chats, container, false);

        return v;
    }

    public ConversationAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.list_recent);

        LinearLayoutManager linearLayout = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayout);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
        DefaultItemAnimator animator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(animator);
        recyclerView.setBackgroundColor(Color.WHITE);

        final TextView tvEmpty = view.findViewById(R.id.tv_empty);
        // The host must be a HalaActivity, or this cast throws; its main page becomes the
        // controller shared with the adapter.
        HalaActivity activity = (HalaActivity) getActivity();
        sessionHelper = activity.getMainPage();
        adapter = new ConversationAdapter(activity, sessionHelper);
        recyclerView.setAdapter(adapter);
        // Loader id 0 is reused when the view is recreated, and the last cursor is delivered again
        // through onLoadFinished, so the new adapter is filled without a new query.
        LoaderManager.getInstance(this).initLoader(0, null, this);

        // Bound to the view lifecycle, so the observer is dropped when the view is destroyed; only
        // ON_RESUME events act.
        getViewLifecycleOwner().getLifecycle().addObserver((LifecycleEventObserver) this::onLifecycleResume);
        // The emitted value is ignored; any change just rebinds every row of the current adapter.
        ChatDataHelper.appState.observe(getViewLifecycleOwner(), o -> refreshAdapter(o));
        // Observing with the view owner means each post after a resume or a load recomputes the
        // empty text while the view exists.
        refreshSignal.observe(getViewLifecycleOwner(), o -> updateEmptyState(tvEmpty, o));
    }

    /**
     * Carries no data: a fresh Object is posted each time so observers fire; postValue delivers on
     * the main thread, and several posts before delivery collapse into one.
     */
    private final MutableLiveData<Object> refreshSignal = new MutableLiveData<>();


    /**
     * The adapter check keeps a resume that arrives before onViewCreated finishes from touching
     * it.
     */
    private void onLifecycleResume(LifecycleOwner owner, Lifecycle.Event state) {
        if (state.equals(Lifecycle.Event.ON_RESUME) && adapter != null) {
            String[] assistant = OptionStore.getRecentEntry(getContext());
            adapter.setAssistantInfo(assistant);
            // queryChatSyncState returns null when there is no context or no matching row, and
            // that null is passed as the anchor.
            adapter.setAnchor(queryChatSyncState());
            refreshSignal.postValue(new Object());
        }
    }

    private void refreshAdapter(Object o) {
        adapter.notifyDataSetChanged();
    }

    /**
     * The empty text and its drawable appear only when the adapter reports zero items; otherwise
     * the text is removed from layout with GONE.
     */
    private void updateEmptyState(TextView tvEmpty, Object o) {
        if (adapter.getItemCount() == 0) {
            tvEmpty.setVisibility(View.VISIBLE);
            tvEmpty.setCompoundDrawablesRelativeWithIntrinsicBounds(0,
                    R.drawable.empty_chats_hala, 0, 0);
        } else {
            tvEmpty.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        try {
            // Each restore of view state sets the badge count to 0; a null activity or any failure
            // inside is swallowed by the catch.
            BadgeUpdater badge = BadgeUpdater.getInstance(getActivity().getApplicationContext());
            if (badge != null)
                badge.setCount(0);
        } catch (Exception ignored) {
        }
    }

    public void onChatsLoaded(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
        // The signal is posted after the swap so the empty-state check sees the new cursor's
        // count.
        refreshSignal.postValue(new Object());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Swapping in null lets go of the cursor the loader is about to close.
        adapter.swapCursor(null);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        Uri uri = RecentPadContract.CONTENT_URI.buildUpon().build();
        return new CursorLoader(getActivity(), uri, PROJECTION, null, null, null);
    }

    private String[] queryChatSyncState() {
        final Context context = getContext();
        if (context == null) return null;
        ContentResolver resolver = context.getContentResolver();
        // Asks for rows whose title equals a fixed number string, newest _id first, with "limit 1"
        // added to the sort clause so at most one row comes back.
        Cursor c = resolver.query(AimPadContract.CONTENT_URI, null, "title=?",
                new String[]{String.valueOf(739122771)}, "_id desc limit 1");
        String[] strings = null;
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            long id = c.getLong(c.getColumnIndex("_id"));
            long created = c.getLong(c.getColumnIndex("created"));
            // The result is a two-string array of id then created, for example {"42", "1000"} for
            // a row with _id 42 and created 1000.
            strings = new String[]{String.valueOf(id), String.valueOf(created)};
        }
        // The cursor is closed on both the found and not-found paths before returning.
        if (c != null) c.close();
        return strings;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        onChatsLoaded(loader, data);
    }

    @Override
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }
}
