/*
 * Shows the user's crystal counts beside two images and starts the cash-out flow. Images go
 * through loadImage, which tries a memory cache first, then a disk file named by the MD5 hex of
 * the full CDN URL, and then a download that calls loadImage again. The cash-out button opens
 * CrystalRuleActivity with request 5. Only an OK result from it leads on to CrystalCashoutActivity
 * with request 6.
 */
package com.velbetro.sayhi.chatroom;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.chat.ServerUrls;

import app.crystal.CrystalAccount;

import com.velbetro.sayhi.IMWrapper;
import com.velbetro.sayhi.ServerStub;
import com.velbetro.sayhi.SwipeActionBarActivity;

import app.theme.ThemeHelper;

import callback.UpdateListener;

import java.io.File;

import live.hala.R;

import app.util.NavTransitions;
import app.util.Util;

public class CrystalActivity extends SwipeActionBarActivity implements View.OnClickListener {

    // Shows the image from the memory cache or the disk cache, or downloads it when allowed.
    static public void loadImage(
            Activity activity, boolean bAllowDownload, final String url, 
            final ImageView imageView) {
        final String urlString = ServerUrls.mediaCdnUrl + url;
        // The key is built from the full URL, not the short name, so "crystal_big" and "cash_big"
        // each get their own entry in both caches.
        final String hashedName = Util.md5Hex(urlString);
        
        
        Bitmap bmp = ServerStub.getCachedBitmap(hashedName);
        if (bmp != null) {
            imageView.setImageBitmap(bmp);
            return;
        }
        
        File currentfile = new File(ServerUrls.imageCacheDir, hashedName);
        
        // A file that exists but does not decode leaves the view unchanged, and it does not
        // trigger a download either.
        if (currentfile.exists()) {
            bmp = BitmapFactory.decodeFile(ServerUrls.imageCacheDir + hashedName);
            if (bmp != null) {
                ServerStub.cacheBitmap(hashedName, bmp);
                imageView.setImageBitmap(bmp);
            }
            return;
        }
        
        // With bAllowDownload false, a miss in both caches leaves the image view as it was.
        if (bAllowDownload) {
            IMWrapper.getInstance().fetchImageAs(activity, urlString, hashedName, new UpdateListener() {
                @Override
                public void onUpdate(int responseCode, Object object) {
                    // A non-zero code means the fetch failed, and the view keeps whatever it
                    // showed.
                    if (responseCode != 0) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                       @Override
                        public void run() {
                           try  {
                            // This second pass runs with downloads disabled, so it only looks at
                            // the two caches and can never start another fetch. An image that
                            // still can't be found or decoded cannot cause a loop.
                            loadImage(activity, false, url, imageView);
                           }
                           catch (Exception e) {
                               e.printStackTrace();
                           }
                        }
                    });
                }
                
            });
        }
    }
    
    private TextView leftCrystalsView;
    private TextView totalCrystalsView;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        ThemeHelper.inflateThemed(this, R.layout.activity_crystal);

        findViewById(R.id.bt_cash_out).setOnClickListener(this);
        
        getSupportActionBar().setTitle(R.string.crystals);

        
        // Each call may set its image at once from a cache, or later from the download callback on
        // the UI thread.
        loadImage(this, true, "crystal_big", (ImageView)findViewById(R.id.iv_crystal));
        loadImage(this, true, "cash_big", (ImageView)findViewById(R.id.iv_cash));

        // Both views must be assigned before loadCrystalCounts, which writes to them directly and
        // also from its callback.
        totalCrystalsView = (TextView)findViewById(R.id.tv_crystals_total);
        leftCrystalsView = (TextView)findViewById(R.id.tv_crystals_left);
       
        loadCrystalCounts();
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 5: withdraw rules screen, 6: cash-out screen
        switch (requestCode) {
        case 5:
            // CrystalRuleActivity sets RESULT_OK only from its agree button. Leaving that screen
            // any other way keeps the user here.
            if (resultCode != RESULT_OK) {
                break;
            }
            startActivityForResult(new Intent(this, CrystalCashoutActivity.class), 6);    
            break;
        // The cash-out screen's result is taken here with no action, and super is not called for
        // it.
        case 6:
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
    }
    
    private void loadCrystalCounts() {
        // fetchCounts may return values right away, and these are shown at once; fresh values also
        // arrive through the listener. In both arrays index 0 is the crystals left and index 1 the
        // total.
        long[] counters = CrystalAccount.getInstance(this).fetchCounts(this, new UpdateListener() {
            @Override
            public void onUpdate(int responseCode, Object object) {
                if (responseCode != 0) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        // If the payload is not a long array or is too short, the exception is
                        // swallowed and the previous text stays.
                        try {
                            long[] counts = (long[])object;
                            leftCrystalsView.setText(""+counts[0]);
                            totalCrystalsView.setText(""+counts[1]);
                        }
                        catch (Exception ign) {}
                    }
                });
            }});
        if (counters != null) {
            leftCrystalsView.setText(""+counters[0]);
            totalCrystalsView.setText(""+counters[1]);
        }
    }
    

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bt_cash_out) {
            // Request code 5 routes the rules screen's result to the first case in
            // onActivityResult.
            startActivityForResult(new Intent(this, CrystalRuleActivity.class), 5);
            NavTransitions.overrideSlideTransition(this);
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
    
}
