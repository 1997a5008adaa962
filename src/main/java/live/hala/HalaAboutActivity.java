/*
 * Shows the application's name and version along with four buttons. Terms and help each open
 * SafetyTipsActivity with a page address and a title passed as extras, then apply a slide
 * transition. Share and feedback hand off to Navigator. The home button closes the screen with a
 * transition.
 */
package live.hala;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.velbetro.sayhi.SwipeActionBarActivity;
import com.velbetro.sayhi.profile.SafetyTipsActivity;

import app.match.Navigator;

import app.chat.ui.ChatListBinder;

import app.util.NavTransitions;

/**
 * Shows information about the application.
 */
public class HalaAboutActivity extends SwipeActionBarActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        this.setContentView(R.layout.about_activity);

        // assign event handlers
        findViewById(R.id.bt_terms).setOnClickListener(this);
        findViewById(R.id.bt_help).setOnClickListener(this);
        findViewById(R.id.bt_share).setOnClickListener(this);
        findViewById(R.id.bt_feedback).setOnClickListener(this);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.about_hala);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ChatListBinder.applyWindowInsets(toolbar);

        // show the version name
        try {


            // The label joins the app name and versionName with one space; if the package lookup
            // fails the error is printed and tv_name keeps the text from the layout.
            final PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            final TextView tv = (TextView) findViewById(R.id.tv_name);
            tv.setText(getString(R.string.app_name) + ' ' + version);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on the clicked view's id; any id other than the four buttons does nothing.
     */
    @Override
    public void onClick(View v) {
        final int vid = v.getId();
        final Intent i;
        if (vid == R.id.bt_terms) {

            i = new Intent(this, SafetyTipsActivity.class);
            // The page address goes in "live.aha.dt" and the title in "live.aha.dt2", the two
            // extras used for both the terms and help pages.
            i.putExtra("live.aha.dt", "http://www.app.example/privacy_policy.html");
            i.putExtra("live.aha.dt2", getString(R.string.sign_up_term_button));
            startActivity(i);
            NavTransitions.overrideSlideTransition(this);
        } else if (vid == R.id.bt_help) {

            i = new Intent(this, SafetyTipsActivity.class);
            i.putExtra("live.aha.dt", "http://www.app.example/help.html");
            i.putExtra("live.aha.dt2", getString(R.string.plugin_sayhihelp));
            startActivity(i);
            NavTransitions.overrideSlideTransition(this);
        } else if (vid == R.id.bt_share) {
            Navigator.shareApp(this);
        } else if (vid == R.id.bt_feedback) {
            Navigator.sendFeedback(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem mu) {

        // Home is consumed by returning true after the closing transition; other items go to the
        // superclass.
        switch (mu.getItemId()) {
            case android.R.id.home:
                NavTransitions.finishWithTransition(this);

                return (true);
            default:
                break;
        }

        return super.onOptionsItemSelected(mu);
    }

}
