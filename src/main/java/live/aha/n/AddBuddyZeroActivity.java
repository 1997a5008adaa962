/*
 * Offers three ways to add a friend. By username needs a server connection and a username already
 * set. Without a connection a toast is shown; without a username a dialog leads to the
 * set-username flow. By SMS sends the promotion text plus the page URL as a plain-text share,
 * aimed at the default SMS app when one exists. By app uses the generic share from ChatDataHelper.
 */
package live.aha.n;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import app.chat.ServerUrls;
import app.chat.ui.ChatListBinder;
import app.util.NavTransitions;
import app.util.Util;

import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.ServerStub;
import com.velbetro.sayhi.SwipeActionBarActivity;

import common.customview.ButtonAlertBuilder;

import live.hala.R;

public class AddBuddyZeroActivity extends SwipeActionBarActivity implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		// Any exception from the three actions, such as no app able to take the share intent, is
		// printed and swallowed.
		try {
			if (v.getId() == R.id.bt_by_username) {
				if (ServerStub.isConnected()) {
					final String accountId = ServerStub.lastAccountId;
					if (accountId != null && accountId.length() > 0) {
						Intent intent = new Intent(this, AddBuddyActivity.class);
						// The username search is started for a result under request code 1001.
						startActivityForResult(intent, 1001);
						NavTransitions.overrideSlideTransition(this);
					} else {
						final ButtonAlertBuilder builder = new ButtonAlertBuilder(this, 1)
								.setIconRes(R.drawable.img_points_big)
								.setBannerRes(R.drawable.alert_dialog_banner_bkg, R.drawable.alert_dialog_banner_img);
						final androidx.appcompat.app.AlertDialog dialog = builder.setTitle(R.string.add_friend)
								.setMessage(getString(R.string.set_username_first)).show();
						// The OK action is attached after show(), and its listener captures that
						// shown dialog so it can dismiss it after opening set-username.
						builder.setActionButtonRes(R.string.ok, new View.OnClickListener() {
							public void onClick(View v) {
								ChatDataHelper.openSetUsername(AddBuddyZeroActivity.this);
								dialog.dismiss();
							}
						});
					}
				} else {
					Util.showLongToastRes(this, R.string.error_not_connected);
				}

			} else if (v.getId() == R.id.bt_by_sms) {
				String message = getString(R.string.promption_text_hala);

				String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(this);

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				// The shared text is the promotion string, one space, then the page URL.
				sendIntent.putExtra(Intent.EXTRA_TEXT, message + " " + ServerUrls.getPageUrl(this));

				if (defaultSmsPackageName != null) { // Can be null in case that there is no default, then the user would be able to choose any app that support this intent.
					sendIntent.setPackage(defaultSmsPackageName);
				}
				startActivity(sendIntent);
			} else if (v.getId() == R.id.bt_by_app) {
				ChatDataHelper.shareApp(this);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_add_buddy_zero);

		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.add_friend);
		ChatListBinder.applyWindowInsets(toolbar);
		findViewById(R.id.bt_by_username).setOnClickListener(this);
		findViewById(R.id.bt_by_sms).setOnClickListener(this);
		findViewById(R.id.bt_by_app).setOnClickListener(this);

	}
	/**
	 * No menu is inflated here; the base class decides what is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			NavTransitions.finishWithTransition(this);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
