/*
 * Decodes the picture file from the intent, builds the crop view and a Cancel/OK bar in code, and
 * on OK writes the cropped area as a JPEG in the cache directory. cropView is set once in onCreate
 * and read by saveCrop, so saveCrop can only run after a successful decode; every failure ends the
 * screen with RESULT_CANCELED.
 */
package com.velbetro.sayhi.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The avatar crop screen. It shows the picture at the file path in extra "image-path" and lets
 * the user choose the part to keep, square when extra "scale" is set. OK returns RESULT_OK with
 * the cropped JPEG's file uri as the result's data; a picture that can't be read or written
 * returns RESULT_CANCELED.
 */
public class CropImageActivity extends Activity {

    private CropImageView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent in = getIntent();
        final String path = in.getStringExtra("image-path");
        // A missing extra skips decoding, and decodeFile yields null for an unreadable file, so
        // both cases cancel before any view exists.
        final Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        cropView = new CropImageView(this);
        cropView.setGuidelines(CropImageView.Guidelines.ON_TOUCH);
        // The 1:1 ratio is always set but only enforced when extra "scale" is true; otherwise the
        // crop frame can take any shape.
        cropView.setAspectRatio(1, 1);
        cropView.setFixedAspectRatio(in.getBooleanExtra("scale", false));
        cropView.setImageBitmap(bitmap);

        final Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        final Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> saveCrop());

        final LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.END);
        bar.addView(cancel);
        bar.addView(ok);
        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Zero height with weight 1 gives the crop view all the height left after the bar's
        // wrapped height.
        root.addView(cropView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    private void saveCrop() {
        // One fixed file name, so each crop overwrites the previous one.
        final File out = new File(getCacheDir(), "avatar_crop.jpg");
        try (OutputStream os = new FileOutputStream(out)) {
            // compress returns false when encoding fails; throwing sends that to the same cancel
            // path as a write error. 90 is the JPEG quality out of 100.
            if (!cropView.getCroppedImage().compress(Bitmap.CompressFormat.JPEG, 90, os)) {
                throw new IOException("JPEG encoding failed");
            }
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // Reached only after try-with-resources has closed the stream, so the file is complete
        // when the caller reads it.
        setResult(RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        finish();
    }
}
