/*
 * Shows an about screen with four buttons and a toolbar. Terms and help each open
 * SafetyTipsActivity, passing a page URL under "live.aha.dt" and a title under "live.aha.dt2".
 * Share and feedback hand the work to ChatDataHelper. On creation, the same two extra keys, if
 * present in the launching intent, override the toolbar title and the name text. Otherwise the
 * name text shows the app name followed by the installed version name.
 */
package live.aha.n;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.chat.ui.ChatListBinder;
import app.util.NavTransitions;

import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.SwipeActionBarActivity;
import com.velbetro.sayhi.profile.SafetyTipsActivity;

import live.hala.R;

public class AboutActivity extends SwipeActionBarActivity implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		// One listener serves all four buttons, so the view id picks the action; an id not listed
		// here does nothing.
		if (id == R.id.bt_terms) {
			Intent intent = new Intent(this, SafetyTipsActivity.class);
			intent.putExtra("live.aha.dt", "http://www.app.example/privacy_policy.html");
			intent.putExtra("live.aha.dt2", getString(R.string.sign_up_term_button));

			startActivity(intent);
			NavTransitions.overrideSlideTransition(this);
		} else if (id == R.id.bt_help) {
			Intent intent = new Intent(this, SafetyTipsActivity.class);
			intent.putExtra("live.aha.dt", "http://www.app.example/help.html");
			intent.putExtra("live.aha.dt2", getString(R.string.plugin_sayhihelp));

			startActivity(intent);
			NavTransitions.overrideSlideTransition(this);
		} else if (id == R.id.bt_share) {
			ChatDataHelper.shareApp(this);
		} else if (id == R.id.bt_feedback) {
			ChatDataHelper.sendFeedbackEmail(this);
		}
	}
	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);

		setContentView(R.layout.about_activity);


		findViewById(R.id.bt_terms).setOnClickListener(this);
		findViewById(R.id.bt_help).setOnClickListener(this);
		findViewById(R.id.bt_share).setOnClickListener(this);
		findViewById(R.id.bt_feedback).setOnClickListener(this);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ChatListBinder.applyWindowInsets(toolbar);


		final Intent intent = getIntent();
		// A caller-supplied "live.aha.dt" string replaces the default about title.
		if(intent.hasExtra("live.aha.dt")) {
			toolbar.setTitle(intent.getStringExtra("live.aha.dt"));

		} else {
			toolbar.setTitle(R.string.about_aha);
		}
		// The action bar exists here because the toolbar was installed as the support action bar
		// above.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		PackageInfo pInfo;
		try {
			// With "live.aha.dt2" present the version lookup is skipped. Otherwise the package's
			// own version name is appended after a space. A lookup failure is only printed, which
			// leaves tv_name with its layout text.
			if(intent.hasExtra("live.aha.dt2")) {
				((TextView) findViewById(R.id.tv_name)).setText(intent.getStringExtra("live.aha.dt2"));
			} else {
				pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				((TextView) findViewById(R.id.tv_name)).setText(getString(R.string.app_name)+" "+ pInfo.versionName);
			}
		}catch(Exception ignored){
			ignored.printStackTrace();
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar Up arrow closes the screen with the shared exit transition; other items go
		// to the base class.
		if(item.getItemId() == android.R.id.home) {
			NavTransitions.finishWithTransition(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
