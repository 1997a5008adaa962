/*
 * Shows the contact list and handles taps on it. onCreateView sets up the inflated RecyclerView.
 * onViewStateRestored builds the ContactListAdapter once, attaches it and starts loader 0 over the
 * phonebook provider, sorted by "ns". onResume passes the stored recent entry to the adapter as
 * its voice mate. A tap resolves to an adapter item: a ContactEntry opens an SMS invite dialog, a
 * non-zero adapter mode is reset, and a Buddy opens the voice mate or a profile.
 */
package app.home.tabs;

import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.OptionStore;
import app.chat.ServerUrls;
import app.chatlist.ContactListAdapter;
import app.match.MainScreenController;
import app.match.Navigator;
import app.util.HalaUtils;
import app.util.LogUtil;
import app.util.NavTransitions;
import app.util.Util;

import chat.model.Buddy;

import common.customview.ButtonAlertBuilder;

import com.velbetro.sayhi.ChatDataHelper;

import contacts.ContactEntry;

import androidx.recyclerview.widget.DividerItemDecoration;

import live.hala.HalaActivity;
import live.hala.R;

import notesdb.PhonebookPadContract;

public class ContactsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
MainScreenController.RecyclerProvider {

    private RecyclerView recyclerView;
    private ContactListAdapter adapter;

    private MainScreenController sessionHelper;

    /**
     * An empty Bundle is passed to setArguments here, the same as ChatsFragment does.
     */
    public static ContactsFragment newInstance() {
        ContactsFragment fragment = new ContactsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_hotlist, container, false);
        // The white background goes on the list itself, since the inflated root is the
        // RecyclerView.
        v.setBackgroundColor(Color.WHITE);

        // the inflated layout is the list itself
        recyclerView = (RecyclerView) v;
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
        DefaultItemAnimator animator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(animator);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        return v;
    }

    /**
     * Only logs and swaps the cursor; unlike the chats tab there is no empty-state view here.
     */
    public void onContactsLoaded(Loader<Cursor> loader, Cursor data) {
        LogUtil.logInfo("ContactsFrag", "onLoad finished");
        adapter.swapCursor(data);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The adapter is built only on the first call, while sessionHelper is still null; every
        // call attaches it to the current list, which is new after the view was recreated, and
        // restarts loader 0.
        if (sessionHelper == null) {
            // The host must be a HalaActivity for this cast and for createAdapter, which casts
            // again.
            HalaActivity activity = (HalaActivity) getActivity();
            sessionHelper = activity.getMainPage();
            adapter = createAdapter();
        }
        recyclerView.setAdapter(adapter);
        // Uses the fragment's own LoaderManager with id 0; on a repeat call the existing loader is
        // reused and its latest cursor is delivered again to the newly attached adapter.
        getLoaderManager().initLoader(0, null, this);

    }

    /**
     * The click listener reads the recyclerView and adapter fields at click time, not at creation
     * time, so after the view is recreated it works on the current list.
     */
    private ContactListAdapter createAdapter() {
        final HalaActivity hostActivity = (HalaActivity) getActivity();
        return new ContactListAdapter(hostActivity, hostActivity.getMainPage(), new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                final RecyclerView _list = recyclerView;
                int v;
                if (view instanceof Button) {
                    // A Button carries its adapter position as an Integer tag; any other view is
                    // mapped through its place in the list, and a view not bound to a position
                    // gives NO_POSITION and the tap is ignored.
                    v = (Integer) view.getTag();
                } else {
                    v = _list.getChildAdapterPosition(view);
                }
                if (v == RecyclerView.NO_POSITION) return;

                final Object obj = adapter.getItem(v);
                if (obj instanceof ContactEntry) {

                    final ContactEntry entry = (ContactEntry) obj;

                    final ButtonAlertBuilder builder = new ButtonAlertBuilder(hostActivity, 1)
                            .setBannerRes(R.drawable.alert_dialog_banner_bkg,
                            R.drawable.alert_dialog_banner_img).setIconRes(R.drawable.img_add_request_big);
                    // The message is the invite line with the contact's name, then the hint on a
                    // new line.
                    String sb = hostActivity.getString(R.string.invite_by_sms, entry.name) + "\n" +
                            hostActivity.getString(R.string.invite_by_sms_hint);
                    builder.setMessage(new StringBuilder(sb));
                    // The dialog is shown first, and both button handlers below close over it so
                    // each can dismiss it.
                    final AlertDialog dialog = builder.setTitle(R.string.group_invite).show();
                    builder.setActionButtonRes(R.string.ok, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // The SMS body is the promotion text and the page URL joined by a
                            // space, sent to all of the entry's numbers.
                            HalaUtils.sendSmsInvite(hostActivity, hostActivity.getPermissionHelper(), getString(R.string.promption_text_hala)
                                    + " " + ServerUrls.getPageUrl(hostActivity), entry.numbers, null);
                        }
                    });
                    builder.setCancelButton(R.string.cancel, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });


                } else if (adapter.getMode() != 0) {
                    // When the adapter is in a non-zero mode, a tap only returns it to mode 0 and
                    // opens nothing.
                    adapter.setMode(0, 0);
                } else {
                    if (obj instanceof Buddy) {
                        Buddy buddy = (Buddy) obj;
                        // A buddy whose id is "chatgpt" opens the voice mate and stops here.
                        if (TextUtils.equals(buddy.getBuddyId(), "chatgpt")) {
                            Navigator.openVoiceMate(getActivity(), true);
                            return;
                        }
                        // Preset user ids open the tracked profile; every other buddy opens the
                        // profile with source value 4.
                        if (Util.isPresetUserId(buddy.getBuddyId())) {
                            NavTransitions.openTrackedProfile(hostActivity, buddy);
                        } else {
                            NavTransitions.openProfileWithSource(hostActivity, (Buddy) obj, 4);
                        }
                    } else {
                        ContactEntry contact = (ContactEntry) obj;
                    }
                }
            }
        });
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        Uri uri = PhonebookPadContract.CONTENT_URI.buildUpon().build();
        // Rows come back sorted by the "ns" column ascending, with no selection filter.
        return new CursorLoader(getActivity(), uri, ChatDataHelper.typeProjection,
                null, null, "ns ASC");
    }

    @Override
    public void onResume() {
        super.onResume();
        // A local copy is taken so the null check and the call use the same reference.
        ContactListAdapter adapter = this.adapter;
        // The adapter is still null until it is created in onViewStateRestored, so the voice mate entry is set only
        // after that.
        if (adapter != null) {
            adapter.setVoiceMate(OptionStore.getRecentEntry(getContext()));
        }
    }

    /**
     * Null until the first onViewStateRestored.
     */
    public ContactListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Delegates to onContactsLoaded.
        onContactsLoaded(loader, data);
    }

    @Override
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }
}
