/*
 * Shows the user's progress toward two prize thresholds and a scrolling list of recent winners.
 * onCreate wires the views and calls requestPrizes at once if ServerStub is connected, or queues
 * it as a pending task. The response fills winCount, the sorted winner list and the two flags, and
 * updateUi renders them through runOnUiThread. The thresholds are 3 and 10, and the flags come
 * from whether the keys l1 and l2 are present. The action button either shares the page URL or
 * calls ChatDataHelper.openLuckyRotate with level 1 or 2. A RESULT_OK for request 1221 sets the
 * next flag and redraws.
 */
package live.hala;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.chat.ServerUrls;
import app.match.Navigator;
import app.request3.GetInviteReq;
import app.util.NavTransitions;

import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.SwipeActionBarActivity;
import com.velbetro.sayhi.ServerStub;

import common.customview.ScrollTextView;

import callback.FetchCallback;
import callback.UpdateListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrizeActivity extends SwipeActionBarActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private TextView numberText;
    private TextView thresholdText;
    private TextView actionButton;
    /**
     * Together these choose the threshold updateUi shows and the branch onClick takes;
     * onActivityResult sets hasInvite1 first, then hasInvite2.
     */
    private boolean hasInvite1;
    private boolean hasInvite2;
    private ScrollTextView scrollText;
    /**
     * A raw list of PrizeWinner, sorted newest first; it is null until the first successful
     * response.
     */
    private List prizes;
    /**
     * Read from key d and compared against 3 and 10.
     */
    private int winCount;
    private void requestPrizes() {
        GetInviteReq.requestInvite(this, new UpdateListener() {
            @Override
            public void onUpdate(final int status, Object result) {
                // Only status 0 is handled. Other statuses and parse failures leave the screen
                // unchanged, and the exception is only printed.
                if (status == 0) {
                    try {
                        JSONObject jb = (JSONObject) result;
                        winCount = jb.getInt("d");
                        final JSONArray ja = jb.getJSONArray("w");

                        int count = ja.length();
                        // Replaced, not appended to, so a repeated response does not duplicate
                        // winners.
                        prizes = new ArrayList();
                        for (int i = 0; i < count; i++) {
                            final JSONObject obj = ja.getJSONObject(i);

                            final PrizeWinner rw = new PrizeWinner(obj.getInt("type"), obj.getString("phone"), obj.getLong("ts"));
                            prizes.add(rw);

                        }
                        Collections.sort(prizes, new Comparator<PrizeWinner>() {

                            @Override
                            public int compare(final PrizeWinner p1, final PrizeWinner p2) {
                                // Descending by ts, so the most recent winner scrolls first.
                                return p1.ts > p2.ts ? -1 : 1;
                            }
                        });
                        hasInvite1 = jb.has("l1");
                        hasInvite2 = jb.has("l2");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateUi();
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    /**
     * Has three states. With neither flag set, it shows /3 and the prize label once winCount
     * reaches 3. With only hasInvite1 set, it shows /10 with the same check at 10. With both set,
     * it clears the threshold and shows the group-invite label on a transparent background. For
     * example, hasInvite1 true, hasInvite2 false and winCount 7 give /10 and the invite-detail
     * text with 10.
     */
    private void updateUi() {
        numberText.setText(winCount + "");
        if (hasInvite1) {
            if (hasInvite2) {
                thresholdText.setText("");
                actionButton.setText(R.string.group_invite);
                actionButton.setBackgroundResource(R.drawable.transparent);
            } else {
                thresholdText.setText("/10");
                if (winCount >= 10) {
                    actionButton.setText(R.string.win_prize);
                    actionButton.setBackgroundResource(R.drawable.bt_sys_white_round);
                } else {
                    actionButton.setText(getString(R.string.prize_invite_detail, "10"));
                }
            }
        } else {
            thresholdText.setText("/3");
            if (winCount >= 3) {
                actionButton.setText(R.string.win_prize);
                actionButton.setBackgroundResource(R.drawable.bt_sys_white_round);
            } else {
                actionButton.setText(getString(R.string.prize_invite_detail, "3"));
            }
        }
        // The ticket panel fades in only the first time; later refreshes find it visible and skip
        // the animation.
        View view = findViewById(R.id.ticket_rl);
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
            view.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        }
        // A null or empty list leaves the scroll text's previous content in place.
        if (prizes != null && !prizes.isEmpty()) {
            final ArrayList<String> list = new ArrayList(prizes.size() + 1);
            for (PrizeWinner prizeWinner : (List<PrizeWinner>) prizes) {
                list.add(prizeWinner.toString());
            }
            scrollText.setScrollText(list);
        }
    }

    /**
     * One formatter per activity, used through formatTimestamp by PrizeWinner.toString with the
     * default locale and time zone.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM.dd HH:mm");

    private String formatTimestamp(final long ts) {
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ts);
        return dateFormat.format(c.getTime());
    }

    /**
     * Pads the toolbar by the system-bar top inset and returns CONSUMED, so the insets are not
     * dispatched further.
     */
    private WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
        final Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        toolbar.setPadding(0, systemBars.top, 0, 0);
        return WindowInsetsCompat.CONSUMED;
    }
    /**
     * An inner, non-static class, so toString can reach the activity's getString and
     * formatTimestamp.
     */
    private class PrizeWinner {
        private final int type;
        private final String phone;
        private final long ts;

        public PrizeWinner(final int prizeLevel, final String phone, final long ts) {
            this.type = prizeLevel;
            this.phone = phone;
            this.ts = ts;
        }

        @Override
        public String toString() {
            String title = "";
            switch (type) {
                case 100:
                    title = getString(R.string.prize_reward_iphone);
                    break;
                case 3:
                    title = getString(R.string.prize_reward_amazon) + " 10 USD";
                    break;
                case 2:
                    title = getString(R.string.prize_reward_amazon) + " 5 USD";
                    break;
                case 1:
                    title = getString(R.string.prize_reward_amazon) + " 1 USD";
                    break;
            }


            return phone + " " + title + " " + formatTimestamp(ts);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK sets the first unset flag and redraws from the stored winCount without
        // fetching again; other result codes change nothing.
        if (requestCode == 1221) {
            if (resultCode == Activity.RESULT_OK) {
                if (!hasInvite1) {
                    hasInvite1 = true;
                } else if (!hasInvite2) {
                    hasInvite2 = true;
                }
                updateUi();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        final int vid = v.getId();
        if (vid == R.id.invite_btn_rl) {
            Navigator.shareText(this, ServerUrls.getPageUrl(this));
        } else if (vid == R.id.tv_win_prize_1) {
            if (hasInvite2) {
                Navigator.shareText(this, ServerUrls.getPageUrl(this));
                return;
            }
            if (winCount < 3) {
                Navigator.shareText(this, ServerUrls.getPageUrl(this));
                return;
            }
            if (!hasInvite1) {
                ChatDataHelper.openLuckyRotate(this, 1, winCount);
                return;
            }
            if (winCount < 10) {
                Navigator.shareText(this, ServerUrls.getPageUrl(this));
                return;
            }
            if (!hasInvite2) {
                ChatDataHelper.openLuckyRotate(this, 2, winCount);
                return;
            }
            Navigator.shareText(this, ServerUrls.getPageUrl(this));
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prize);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.win_title, ServerUrls.deviceModel));
        toolbar.setTitleTextColor(0xffffffff);


        numberText = (TextView) findViewById(R.id.tv_num);
        thresholdText = (TextView) findViewById(R.id.tv_threshold);
        actionButton = (TextView) findViewById(R.id.tv_win_prize_1);
        actionButton.setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_top_prize)).setText(getString(R.string.prize_invite_tv1, ServerUrls.deviceModel));
        findViewById(R.id.invite_btn_rl).setOnClickListener(this);
        scrollText = (ScrollTextView) findViewById(R.id.award_scrolltextview);
        scrollText.setInternalSpacing(10);

        // When not connected, the request is queued and runs in onReady only if the connection is
        // up by then.
        if (ServerStub.isConnected()) {
            requestPrizes();
        } else {
            ServerStub.addPendingTask(new FetchCallback() {

                @Override
                public void onReady() {
                    if (ServerStub.isConnected()) {
                        requestPrizes();

                    }
                }

            });
        }
        // Insets are applied on the decor view, and only the toolbar's top padding absorbs them.
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (v, insets) -> {
            return applyWindowInsets(v, insets);
        });
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The history entry uses android.R.id.custom and stays in the overflow menu;
        // onOptionsItemSelected opens PrizeHistoryActivity for it.
        MenuItemCompat.setShowAsAction(menu.add(0, android.R.id.custom, 0, R.string.redeem_history), MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                NavTransitions.finishWithTransition(this);
                break;
            }
            case android.R.id.custom: {
                startActivity(new Intent(this, PrizeHistoryActivity.class));
                break;
            }
        }
        // Both handled items still fall through to super, which supplies the return value.
        return super.onOptionsItemSelected(item);
    }
}
