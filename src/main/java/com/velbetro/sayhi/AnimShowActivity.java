/*
 * Plays one animation named by the launching intent's template extra, then closes itself if there
 * is nothing to play or playback fails. onCreate sets the layout, creates the AnimPlayer and posts
 * a message for 300 ms later. The handler then reads the template, derives the plugin package and
 * animation name, shows the image view and starts playback on it.
 */
package com.velbetro.sayhi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import callback.UpdateListener;

import live.hala.R;

import app.util.AnimPlayer;
import app.util.LogUtil;

public class AnimShowActivity extends Activity {

	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			final Intent intent = getIntent();
			try {
				final String template = intent
						.getStringExtra(Intent.EXTRA_TEMPLATE);
				// A missing or empty template closes the activity before any view is touched.
				if (template == null || template.length() <= 0) {
					finish();
					return;
				}
				// The template splits at the first underscore, for example "abc_x_y" gives package
				// "com.renlevik.plugin.abc" and animation "x_y".
				int firstIndex = template.indexOf('_');
				if (firstIndex < 0) {
					return;
				}
				final String packageName = "com.renlevik.plugin."
						+ template.substring(0, firstIndex);

				findViewById(R.id.iv_anim_show).setVisibility(View.VISIBLE);
				// The activity finishes either at once, when play returns false, or later, when
				// the listener gets any non-zero return code; a zero code leaves it open.
				if (false == animHelper.play(template.substring(1 + firstIndex),
						findViewById(R.id.iv_anim_show),
						AnimShowActivity.this, packageName, true,
						new UpdateListener() {

							@Override
							public void onUpdate(int returnCode,
									Object returnObject) {
								if (returnCode != 0)
									finish();
							}
						}))
					finish();
			} catch (Exception e) {
				LogUtil.logInfo("error!", "error:" + e.getMessage());
				e.printStackTrace();
				return;
			}
		}
	};

	private AnimPlayer animHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zlayout_anim_show);
		animHelper = new AnimPlayer(this);
		handler.sendEmptyMessageDelayed(0, 300);
	}

}
