/*
 * Shows a help page in a WebView, locked to portrait except on API level O. If the intent has the
 * "live.aha.dt" extra, that extra gives the page address and "live.aha.dt2" gives the toolbar
 * title; otherwise a fixed help page is loaded. Both addresses get the device language as the lan
 * query parameter.
 */
package com.velbetro.sayhi.profile;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.velbetro.sayhi.SwipeActionBarActivity;

import java.util.Locale;

import live.hala.R;

import app.theme.ThemeHelper;

import app.chat.ui.ChatListBinder;

import app.util.AndroidVersion;
import app.util.NavTransitions;

public class SafetyTipsActivity extends SwipeActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if(Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        
        final View v = ThemeHelper.inflateThemed(this, R.layout.safety_tips);
        ChatListBinder.applyInsetsTo(v, v.findViewById(R.id.toolbar));
        final WebView wv = v.findViewById(R.id.webview);

        // Mixed content and third-party cookies are set only on API 21 and up, where these
        // settings exist.
        if(AndroidVersion.getSdkInt()>=21) {
            wv.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true);
            
        }
        
        
        wv.getSettings().setJavaScriptEnabled(true);
        
        String lang = Locale.getDefault().getLanguage();
        // Keeps only the text before the first underscore; a code such as "en" has none and stays
        // "en".
        final int i=lang.indexOf("_");
        if(i!=-1) {
            lang = lang.substring(0, i);
        }
        final Intent intent = getIntent();
        
        final String url;
        if(intent.hasExtra("live.aha.dt")) {
            // The extra is used as it stands, with "?lan=" appended straight onto it.
            url =intent.getStringExtra("live.aha.dt")+"?lan="+lang;
            this.getSupportActionBar().setTitle(intent.getStringExtra("live.aha.dt2"));
        }
        else {
            url = "http://www.chatapp.example/help.html?lan=" +lang;
        }
        wv.loadUrl(url);
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds no items of its own.
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            NavTransitions.finishWithTransition(this);
            return true;



        } else {
            return super.onOptionsItemSelected(item);
        }
    }

}
