/*
 * Runs a prize wheel: the user drags the wheel around the screen centre, and releasing spins it to
 * the slot of the prize the server returned. Touch-down deducts 10 from the shown points and sends
 * an asynchronous lottery request. Moves rotate the wheel and keep an average angular speed.
 * Touch-up spins at once if the result has arrived; otherwise it shows a waiting dialog and lets
 * the response handler start the spin. When the spin ends, a prompt and an alert are built, and
 * closing the alert finishes the activity.
 */
package com.teldavex.luckyrotatetest;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.chat.ServerUrls;

import app.theme.ThemeHelper;

import com.velbetro.sayhi.ChatDataHelper;

import com.velbetro.sayhi.ServerStub;

import app.request3.LotteryReq;

import java.util.ArrayList;
import java.util.Collections;

import chat.model.PromptItem;

import app.util.Util;

import common.customview.ButtonAlertBuilder;

import callback.UpdateListener;

import live.hala.R;

import org.json.JSONObject;

public class LuckyRotateTestActivity extends AppCompatActivity {

	// 速度阈值，速度不同增加的轮盘旋转周数
	private static final double[] SPEED_THRESHOLDS = new double[] { 0.05, 0.1,
			0.15, 0.2, 0.25 };
	/**
	 * Paired by index with SPEED_THRESHOLDS. A speed gets the round count at the index of the
	 * first threshold it is below.
	 */
	private static final int[] ROUND_COUNTS = new int[] { 1, 2, 3, 4, 5 };
	/**
	 * PRIZE_IMAGES and PRIZE_VALUES are parallel arrays. buildSpinAnimation finds the index of the
	 * won value and takes the image at the same index.
	 */
	private static final int[] PRIZE_IMAGES = {  // 奖品图片
		live.hala.R.drawable.zbonus_01,
		live.hala.R.drawable.zbonus_05,
		live.hala.R.drawable.zbonus_10,
		live.hala.R.drawable.zbonus_iphone_plus,  // iphone
		live.hala.R.drawable.zbonus_thanks, // 谢谢参与
	};
	
	private static final int[] PRIZE_VALUES = {  // 奖品参数
		1,
		5,
		10,
		100,
		0, // 谢谢参与
	};
	
	private ZhuanpanView wheelView;
	/**
	 * Holds ten drawable ids in shuffled order. An entry's position is its slot on the wheel, and
	 * each slot is 36 degrees.
	 */
	private ArrayList prizeList;

	private Animation spinAnimation;
	private ImageView lightView, lightHalo;
	private TextView pointsView;

	// 圆心
	private int centerY;
	private int centerX;

	// 轮盘旋转是否为顺时针
	private boolean clockwise = true;

	// 轮盘是否正在旋转
	private boolean spinning = false;

	// 奖品值
	private int winPrize = -194;
	
	// 奖品链接
	private String prizeLink = "";
	
	/**
	 * Set on touch-up while the lottery result is still pending. The response handler starts the
	 * spin only if this is still set, and onTouchEvent ignores touches while it is set.
	 */
	private boolean requesting = false;

	private int winPoints = -1;
	
	private boolean started = false;
	
	// 速度记录
	private float lastX, lastY;
	/**
	 * Running mean of degrees per millisecond over sampleCount drag samples; its sign follows the
	 * drag direction.
	 */
	private double avgSpeed;
	private long lastTouchTime;
	private int sampleCount = 0;
	
	private long pendingTime;
	/**
	 * Read from the launching intent, defaulting to 1. Only the value 1 adds the remaining-count
	 * line to the result message.
	 */
	private int rewardType;
	private int hitCount;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Portrait is requested on every API level except 26.
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		Intent localIntent = getIntent();
		rewardType = localIntent.getIntExtra("live.aha.dt", 1);
		hitCount = localIntent.getIntExtra("live.aha.dt2", 0);
		
		ThemeHelper.inflateThemed(this, R.layout.zbonus);

		// Must run after inflation because it looks up the views, and before resetWheel, which
		// uses wheelView.
		initViews();

		// 初始化轮盘
		resetWheel();

		started = true;
		
		showHandHint();
	}

	@Override
	protected Dialog onCreateDialog(int type) {
		return onCreateDialog(type, null);
	}

	@Override
	protected void onDestroy() {
		ChatDataHelper.dismissWaitingDialog();

		// Recycles the bitmaps behind the halo's frame animation; each frame is cast to
		// BitmapDrawable.
		if (lightHalo.getBackground() instanceof AnimationDrawable) {
			AnimationDrawable frameAnimation = (AnimationDrawable) lightHalo
					.getBackground();
			// 释放帧动画的图片
			for (int i = 0; i < frameAnimation.getNumberOfFrames(); i++) {
				Bitmap b = ((BitmapDrawable) frameAnimation.getFrame(i))
						.getBitmap();
				if (b != null) {
					b.recycle();
				}
			}
		}
		
		// 释放轮盘bitmap
		try {
			// Nulled after recycling so that the view drops the freed bitmap. Exceptions here are
			// swallowed so that super.onDestroy still runs.
			if (wheelView.wheelBitmap != null) {
				wheelView.wheelBitmap.recycle();
				wheelView.wheelBitmap = null;
			}
		} catch (Exception e) {
			// ignore
		}
		
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: // 添加菜单响应
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	// 判断是顺时针还是逆时针滑动
	private boolean isClockwise(float x1, float y1, float x2, float y2) {
		// Z component of the cross product of the vectors from the centre to the old and new
		// points. Because screen y grows downward, a positive value is a clockwise turn. For
		// example, with the centre at (0,0), moving from (10,0) to (0,10) gives 10*10 - 0*0 = 100,
		// which is clockwise.
		float outProduct = (x1 - centerX) * (y2 - centerY) - (y1 - centerY)
				* (x2 - centerX);
		if (outProduct > 0) {
			return true;
		}

		return false;
	}

	// 初始化轮盘数据
	private void resetWheel() {
		// 重置速度
		sampleCount = 0;
		// Clears the speed average so that the next drag starts from zero.
		avgSpeed = 0;
		
		wheelView.resetRotation();
		
		// The list is reshuffled on every reset, so slot positions change.
		prizeList = this.createPrizeList();

		wheelView.setItem(prizeList);

		wheelView.postInvalidate();
	}

	// 显示一个的手的动作提示
	private void showHandHint() {
		View iv_hand = findViewById(R.id.iv_hand);
		
		AnimationSet as = new AnimationSet(false);
		// Moves the hand up by 80% of its own height over 1500 ms. With a repeat count of 2, each
		// animation plays three times, and the fade covers the last 600 ms of each pass.
		Animation trans = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, -0.8f);
		trans.setDuration(1500);
		trans.setRepeatMode(Animation.RESTART);
		trans.setRepeatCount(2);

		Animation fade = new AlphaAnimation(1f, 0f);
		fade.setStartOffset(900);
		fade.setDuration(600);
		fade.setRepeatMode(Animation.RESTART);
		fade.setRepeatCount(2);
		
		as.addAnimation(trans);
		as.addAnimation(fade);
		
		as.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				try {
					// When the animation ends, the hand is hidden and faded out; posting to the
					// view runs this outside the animation callback.
					final View iv = findViewById(R.id.iv_hand);
					iv.post(new Runnable() {
						public void run() {
							iv.setVisibility(View.INVISIBLE);
							Animation fadeOut = AnimationUtils.loadAnimation(
									LuckyRotateTestActivity.this,
									android.R.anim.fade_out);
							iv.startAnimation(fadeOut);
						}
					});
				} catch (Exception e) {

				}
			}
		});
		iv_hand.startAnimation(as);
	}

	// 生成奖品旋转链表
	private ArrayList createPrizeList() {
		// Ten slots: three zbonus_01, two zbonus_05, one zbonus_10, one zbonus_iphone_plus and
		// three zbonus_thanks.
		ArrayList list = new ArrayList<>();
		list.add(R.drawable.zbonus_01);
		list.add(R.drawable.zbonus_01);
		list.add(R.drawable.zbonus_01);

		list.add(R.drawable.zbonus_05);
		list.add(R.drawable.zbonus_05);

		list.add(R.drawable.zbonus_10);
		// iphone
		list.add(R.drawable.zbonus_iphone_plus);
		// 谢谢参与
		list.add(R.drawable.zbonus_thanks);
		list.add(R.drawable.zbonus_thanks);
		list.add(R.drawable.zbonus_thanks);

		// shuffle
		Collections.shuffle(list);

		return list;
	}

	// 开始转动轮盘
	private void startSpin() {
		sampleCount = 0;
		
		wheelView.prepareSpin();
		buildSpinAnimation();
		wheelView.startAnimation(spinAnimation);
		// Setting spinning makes onTouchEvent pass every later touch straight to super.
		spinning = true;
	}

	private void buildSpinAnimation() {

		// 找到奖品在轮盘中的位置，targetDegree为奖品目标角度
		int index = 0;
		// Finds the index of the won value in PRIZE_VALUES, then the 1-based position of the first
		// list entry with that image. A prize that appears in several slots always resolves to its
		// first slot.
		for (int score : PRIZE_VALUES) {
			if (score == winPrize) {
				break;
			}
			index++;
		}
		int targetImage = PRIZE_IMAGES[index];
		int targetIndex = 1;
		for (Object i : prizeList) {
			if ((int) i == targetImage) {
				break;
			}
			
			targetIndex++;
		}
		
		// Each of the ten slots spans 36 degrees. For example, a targetIndex of 3 gives 3*36 + 18
		// = 126.
		float targetDegree = targetIndex * 36 + 18;

		// 360度旋转的个数(1~5)
		int roundNumber = getRoundCount(avgSpeed);
		Log.i("LuckyRotateTestActivity", "round number:" + roundNumber
				+ " speed:");
		float toDegrees;
		// 顺时针
		if (clockwise) {
			// For example, a targetDegree of 126 with 2 rounds gives 234 + 720 = 954 degrees.
			toDegrees = (360 - targetDegree) + 360 * roundNumber;
			Log.i("isRound", "true");
		} else {
			// 逆时针
			Log.i("isRound", "false");
			// With a targetIndex of 3 and 2 rounds, this gives 126 - 7*36 - 720 = -846, a negative
			// (counter-clockwise) sweep.
			toDegrees = targetDegree - (targetIndex * 2 + 1) * 36 - 360 * roundNumber;
		}
		// The sweep starts at 0, ends at toDegrees minus the wheel's base degree, and pivots about
		// the view's own centre.
		spinAnimation = new RotateAnimation(0, (toDegrees) - wheelView.getBaseDegree(),
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		// Runs for eight seconds and slows toward the end because of the decelerating
		// interpolator.
		spinAnimation.setDuration(8000);
		spinAnimation.setRepeatCount(0);
		spinAnimation.setFillBefore(true);
		// 保持animation结束的角度
		spinAnimation.setFillAfter(true);
		spinAnimation.setInterpolator(new DecelerateInterpolator());
		spinAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				((AnimationDrawable) lightView.getBackground()).stop();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				requesting = false;
				
				((AnimationDrawable) lightView.getBackground()).start();
				
				if (winPoints > 0) {
					pointsView.setText(String.valueOf(winPoints) + "P");
				}
				
				// 链接
				String prizeUrl;
				PromptItem item;
				
				// 弹出对话框
				StringBuilder sb;
				String notifTitle;
				// The prize values 1, 5, 10 and 100 each get their own title plus the prize text.
				// Any other value takes the no-reward hint, with the thanks text as its title.
				switch (winPrize) {
				case 1:
					notifTitle = getString(R.string.prize_4);
					sb = new StringBuilder(
							getString(R.string.win_prize_prize,
									buildPrizeMessage()));
					break;
				case 5:
					notifTitle = getString(R.string.prize_3);
					sb = new StringBuilder(
							getString(R.string.win_prize_prize,
									buildPrizeMessage()));
					break;
				case 10:
					notifTitle = getString(R.string.prize_2);
					sb = new StringBuilder(
							getString(R.string.win_prize_prize,
									buildPrizeMessage()));
					break;
				case 100:
					notifTitle = getString(R.string.prize_1);
					sb = new StringBuilder(
							getString(R.string.win_prize_prize,
									buildPrizeMessage()));
					break;
				default: // 默认为谢谢参与
					notifTitle = buildPrizeMessage();
					sb = new StringBuilder(
							getString(R.string.lucky_no_reward_hint));
					break;
				}

				String buttonText;
				// Below 10 hits with rewardType 1, the message gains the remaining count; for
				// example, a hitCount of 3 appends 7.
				if (hitCount < 10) {
					if (rewardType == 1) {
						int restCount = 10 - hitCount;
						sb.append("\n").append(
								getString(R.string.win_prompt,
										String.valueOf(restCount)));
						// 谢谢参与
						if (winPrize == 0) {
							buttonText = getString(R.string.group_invite);
						} else {
							buttonText = getString(R.string.click_to_see_detail);
						}
					} else {
						buttonText = getString(R.string.group_invite);
					}
					
				} else {
					if (winPrize == 0) {
						buttonText = getString(R.string.group_invite);
					} else {
						buttonText = getString(R.string.click_to_see_detail);
					}
				}
				
				// A no-prize result links to the page URL from ServerUrls, and other results use
				// the link from the lottery response. The current time in milliseconds is passed
				// as a string in the last argument.
				if (winPrize == 0) {
					// 谢谢参与
					prizeUrl = ServerUrls.getPageUrl(LuckyRotateTestActivity.this);
					item = new PromptItem(1,
							notifTitle, "", "", "", sb.toString(),
							prizeUrl, "" + System.currentTimeMillis());
				} else {
					item = new PromptItem(1,
							notifTitle, "", "", "", sb.toString(),
							prizeLink, "" + System.currentTimeMillis());
				}
				item.setActionLabel(buttonText);
				
				ServerStub.messageHandler.notifyPrompt(LuckyRotateTestActivity.this, item);

				
				ButtonAlertBuilder b = new ButtonAlertBuilder(
						LuckyRotateTestActivity.this, 1)
						.setIconRes(R.drawable.img_points_big)
						.setBannerRes(R.drawable.alert_dialog_banner_bkg,
								R.drawable.alert_dialog_banner_img);
				b.setMessage(sb).setTitle(R.string.win_prize)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();
								finish();
							}

						});
				
				
				
				// The action button is attached after show(). Both it and cancelling dismiss the
				// dialog and finish the activity.
				final Dialog dialog = b.show();
				
				b.setActionButtonRes(R.string.ok,
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
								finish();
							}
						});
			}
		});
	}

	private double angleBetween(double a, double b, double c) {
		// Law of cosines: a and b are the distances from the centre to the two points, and c is
		// the distance between them, so this is the angle at the centre in degrees. For example, a
		// = b = c = 100 gives a cosine of 0.5 and 60 degrees.
		double cos = (a * a + b * b - c * c) / (2 * a * b);
		double angle = Math.acos(cos);
		return angle * 180 / Math.PI;
	}

	// 生成文本内容
	private String buildPrizeMessage() {
		String notifContent;
		// Zero, and any value not among the first four PRIZE_VALUES, give the thanks text.
		if (winPrize != 0) {
			if (winPrize == PRIZE_VALUES[0]) {
				notifContent = getString(R.string.prize_reward_amazon)
						+ " 1 USD";
			} else if (winPrize == PRIZE_VALUES[1]) {
				notifContent = getString(R.string.prize_reward_amazon)
						+ " 5 USD";
			} else if (winPrize == PRIZE_VALUES[2]) {
				notifContent = getString(R.string.prize_reward_amazon)
						+ " 10 USD";
			} else if (winPrize == PRIZE_VALUES[3]) {
				notifContent = getString(R.string.prize_reward_iphone);
			} else {
				notifContent = getString(R.string.bonus_message_thanks);
			}
		} else {
			notifContent = getString(R.string.bonus_message_thanks);
		}

		return notifContent;
	}

	// 求两点之间距离
	private double distance(double x1, double y1, double x2, double y2) {
		return Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
	}

	// 根据速度返回转多少轮
	private int getRoundCount(double speed) {
		// Only the magnitude counts, so a counter-clockwise drag with negative speed gets the same
		// number of rounds.
		if (speed < 0) {
			speed = -speed;
		}

		// index counts the thresholds at or below the speed and is capped at the last slot. For
		// example, 0.12 passes 0.05 and 0.1, giving 3 rounds; 0.01 gives 1; 0.3 reaches 5, which
		// is capped to index 4, giving 5.
		int index = 0;
		while (index < SPEED_THRESHOLDS.length && speed >= SPEED_THRESHOLDS[index]) {
			index++;
		}
		
		if (index == SPEED_THRESHOLDS.length) {
			index -= 1;
		}
		
		return ROUND_COUNTS[index];
	}

	// 开始播放光效动画
	private void startLightAnimation() {
		// Two frames alternate every 500 ms in a loop. The spin listener stops the animation when
		// a spin starts and restarts it when the spin ends.
		AnimationDrawable animationDrawable = new AnimationDrawable();
		animationDrawable.addFrame(
				ContextCompat.getDrawable(this, R.drawable.zdailybonus_d1), 500);
		animationDrawable.addFrame(
				ContextCompat.getDrawable(this, R.drawable.zdailybonus_d2),
				500);
		animationDrawable.setOneShot(false);
		lightView.setBackgroundDrawable(animationDrawable);
		animationDrawable.start();
	}

	private void initViews() {
		// 初始化光效
		lightView = (ImageView) findViewById(R.id.light);
		startLightAnimation();

		lightHalo = (ImageView) findViewById(R.id.lh);

		// 初始化轮盘
		wheelView = (ZhuanpanView) findViewById(R.id.zhuanpanView);

		// 圆点
		centerX = getResources().getDisplayMetrics().widthPixels / 2;
		centerY = getResources().getDisplayMetrics().heightPixels / 2;

		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int w = dm.widthPixels;
		int h = dm.heightPixels;
		// The wheel side is 90% of the shorter screen side, computed in integers; for example,
		// 1080x1920 gives 1080 - 108 = 972.
		int prefered = Math.min(w, h);
		int v = (prefered - prefered / 10);
		
		RelativeLayout.LayoutParams paddingV2Params = new RelativeLayout.LayoutParams(
				v, v);
		paddingV2Params.addRule(RelativeLayout.CENTER_IN_PARENT);
		findViewById(R.id.main).setLayoutParams(
				paddingV2Params);

		wheelView.setLayoutParams(new RelativeLayout.LayoutParams(
				v,
				v));

		wheelView.setWheelSize(v, v);

		pointsView = (TextView) findViewById(R.id.tv_points);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 如果轮盘正在旋转, 或者请求状态，直接省略后面滑动
		if (spinning || requesting) {
			return super.onTouchEvent(event);
		}
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			requesting = false;

			// 积分暂时--
			String sp = pointsView.getText().toString();
			// The points text ends in one suffix character: for example, "120P" has the suffix
			// stripped, 10 subtracted, and is shown as "110P".
			if (sp.length() > 0) {
				int points = Integer.parseInt(sp.substring(0,
						sp.length() - 1)) - 10;
				pointsView.setText(String.valueOf(points) + "P");
			}

			// 初始化操作
			lastX = event.getX();
			lastY = event.getY();
			// The start point and time feed the first move sample. The request goes out on
			// touch-down so that its result can arrive while the user is still dragging.
			lastTouchTime = System.currentTimeMillis();
			
			// 请求结果
			LotteryReq.requestLottery(this, rewardType, new UpdateListener() {
				@Override
				public void onUpdate(final int code, final Object result) {
					// 刷新UI
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
						try {
							// 请求成功
							if (code == 0) {
								// On success, the win value and link replace the defaults.
								JSONObject obj = (JSONObject) result;
								int w = obj.optInt("win", 0);
								String l = obj.optString("link", "");

								winPrize = w;
								prizeLink = l;

								setResult(Activity.RESULT_OK);
								
								// True only if touch-up came before this response. Otherwise,
								// ACTION_UP sees the new winPrize and starts the spin itself.
								if (requesting) {
									requesting = false;
									
									// dismiss对话框
									ChatDataHelper.dismissWaitingDialog();
									
									// 开始旋转轮盘
									startSpin();
								}
							} else {
								// Any non-zero code shows an error toast, closes the waiting
								// dialog and finishes the activity.
								Util.showLongToastRes(
										LuckyRotateTestActivity.this,
										R.string.error_try_later);
								ChatDataHelper.dismissWaitingDialog();
								finish();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						}
					});
				}
			});

			break;
		case MotionEvent.ACTION_MOVE:
			// 旋转角度
			double a = distance(lastX, lastY, centerX, centerY);
			// a and b are the radii of the previous and current points, and c is the chord between
			// them.
			double b = distance(event.getX(), event.getY(), centerX, centerY);
			double c = distance(lastX, lastY, event.getX(), event.getY());
			// 防抖
			if (!(c < 8.0)) {
				// Moves shorter than 8 px are skipped without updating lastX and lastY, so small
				// moves add up until the chord reaches 8 px.
				clockwise = isClockwise(lastX, lastY, event.getX(), event.getY());
				double oAngle = clockwise ? angleBetween(a, b, c)
						: -angleBetween(a, b, c);

				// 触控速度
				long nextTouchTime = System.currentTimeMillis();
				long touchDuration = nextTouchTime - lastTouchTime;
				if (touchDuration != 0 && oAngle != 0) {
					// Incremental mean: for example, a mean of 0.1 over 2 samples plus a new
					// sample of 0.4 gives (0.2 + 0.4) / 3 = 0.2. Samples with zero duration or
					// zero angle are skipped, which also avoids dividing by zero.
					avgSpeed = (avgSpeed * sampleCount + (oAngle / touchDuration))
							/ (sampleCount + 1);
					sampleCount++;
				}

				lastTouchTime = System.currentTimeMillis();

				wheelView.rotateBy((float) oAngle);

				lastX = event.getX();
				lastY = event.getY();
			} 
			
			break;
		case MotionEvent.ACTION_UP: 
			Log.i("LuckyRotateTestActivity", "result up:" + winPrize);
			// If winPrize still holds -194, no response has arrived yet. The first release then
			// sets requesting and shows the waiting dialog, and later touches are ignored until
			// the response handler starts the spin.
			try {
				// 结果还未返回，显示等待对话框
				if (winPrize == -194) {
					if (pendingTime > 0 || requesting) {
						return super.onTouchEvent(event);
					}
					
					requesting = true;
					ChatDataHelper.showCancelableWaitingDialog(
							LuckyRotateTestActivity.this,
							R.string.please_wait, null);
					
					return super.onTouchEvent(event);
				}
				
				// 结果不为空，立即开始转动
				startSpin();
			} catch (Exception e) {
				e.printStackTrace();
				Util.showShortToastRes(this, R.string.error_try_later);
			}
			
			break;
		}
		
		return super.onTouchEvent(event);
	}
}
