/*
 * Lists the phone's contacts from ContactSync and lets the user send an SMS invite to the checked
 * ones. Contacts load at start when READ_CONTACTS is held. Otherwise a prompt inflated from a stub
 * offers a sync button that requests the permission through PermissionHelper. A grant, either in
 * that callback or on return to onActivityResult, hides the prompt and loads the contacts. Adapter
 * positions index ContactSync's shared results list. The adapter's checkedPositions and
 * invitedPositions are changed by the invite button and also by a receiver for the per-SMS "sent"
 * broadcasts, which also writes ImageCache.pendingMap.
 */
package live.hala.profile;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.DividerItemDecoration;
import callback.UpdateListener;

import app.chat.ServerUrls;

import app.chatlist.ContactsAdapter;

import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.SwipeActionBarActivity;

import contacts.ContactEntry;

import java.util.ArrayList;

import live.hala.R;

import app.match.ContactSync;
import app.match.LoginManager;

import chat.model.ImageCache;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import app.theme.ThemeHelper;

import app.chat.ui.ChatListBinder;

import app.util.AndroidVersion;
import app.util.HalaUtils;
import app.util.LogUtil;
import app.util.NavTransitions;
import app.util.PermissionHelper;
import app.util.Util;

public class ContactsFinderActivity extends SwipeActionBarActivity implements View.OnClickListener {


    /**
     * Created in onCreate; while it is still null, onRequestPermissionsResult hands every result
     * to the superclass.
     */
    private PermissionHelper permissionHelper = null;

	private BroadcastReceiver receiver;

    /**
     * Runtime permissions exist only from API 23, so on older versions READ_CONTACTS was granted
     * at install time and counts as held.
     */
    private static boolean hasContactsPermission(Activity activity) {
        if (AndroidVersion.getSdkInt() < 23) {
            return true;
        }
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Created in onCreate before any load, because both the sync callback and the invite button
     * use it.
     */
    private ContactsAdapter adapter;
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.bt_invite) {
            // With nothing checked, only a toast is shown and no SMS is sent.
            int s = adapter.checkedPositions.size();
            if (s == 0) {
                Util.showLongToastRes(this, R.string.group_error_should_not_be_empty);
                return;
            }
            ArrayList<String> numList = new ArrayList<>();
            ArrayList<Integer> indexList = new ArrayList<>();
            // Each checked contact is marked invited, and each of its numbers is added along with
            // the contact's position, so the two lists stay parallel: a checked position 3 whose
            // contact has two numbers yields two numbers and indexList [3, 3].
            for (Integer i : adapter.checkedPositions) {
                adapter.invitedPositions.add(i);
                final ContactEntry data = ContactSync.getInstance().results.get(i);
                s = data.numbers.size();
                for (int j = 0; j < s; ++j) {
                    numList.add(data.numbers.get(j));
                    indexList.add(i);
                }
            }
            // Unchecking happens in a separate loop, because removing from checkedPositions while
            // the loop above iterates it would fail for the standard collections.
            for (Integer i : indexList) {
                adapter.checkedPositions.remove(i);
            }
            adapter.notifyDataSetChanged();

            // The message is the promotion string, a space and the page URL, and the number and
            // position lists are passed together, one position per number.
            HalaUtils.sendSmsInvite(
                    this,
                    permissionHelper,
                    getString(R.string.promption_text_hala)
                            + ' '
                            + ServerUrls.getPageUrl(this),
                    numList,
                    indexList);

        } else if (id == R.id.bt_sync) {
            // Only the prompt inflated in onCreate has this button, so this path runs only when
            // contacts access was missing at start.
            permissionHelper.requestPermission(
                    Manifest.permission.READ_CONTACTS,
                    119,
                    new PermissionHelper.PermissionCallback() {
                        @Override
                        public void onPermissionResult(int permission, int result) {
                            // A refusal leaves the prompt visible and loads nothing.
                            if (result == PackageManager.PERMISSION_GRANTED) {
                                View askingView = findViewById(R.id.layout_phone_sync_ask);
                                // findViewById returns null when the prompt was never inflated.
                                if (askingView != null){
                                    askingView.setVisibility(View.GONE);
                                    askingView.startAnimation(
                                            AnimationUtils.loadAnimation(ContactsFinderActivity.this, android.R.anim.fade_out));
                                }
                                loadContacts();
                            }
                        }

                        @Override
                        public String getRationaleMessage(int permission) {
                            return "";
                        }

                        @Override
                        public String getDeniedMessage(int permission) {
                            return getString(R.string.permission_contacts_set_in_settings);
                        }

                    });
        }
    }


	/**
	 * The dialog argument is ignored; cancelling the waiting dialog closes the whole screen.
	 */
	private void finishOnDismiss(final DialogInterface dialog) {
	    finish();
    }

	/**
	 * Shows a cancelable waiting dialog, then syncs contacts using a value built from the account
	 * key and the country. If building that value throws NumberParseException, only a short toast is shown and no
	 * sync starts.
	 */
	public void loadContacts() {
        try {
            final ContactsFinderActivity that = this;
            ChatDataHelper.showCancelableWaitingDialog(
                    that,
                    R.string.contacts_finder,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog ) {
                            that.finishOnDismiss(dialog);
                        }
                    });
            // The region passed to the phone-number parser comes from assets and is looked up by
            // the same account key that is being parsed.
            ContactSync.getInstance().sync(this,
                    PhoneNumberUtil.getInstance().parse(
                            LoginManager.getAccountKey(this),
                            HalaUtils.getCountryFromAssets(this, LoginManager.getAccountKey(this))
                    ),
                    new UpdateListener() {
                        @Override
                        public void onUpdate(final int result, Object aux) {
                            // The update may arrive off the main thread, so the work is posted to
                            // the UI thread; runOnUiThread runs it at once when the caller is
                            // already on that thread.
                            ContactsFinderActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    handleUpdate(result);
                                }

                            });
                        }

                        // The dialog is dismissed for every result, but the list is refreshed only
                        // for 0; any exception here is printed and dropped.
                        private void handleUpdate(int result) {
                            try {
                                ChatDataHelper.dismissWaitingDialog();
                                if (result == 0) {
                                    adapter.notifyDataSetChanged();
                                }
                            }catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        } catch (NumberParseException e) {
            e.printStackTrace();
            Toast.makeText(this, "Your binding number is error!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 997 is handled here; every other code goes to the superclass.
        if (requestCode == 997) {
            // The permission is checked afresh rather than read from resultCode; a grant repeats
            // the bt_sync success path, and anything else closes the screen.
            if (ContextCompat.checkSelfPermission(ContactsFinderActivity.this, Manifest.permission.READ_CONTACTS)
                            == PackageManager.PERMISSION_GRANTED) {
                View askingView = findViewById(R.id.layout_phone_sync_ask);
                if (askingView != null) {
                    askingView.setVisibility(View.GONE);
                    askingView.startAnimation(
                            AnimationUtils.loadAnimation(ContactsFinderActivity.this, android.R.anim.fade_out));
                }
                loadContacts();
            }else {
                NavTransitions.finishWithTransition(this);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // inflateThemed returns the root view, which ChatListBinder uses together with the toolbar
        // to apply window insets.
        View v = ThemeHelper.inflateThemed(this, R.layout.contacts_finder);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(R.string.group_invite);

        ChatListBinder.applyInsetsTo(v, toolbar);

        findViewById(R.id.bt_invite).setOnClickListener(this);
        RecyclerView rv = findViewById(android.R.id.list);
        rv.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ContactsAdapter(this);
        rv.setAdapter(adapter);


        permissionHelper = new PermissionHelper(this);


        // With the permission, contacts load at once; otherwise the ask layout is inflated from
        // its stub, and only then does bt_sync exist to receive this listener.
        if (hasContactsPermission(this)) {
            loadContacts();
        } else {
            final ViewStub stub = findViewById(R.id.stub_phonebook_sync_ask);
            stub.inflate();

            findViewById(R.id.bt_sync).setOnClickListener(this);
        }
        // Result of each invitation SMS sent to a contact
        receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The position is -1 when the extra is absent.
                    final int position = intent.getIntExtra("live.aha.dt", -1);
                    LogUtil.logInfo("MainAct", "xw position:" + position);

                    // A failure with a known position marks that position false in pendingMap and
                    // unchecks it; a failure with -1 changes nothing.
                    if (getResultCode() != Activity.RESULT_OK) {

                        if (position != -1) {
                            ImageCache.pendingMap.put(position, false);
                            adapter.checkedPositions.remove(position);
                            adapter.notifyDataSetChanged();
                        }
                    } else {

                        // A success records true for the position and unchecks it.
                        ImageCache.pendingMap.put(position, true);
                        adapter.checkedPositions.remove(position);
                        adapter.notifyDataSetChanged();
                    }
                }
            };
            // Registered as not exported, so only broadcasts from this app with the action "sent"
            // reach it; onDestroy unregisters it.
            ContextCompat.registerReceiver(this, receiver, new IntentFilter("sent"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.contacts_finder, menu);
        return true;
    }

	@Override
    protected void onDestroy() {
		super.onDestroy();
		if(receiver != null) {
			 unregisterReceiver(receiver);
		}

	}

	@Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Home finishes with a transition and consumes the event; menu_share shares the app and
        // then still falls through to the superclass.
        switch (item.getItemId()) {
        case android.R.id.home:
            NavTransitions.finishWithTransition(this);
            return true;
        case R.id.menu_share:
            ChatDataHelper.shareApp(this);
			break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // The helper gets the result first; the superclass sees it only when the helper is null or
        // returns false.
        if (permissionHelper == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (!permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)){
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
