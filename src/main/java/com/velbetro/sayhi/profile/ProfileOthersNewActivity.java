package com.velbetro.sayhi.profile;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.IMWrapper;
import com.velbetro.sayhi.SwipeActionBarActivity;

import app.chat.ui.ChatListBinder;
import app.match.Navigator;
import app.request.ProfileRequest;
import app.util.NavTransitions;
import app.util.Util;

import chat.model.Buddy;
import chat.model.UserProfile;

import live.hala.R;

import ui.ProfileActionDialog;

/**
 * Another user's profile: name, avatar, the "ID:" line and a start-chat button whose action the
 * subclass picks by relationState. relationState is the source the screen was opened from
 * ("live.aha.dt8": 4 from a search or a contact card, 5 from the block list). The profile is
 * fetched from the server on start and on onReload.
 */
public class ProfileOthersNewActivity extends SwipeActionBarActivity implements View.OnClickListener {

    protected Buddy userInfo;
    protected String userId;
    protected int relationState;
    protected Toolbar toolbar;
    protected TextView likesView;
    protected Button startChatButton;
    private UserProfile profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_others_new);
        final Intent intent = getIntent();
        userId = intent.getStringExtra("live.aha.dt");
        relationState = intent.getIntExtra("live.aha.dt8", 0);
        userInfo = IMWrapper.getBuddyByHiNo(this, userId);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        ChatListBinder.applyWindowInsets(toolbar);
        if (intent.hasExtra("live.aha.dt5")) {
            toolbar.setBackgroundColor(intent.getIntExtra("live.aha.dt5", 0));
        }

        likesView = (TextView) findViewById(R.id.tv_likes);
        startChatButton = (Button) findViewById(R.id.bt_start_chat);
        startChatButton.setOnClickListener(this);
        findViewById(R.id.bt_more).setOnClickListener(this);
        if (relationState == 5) {
            startChatButton.setText(R.string.ctx_unblock);
        }
        // Without a known buddy there is nothing to show.
        if (userInfo == null) {
            Util.showLongToastRes(this, R.string.error_try_later);
            finish();
            return;
        }
        reloadProfile();
    }

    /**
     * Shows the stored name at once and asks the server for the full profile, which applyProfile
     * then shows.
     */
    public void reloadProfile() {
        final Buddy b = IMWrapper.getBuddyByHiNo(this, userId);
        if (b != null) {
            userInfo = b;
        }
        ((TextView) findViewById(R.id.tv_title)).setText(Util.processText(this, userInfo.getBestName(this)));
        ProfileRequest.loadProfile(this, userId, (code, result) -> {
            if (code == 0 && result != null) {
                runOnUiThread(() -> {
                    if (!isFinishing()) {
                        applyProfile((UserProfile) result);
                    }
                });
            }
        });
    }

    public void onReload() {
        reloadProfile();
    }

    protected void applyProfile(final UserProfile p) {
        profile = p;
        userInfo = p.getUser();
        ((TextView) findViewById(R.id.tv_title)).setText(Util.processText(this, userInfo.getBestName(this)));
    }

    /**
     * Not yet a friend: the friend-request screen, whose RESULT_OK (request 102) the subclass
     * takes as done.
     */
    public void startChat() {
        Navigator.openAddRequest(this, userId, 4);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bt_more) {
            new ProfileActionDialog(this, userInfo, profile).show();
        } else if (v.getId() == R.id.bt_start_chat) {
            if (ChatDataHelper.hasBuddy(this, userId)) {
                NavTransitions.openTrackedProfile(this, userInfo);
            } else {
                startChat();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            NavTransitions.finishWithTransition(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // 1204: the report dialog that the action menu opens for this user.
        if (id == 1204) {
            ChatDataHelper.setCurrentUser(userId);
            return ChatDataHelper.createReportDialog(this);
        }
        return super.onCreateDialog(id);
    }
}
