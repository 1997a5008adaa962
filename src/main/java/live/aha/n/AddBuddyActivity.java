/*
 * Looks up another user by username and opens their profile when found. The query is normalised
 * and checked locally, then sent once through UserInfoRequest, and requestInProgress blocks
 * duplicate submits while a lookup is pending. On success the returned user is cached and stored,
 * its profile opens, and this screen finishes. When the caller has no username yet, a button leads
 * to the set-username flow, and onActivityResult updates the header once it succeeds.
 */
package live.aha.n;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.chat.ui.ChatListBinder;
import callback.UpdateListener;
import app.request.UserInfoRequest;
import app.util.NavTransitions;
import app.util.Util;

import chat.model.Buddy;

import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.ServerStub;
import com.velbetro.sayhi.SwipeActionBarActivity;

import live.hala.R;

import org.json.JSONObject;

public class AddBuddyActivity extends SwipeActionBarActivity implements SearchView.OnQueryTextListener, View.OnClickListener {

	protected SearchView searchView;
	TextView usernameView;
	/**
	 * Cleared again only on the not-found and error replies, since a successful lookup finishes
	 * the activity.
	 */
	protected boolean requestInProgress=false;

	protected void addBuddyByUsername(String query){
		// Normalising first means " Bob " is checked and sent as "bob", and input that is blank
		// after trimming is ignored with no message.
		query = query.trim().toLowerCase();
		if(query.length() == 0) {
			return ;
		}

		// Entering your own account id gives a toast instead of a lookup.
		if(query.equals(ServerStub.lastAccountId)) {
			Util.showLongToastRes(this, R.string.this_is_yourself);
			return;
		}

		if(!Util.isAlphanumeric(query)) {
			Util.showLongToastRes(this, R.string.error_invalid);
			return;
		}

		if(requestInProgress) return;
		requestInProgress = true;

		final String username = query;
		// Reply codes: 0 carries the user's JSONObject, 102 means no such user, and any other code
		// goes to the shared error display.
		UserInfoRequest.requestUserInfo(this, query, new UpdateListener() {
			@Override
			public void onUpdate(int what, Object obj) {
				try{
					if(what == 0) {
						JSONObject data = (JSONObject)obj;
						//add buddy here
						final Buddy buddy = Buddy.fromJson(data);
						// The buddy is cached by id, written through the content resolver, and its
						// id is mapped to the username that was typed.
						ServerStub.userCache.put(buddy.getBuddyId(), buddy);
						ChatDataHelper.refreshBuddy(getContentResolver(), buddy);
						ServerStub.cacheMap.put(buddy.getBuddyId(), username);
						NavTransitions.openProfileWithSource(AddBuddyActivity.this, buddy, 4);
						finish();
					} else if (what == 102){
						Util.showLongToastRes(AddBuddyActivity.this, R.string.error_no_user_found);
						requestInProgress = false;
					} else {
						ChatDataHelper.showError(AddBuddyActivity.this, what);

						requestInProgress = false;
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		});
	}
	@Override protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		// On request 1242 with RESULT_OK, the set-username button is hidden and the header shows
		// the account id that is now set.
		if(requestCode==1242) {
			if(resultCode==RESULT_OK) {
				findViewById(R.id.bt_set_user_name).setVisibility(View.GONE);
				usernameView.setText(ServerStub.lastAccountId);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.bt_set_user_name) {
			ChatDataHelper.openSetUsername(this);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_buddy);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.add_friend);
		ChatListBinder.applyWindowInsets(toolbar);
		usernameView = findViewById(R.id.tv_my_username);
		// An empty account id leaves the header blank and shows the set-username button instead.
		if(ServerStub.lastAccountId.length() > 0) {
			usernameView.setText(ServerStub.lastAccountId);
		} else {
			View v = findViewById(R.id.bt_set_user_name);
			v.setVisibility(View.VISIBLE);
			v.setOnClickListener(this);

		}
		searchView = findViewById(R.id.search_view);
		searchView.setOnQueryTextListener(this);
		// The keyboard is raised after a 200 ms delay, and any failure doing so is only printed.
		searchView.postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					Util.showKeyboard(AddBuddyActivity.this, searchView.findFocus());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}}, 200);

	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_add_buddy, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if(id == android.R.id.home) {
			NavTransitions.finishWithTransition(this);
			return true;
		} else if(id == R.id.action_ok){
			// The OK menu item submits whatever the search field holds, then falls through to the
			// base class result.
			addBuddyByUsername(searchView.getQuery().toString());
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		addBuddyByUsername(query);
		// Returning true marks the submit as handled by this listener.
		return true;
	}
	@Override
	public boolean onQueryTextChange(String newText) {
		return true;
	}
}
