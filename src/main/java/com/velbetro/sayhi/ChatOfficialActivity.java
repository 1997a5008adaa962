package com.velbetro.sayhi;

import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.NotificationHelper;
import app.chat.ui.ChatListBinder;
import app.util.NavTransitions;

import callback.AdapterProvider;

import chat.ChatCursorAdapter;
import chat.model.Buddy;

import live.hala.R;

import notesdb.AimPadContract;

/**
 * The conversation with an official or system account ("live.aha.dt" = its id): its messages,
 * newest at the bottom, kept current by the loader. Such accounts take no replies, so there is no
 * input row; the rows' own actions (a friend request's accept, a link) still work.
 */
public class ChatOfficialActivity extends SwipeActionBarActivity
        implements AdapterProvider, LoaderManager.LoaderCallbacks<Cursor> {

    protected Buddy currentBuddy;
    private ChatCursorAdapter adapter;

    /**
     * The account whose conversation is shown.
     */
    protected String getChatId() {
        return getIntent().getStringExtra("live.aha.dt");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentBuddy = IMWrapper.getBuddyByHiNo(this, getChatId());
        if (currentBuddy == null) {
            finish();
            return;
        }
        setContentView(R.layout.chat_official);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(currentBuddy.getBestName(this));
        ChatListBinder.applyWindowInsets(toolbar);

        final RecyclerView recyclerView = (RecyclerView) findViewById(android.R.id.list);
        final LinearLayoutManager lm = new LinearLayoutManager(this);
        lm.setStackFromEnd(true);
        recyclerView.setLayoutManager(lm);
        adapter = new ChatCursorAdapter(this, currentBuddy, recyclerView);
        recyclerView.setAdapter(adapter);

        NotificationHelper.cancelNotificationByKey(this, currentBuddy.getBuddyId());
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public ChatCursorAdapter getAdapter() {
        return adapter;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Rows of one conversation carry the hash of the buddy id as their title.
        return new CursorLoader(this, AimPadContract.CONTENT_URI, ChatActivity.MESSAGE_PROJECTION,
                "title=?", new String[]{String.valueOf(currentBuddy.getBuddyId().hashCode())},
                "_id ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        adapter.swapCursor(c);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            NavTransitions.finishWithTransition(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
