package com.velbetro.sayhi.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.chat.ServerUrls;

import com.bumptech.glide.Glide;

import java.io.File;

import live.hala.R;

/**
 * Full-size viewer of a chat picture. The intent's data is the picture's address and extra
 * "live.aha.dt3" its file name; a copy of that name in ServerUrls.photoDir (a picture this device
 * sent) is shown instead of a download. Delete returns RESULT_OK with the message time of extra
 * "live.aha.dt", so the chat removes that message.
 */
public class ImageViewActivity2 extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent in = getIntent();
        final long time = in.getLongExtra("live.aha.dt", -1);
        final String fileName = in.getStringExtra("live.aha.dt3");

        final FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        final ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        final Button delete = new Button(this);
        delete.setText(R.string.delete);
        delete.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra("live.aha.dt", time));
            finish();
        });
        root.addView(delete, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        root.setOnClickListener(v -> finish());
        setContentView(root);

        final File local = fileName == null || ServerUrls.photoDir == null ? null
                : new File(ServerUrls.photoDir, fileName);
        if (local != null && local.isFile()) {
            Glide.with(this).load(local).into(image);
        } else {
            final Uri data = in.getData();
            Glide.with(this).load(data).into(image);
        }
    }
}
