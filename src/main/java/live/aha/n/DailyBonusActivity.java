/*
 * Claims the daily bonus in a dimmed portrait activity. The request runs on ServerStub.executor,
 * and only when both the network and the server session are up. Its reply reaches an
 * UpdateListener on that background thread, and onCreate's listener moves to the UI thread to fill
 * in the title and reveal the OK button. Code 0 shows the bonus amount, and code 195 shows the
 * wait in minutes.
 */
package live.aha.n;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import app.chat.OptionStore;
import callback.UpdateListener;
import app.request.BonusRequest;
import app.util.Util;

import com.velbetro.sayhi.ServerStub;

import live.hala.R;

public class DailyBonusActivity extends Activity implements View.OnClickListener{

	private Button bonusButton;

	/**
	 * Returns with no callback at all when offline or not signed in; otherwise the listener runs
	 * on the executor thread.
	 */
	public void claimDailyBonus(final Context context, final UpdateListener listener) {
        if(!Util.isNetworkConnected(context)) return;
		if(!ServerStub.isConnected()) return;
		ServerStub.executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					BonusRequest r=new BonusRequest(ServerStub.sessionToken);
					int status=r.execute();
					if(status == 0){
                        // A successful claim saves the timestamp first; a points value below 0
                        // then ends without any callback.
                        OptionStore.saveDbTimestamp(context);
						int pointsLeft=r.getPointsLeft();
						long serverTime=r.json.getLong("ts");
						if(pointsLeft > -1) {
                            // The profile level is changed and saved only when updateEventIndex
                            // accepts the value, a profile exists, and its level differs.
                            if(ServerStub.updateEventIndex(pointsLeft, serverTime) && (ServerStub.myProfile!=null)) {
                                if(ServerStub.myProfile.getLevel() != pointsLeft){
                                    ServerStub.myProfile.setLevel(pointsLeft);
                                    OptionStore.saveMyProfile(context, ServerStub.myProfile);
                                }
                            }
							listener.onUpdate(0, r.getBonus());
							return;
						}
					}else if(r.getLeft() > 0L){
						listener.onUpdate(status, r.getLeft());
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}});
	}

	@Override
	public void onClick(View v) {

		if(v.getId() == R.id.bt_ok) {
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Orientation is locked to portrait on every API level except O.
		if(Build.VERSION.SDK_INT!=Build.VERSION_CODES.O) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// The content behind this window is dimmed by a factor of 0.65.
		Util.setWindowDimAmount(this, 0.65f);

		setContentView(R.layout.activity_daily_bonus);

		bonusButton = findViewById(R.id.bt_ok);
		bonusButton.setOnClickListener(this);
		claimDailyBonus(this, new UpdateListener() {
			@Override
			public void onUpdate(final int code, final Object data) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							final TextView tvTitle = findViewById(R.id.tv_title);
							if(code == 0){
								tvTitle.setText(getString(R.string.bonus_message, String.valueOf(data)));
							} else if(code == 195) {
								// data holds the remaining wait in seconds, shown in whole minutes
								final int t = (int) ((long)data / 60L + 1L);
								// Example: data 150 gives 150 / 60 = 2, plus 1, so 3 is shown; an
								// exact 120 also shows 3.
								tvTitle.setText(getString(R.string.bonus_try_later_or_gamble, String.valueOf(t)));
							}

							// The OK button slides in after every reply, whichever code it
							// carries.
							bonusButton.startAnimation(AnimationUtils.loadAnimation(DailyBonusActivity.this, R.anim.push_up_in));
							bonusButton.setVisibility(View.VISIBLE);
						}catch(Exception ex){
							ex.printStackTrace();
						}
					}
				});

			}
		});
	}
}
