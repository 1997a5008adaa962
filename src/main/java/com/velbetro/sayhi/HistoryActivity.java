/*
 * Shows one chat's stored messages in pages of 100 rows, loaded from a content provider. onCreate
 * resolves the buddy and chat id and adds a HistoryActivityFragment unless one already exists. The
 * fragment builds the view through createView, then binds the buddy and starts a CursorLoader for
 * the current page. The page buttons move the static pageOffset and restart that loader. A
 * background thread counts all of the chat's rows to set pageCount for the label. Static accessors
 * give the nested fragment access to the activity's private state, and dialogs chosen by id offer
 * message actions, message details or a report.
 */
package com.velbetro.sayhi;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.rastermill.FrameSequenceDrawable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import callback.AdapterProvider;

import chat.ChatCursorAdapter;

import app.chat.ui.ChatListBinder;

import live.hala.R;
import live.hala.Tracking;

import chat.model.Buddy;

import notesdb.AimPadContract;

import app.chat.MessageParser;

import app.theme.ThemeHelper;

import ui.MessageDetailsDialog;
import ui.MessageItemDialog;

import app.util.LogUtil;
import app.util.NavTransitions;
import app.util.PermissionHelper;

public class HistoryActivity extends SwipeActionBarActivity implements View.OnClickListener, AdapterProvider {

    /**
     * Order matters. onCreateView runs createView, which sets recyclerView; onActivityCreated then
     * binds the chat, which needs recyclerView, and starts the loader, whose results need the
     * adapter that bindChat creates.
     */
    public static class HistoryActivityFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

        private HistoryActivity activity;

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            activity = (HistoryActivity) getActivity();

            HistoryActivity.bindChatFor(activity, HistoryActivity.getChat(activity));
            getLoaderManager().initLoader(0, null, this);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return HistoryActivity.buildView((HistoryActivity) getActivity());
        }


        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Buddy buddy = HistoryActivity.getChat(activity);
            // The selection matches title to the hashCode of the buddy id when that id is
            // non-empty, and otherwise to chatId. Rows are sorted by _id, 100 at a time, from
            // pageOffset; for example offset 200 returns rows 201 to 300.
            return new CursorLoader(
                    getActivity(),
                    AimPadContract.CONTENT_URI,
                    ChatActivity.MESSAGE_PROJECTION,
                    buddy.getBuddyId().length() > 0 ? "title=" + buddy.getBuddyId().hashCode() : "title=" + HistoryActivity.getChatId(activity),
                    null,
                    "_id ASC limit 100 offset " + HistoryActivity.getPageOffset()
            );
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, final Cursor c) {
            // The adapter shows the new page, then the label is refreshed to the new offset.
            HistoryActivity.getAdapter(activity).swapCursor(c);

            HistoryActivity.refreshPageLabel(activity);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Drops the adapter's reference to the old cursor when the loader resets.
            HistoryActivity.getAdapter(activity).swapCursor(null);
        }

    }

    private HistoryActivity.HistoryActivityFragment historyFragment;
    private int chatId;
    /**
     * Static, so it outlives an instance and is reset to 0 in onCreate. onClick changes it only in
     * steps of 100 or sets it to a multiple of 100, so it stays a multiple of 100.
     */
    private static int pageOffset;
    private TextView pageLabel;
    /**
     * Stays 0 until the background count finishes, and also stays 0 when the chat has no rows;
     * updatePageLabel shows "..." in that case.
     */
    private int pageCount;
    private Buddy chat;

    /**
     * These static accessors are the only way the nested fragment reaches the activity's private
     * fields and methods.
     */
    static ChatCursorAdapter getAdapter(HistoryActivity activity) {
        return activity.adapter;
    }

    static Buddy getChat(HistoryActivity activity) {
        return activity.chat;
    }

    static int getChatId(HistoryActivity activity) {
        return activity.chatId;
    }

    static void setPageCount(HistoryActivity activity, int pageCount) {
        activity.pageCount = pageCount;
    }

    static View buildView(HistoryActivity activity) {
        return activity.createView();
    }

    static void refreshPageLabel(HistoryActivity activity) {
        activity.updatePageLabel();
    }

    static void bindChatFor(HistoryActivity activity, Buddy buddy) {
        activity.bindChat(buddy);
    }

    static int getPageOffset() {
        return pageOffset;
    }

    private ChatCursorAdapter adapter;
    private RecyclerView recyclerView;
    private IMWrapper appManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resets the shared static offset, so each new screen starts at the first page.
        pageOffset = 0;
        appManager = IMWrapper.getInstance();

        Intent i = getIntent();
        final String id = i.getStringExtra("live.aha.dt");
        chat = IMWrapper.getBuddyByHiNo(this, id);

        // An explicit chat id from the extra wins; otherwise it is the hashCode of the buddy id
        // string. The queries use chatId only when the buddy's own id is empty.
        if (i.hasExtra("live.aha.dt3")) {
            chatId = i.getIntExtra("live.aha.dt3", 0);
        } else {
            chatId = id.hashCode();
        }

        permissionHelper = new PermissionHelper(this);

        FragmentManager fm = getSupportFragmentManager();
        // findFragmentById returns the restored fragment after recreation, which avoids adding a
        // second one.
        Fragment frag = fm.findFragmentById(android.R.id.content);
        // The fragment is added only when none exists. After recreation the restored fragment is
        // reused and kept in historyFragment, so the page buttons reload it.
        if (frag == null) {
            frag = historyFragment = new HistoryActivityFragment();
            fm.beginTransaction().add(android.R.id.content, frag).commit();
        }
        historyFragment = (HistoryActivityFragment) frag;

    }


    /**
     * Wires the four paging buttons to onClick and starts the page count. Stacking from the end
     * opens the list at the bottom of the current page.
     */
    private View createView() {
        final View v = ThemeHelper.inflateThemedView(this, R.layout.chat_history, false);

        ChatListBinder.applyInsetsTo(v, v.findViewById(R.id.toolbar));
        v.findViewById(android.R.id.custom).setOnClickListener(this);
        v.findViewById(android.R.id.message).setOnClickListener(this);

        pageLabel = (TextView) v.findViewById(android.R.id.secondaryProgress);
        loadPageCount();
        v.findViewById(android.R.id.candidatesArea).setOnClickListener(this);
        v.findViewById(android.R.id.selectAll).setOnClickListener(this);
        recyclerView = (RecyclerView) v.findViewById(android.R.id.list);
        final LinearLayoutManager lm = new LinearLayoutManager(this);
        lm.setStackFromEnd(true);
        recyclerView.setLayoutManager(lm);
        return v;
    }

    private void updatePageLabel() {
        // Pages are numbered from 1. For example, offset 200 with pageCount 7 shows "3/7", and
        // with pageCount still 0 it shows "3/...".
        pageLabel.setText(((pageOffset / 100) + 1) + "/" + ((pageCount == 0) ? "..." : ("" + pageCount)));
    }

    /**
     * Counts on a new thread so the full query stays off the main thread. pageCount is written on
     * that thread, and the label is updated afterwards on the UI thread.
     */
    private void loadPageCount() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Uses the same title selection as onCreateLoader but with no projection, limit or
                // order, so it counts every row of the chat.
                final Cursor c = getContentResolver().query(
                        AimPadContract.CONTENT_URI,
                        null,
                        chat.getBuddyId().length() > 0 ? "title=" + chat.getBuddyId().hashCode() : "title=" + chatId,
                        null,
                        null
                );
                final int total = c.getCount();
                LogUtil.logInfo("HistoryActivity", "n retr:" + total);
                // Ceiling division by 100: 250 rows give 3 pages, 200 give 2, and 0 give 0, which
                // the label shows as "...".
                setPageCount(HistoryActivity.this, (total % 100 != 0) ? ((total / 100) + 1) : (total / 100));
                c.close();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updatePageLabel();
                    }
                });
            }
        }).start();
    }


    /**
     * Creates a new ChatCursorAdapter on each call and attaches it, saves the buddy through
     * IMWrapper, then sets the header title and avatar.
     */
    private void bindChat(Buddy buddy) {
        adapter = new ChatCursorAdapter(this, buddy, recyclerView);
        recyclerView.setAdapter(adapter);

        appManager.saveBuddy(this, buddy);

        TextView tv = (TextView) findViewById(R.id.tv_title);
        tv.setText(getString(R.string.title_email, buddy.getBestName(this)));
        // the header reads tv_title, not the toolbar's own title (the app's name)
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // An animated avatar is tried first; the default avatar replaces it when loading fails.
        // The return skips the bitmap path below.
        if (MessageParser.isZSuffixed(buddy.getImageName())) {
            FrameSequenceDrawable d = Buddy.loadGifSafe(buddy.getImageName(), true);
            if (d != null) {
                ((ImageView) findViewById(R.id.iv_icon)).setImageDrawable(d);
            } else {
                ((ImageView) findViewById(R.id.iv_icon)).setImageResource(((Tracking) getApplicationContext()).getDefaultAvatar());
            }
            return;
        }

        // The cached bitmap is looked up by buddy id first and then by image name. With no image
        // name, the default avatar resource is decoded instead.
        Bitmap bm = ServerStub.getCachedBitmap(buddy.getBuddyId());

        if (bm == null) {
            String avatarName = buddy.getImageName();
            if (avatarName == null || avatarName.length() == 0) {
                bm = BitmapFactory.decodeResource(getResources(), ((Tracking) getApplicationContext()).getDefaultAvatar());

            } else {// has a valid avatar id

                bm = ServerStub.getCachedBitmap(buddy.getImageName());
            }
        }

        if (bm != null) {

            RoundedBitmapDrawable dr =
                    RoundedBitmapDrawableFactory.create(getResources(), bm);
            // A radius of half the longer side rounds a square bitmap into a circle; for example
            // 96 by 96 gives 48.
            dr.setCornerRadius(Math.max(bm.getWidth(), bm.getHeight()) / 2.0f);
            ((ImageView) findViewById(R.id.iv_icon)).setImageDrawable(dr);
        } else {
            ((ImageView) findViewById(R.id.iv_icon)).setImageResource(((Tracking) getApplicationContext()).getDefaultAvatar());
        }
    }

    /**
     * custom steps back one page and stops at 0; message steps forward; candidatesArea jumps to
     * the first page; selectAll jumps to the last. With pageCount 3, selectAll sets offset 200,
     * and message at 200 returns because 200 is not below 200. While pageCount is still 0, message
     * always advances.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case android.R.id.custom:
                if (pageOffset > 0) pageOffset -= 100;
                else return;
                break;
            case android.R.id.selectAll:
                pageOffset = Math.max(pageCount - 1, 0) * 100;
                break;
            case android.R.id.message:
                if (pageCount == 0) pageOffset += 100;
                else {
                    if (pageOffset < (pageCount - 1) * 100) pageOffset += 100;
                    else return;
                }
                break;
            case android.R.id.candidatesArea:
                pageOffset = 0;
                break;
            default:
                break;
        }
        // Any click that reaches this point, including ids that match no case, reloads the page at
        // the current offset.
        if (historyFragment != null)
            historyFragment.getLoaderManager().restartLoader(0, null, historyFragment);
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
    protected Dialog onCreateDialog(final int id) {
        // Delegates to the two-argument form with no arguments bundle.
        return onCreateDialog(id, null);
    }

    @Override
    protected Dialog onCreateDialog(final int id, final Bundle args) {

        // 1189 opens the message item dialog, 1194 the message details dialog, and 1204 the report
        // dialog after setting the chat's buddy id as the current user. Any other id is logged and
        // null is returned.
        switch (id) {

            case 1189:
                return new MessageItemDialog(this, chat, adapter, permissionHelper);
            case 1194:
                return new MessageDetailsDialog(this);
            case 1204:
                final String chatId = chat.getBuddyId();
                ChatDataHelper.setCurrentUser(chatId);
                return ChatDataHelper.createReportDialog(this);

        }
        LogUtil.logInfo("HistoryActivity", "ERROR in onCreateDialog: No id with " + id);
        return null;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // permissionHelper handles the result when it recognizes the request; otherwise, or when
        // it is null, the result goes to the superclass.
        if (permissionHelper == null || !permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Created in onCreate and passed to the message item dialog, which can request permissions
     * through it.
     */
    private PermissionHelper permissionHelper = null;

    @Override
    protected void onPause() {

        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Gives AdapterProvider callers the adapter that bindChat set, which is null before the
     * fragment binds the chat.
     */
    @Override
    public ChatCursorAdapter getAdapter() {
        return adapter;
    }

}
