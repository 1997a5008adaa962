/*
 * Shows a group's stored messages in pages of 100, ordered by creation time. onCreate reads the
 * group from the intent and adds a HistoryGroupFragment unless one already exists. That fragment
 * builds the view through createView, sets up the RecyclerView with a GroupCursorAdapter that it
 * stores in the activity, and starts a CursorLoader filtered by group id. onClick moves the static
 * pageOffset and restarts the loader, while a background thread counts the group's rows to give
 * pageCount for the label. Between onResume and onPause the activity is registered as a listener
 * for the proximity sensor.
 */
package com.velbetro.sayhi;

import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import callback.AdapterProvider;

import chat.ChatCursorAdapter;
import chat.GroupCursorAdapter;

import com.melrabex.chatroulette.structs.Group;

import live.hala.R;

import notesdb.GroupPadContract;

import app.theme.ThemeHelper;

import app.util.LogUtil;
import app.util.NavTransitions;
import app.util.Util;

public class HistoryGroupActivity extends SwipeActionBarActivity
        implements View.OnClickListener, AdapterProvider, SensorEventListener {

    public static class HistoryGroupFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

        private HistoryGroupActivity activity;

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            activity = (HistoryGroupActivity) getActivity();
            // Looked up through the activity, which works because the view from onCreateView is
            // attached by this point.
            RecyclerView recyclerView = (RecyclerView) activity.findViewById(android.R.id.list);
            ThemeHelper.applyBackgroundColor(recyclerView);
            final LinearLayoutManager lm = new LinearLayoutManager(activity);
            lm.setStackFromEnd(true);
            recyclerView.setLayoutManager(lm);
            // The adapter is stored in the activity before initLoader, since onLoadFinished reads
            // it back through getAdapter.
            ChatCursorAdapter adapter = new GroupCursorAdapter(activity, HistoryGroupActivity.getGroup(activity), recyclerView);
            HistoryGroupActivity.setAdapter(activity, adapter);
            recyclerView.setAdapter(adapter);
            activity.getSupportActionBar().setSubtitle(HistoryGroupActivity.getGroup(activity).getName());

            getLoaderManager().initLoader(0, null, this);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return HistoryGroupActivity.buildView((HistoryGroupActivity)getActivity());
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Group group = HistoryGroupActivity.getGroup(activity);

            // Selects rows whose title equals the group id, sorted by created, 100 at a time from
            // pageOffset; offset 100 returns rows 101 to 200.
            return new CursorLoader(
                    getActivity(),
                    GroupPadContract.CONTENT_URI,
                    projection,
                    "title=" + group.getGroupId(),
                    null,
                    "created ASC limit 100 offset " + HistoryGroupActivity.getPageOffset()
            );
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, final Cursor c) {
            HistoryGroupActivity.getAdapter(activity).swapCursor(c);

            HistoryGroupActivity.refreshPageLabel(activity);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            HistoryGroupActivity.getAdapter(activity).swapCursor(null);
        }

    }

    /**
     * Columns read for each group message row; loadPageCount passes no projection because it only
     * needs the count.
     */
    public static final String[] projection =
            {
                    "_id", "note", "myself", "created", "sender",
                    "mid"
            };


    private HistoryGroupFragment fragment;
    private Group group;
    /**
     * Static and reset to 0 in onCreate; onClick keeps it a multiple of 100.
     */
    private static int pageOffset;
    private TextView pageLabel;
    private int pageCount = 0;

    static ChatCursorAdapter getAdapter(HistoryGroupActivity activity) {
        return activity.adapter;
    }

    static Group getGroup(HistoryGroupActivity activity) {
        return activity.group;
    }

    static void setAdapter(HistoryGroupActivity activity, ChatCursorAdapter adapter) {
        activity.adapter = adapter;
    }

    static void setPageCount(HistoryGroupActivity activity, int pageCount) {
        activity.pageCount = pageCount;
    }

    static View buildView(HistoryGroupActivity activity) {
        return activity.createView();
    }

    static void refreshPageLabel(HistoryGroupActivity activity) {
        activity.updatePageLabel();
    }

    static int getPageOffset() {
        return pageOffset;
    }

    private ChatCursorAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageOffset = 0;

        Intent i = getIntent();
        // The intent must carry a Group parcelable under this key; the loader, the page count and
        // the subtitle all read it.
        group = i.getParcelableExtra("live.aha.dt");

        FragmentManager fm = getSupportFragmentManager();
        Fragment frag = fm.findFragmentById(android.R.id.content);
        if (frag == null) {
            // Like HistoryActivity, the restored fragment is kept in fragment after recreation, so
            // the page buttons reload it.
            frag = fragment = new HistoryGroupFragment();
            fm.beginTransaction().add(android.R.id.content, frag).commit();
        }
        // Holds either the fragment just added or the one restored after recreation, so the page
        // buttons can restart its loader.
        fragment = (HistoryGroupFragment) frag;

        // Kept for registering and unregistering the proximity listener in onResume and onPause.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

    }

    private View createView() {
        final View v = ThemeHelper.inflateThemedView(this, R.layout.chat_history, false);
        v.findViewById(android.R.id.custom).setOnClickListener(this);
        v.findViewById(android.R.id.message).setOnClickListener(this);

        pageLabel = (TextView) v.findViewById(android.R.id.secondaryProgress);
        loadPageCount();
        v.findViewById(android.R.id.candidatesArea).setOnClickListener(this);
        v.findViewById(android.R.id.selectAll).setOnClickListener(this);
        // Converts 8 dp to pixels for the action bar's elevation.
        getSupportActionBar().setElevation(Util.dpToPx(this, 8));

        return v;
    }

    private void updatePageLabel() {
        // Page numbers start at 1; offset 0 with pageCount 0 shows "1/...".
        pageLabel.setText(((pageOffset / 100) + 1) + "/" + ((pageCount == 0) ? "..." : ("" + pageCount)));
    }

    private void loadPageCount() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Cursor c = getContentResolver().query(
                        GroupPadContract.CONTENT_URI,
                        null,
                        "title=" + group.getGroupId(),
                        null,
                        null
                );
                final int total = c.getCount();
                LogUtil.logInfo("HistoryActivity", "n retr:" + total);
                // Ceiling division by 100: 101 rows give 2 pages, 100 give 1.
                setPageCount(HistoryGroupActivity.this, (total % 100 != 0) ? ((total / 100) + 1) : (total / 100));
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

    @Override
    public void onClick(View v) {
        // custom goes back a page and stops at 0, message goes forward, candidatesArea goes to the
        // first page and selectAll to the last. While pageCount is still 0, message always
        // advances.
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
        // Any click that reaches this point reloads the loader at the current offset.
        if (fragment != null)
            fragment.getLoaderManager().restartLoader(0, null, fragment);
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
    protected void onDestroy() {
        super.onDestroy();

    }


    private SensorManager sensorManager;

    @Override
    protected void onPause() {
        super.onPause();

        try {
            // Any exception here is caught and ignored, so pausing never fails on the sensor.
            sensorManager.unregisterListener(this);
        } catch (Exception e) {
        }


    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Uses the default proximity sensor at normal delay; any exception during registration
            // is caught and ignored.
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception e) {
        }

    }


    /**
     * Events are received while the activity is resumed but are not acted on.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }


    /**
     * Returns the adapter that the fragment set through setAdapter, which is null before
     * onActivityCreated.
     */
    @Override
    public ChatCursorAdapter getAdapter() {
        return adapter;
    }


}
