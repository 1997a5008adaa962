/*
 * Shows the withdrawal instructions in a WebView, with JavaScript on and mixed content blocked. It
 * returns RESULT_OK to the caller only when the agree button is tapped. The home button closes it
 * without setting a result.
 */
package com.velbetro.sayhi.chatroom;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.theme.ThemeHelper;

import com.velbetro.sayhi.SwipeActionBarActivity;

import java.util.Locale;

import live.hala.R;

import app.util.NavTransitions;

public class CrystalRuleActivity extends SwipeActionBarActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        ThemeHelper.inflateThemed(this, R.layout.activity_crystal_rule);
        getSupportActionBar().setTitle(R.string.withdraw_instructions);
        
        findViewById(R.id.bt_agree).setOnClickListener(this);

        final WebView webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        webView.getSettings().setJavaScriptEnabled(true);


        // Only the part before the first underscore is kept, so a value like "pt_BR" would be sent
        // as "pt" in the lan parameter.
        String loc = Locale.getDefault().getLanguage();
        final int index = loc.indexOf("_");
        if (index != -1)
            loc = loc.substring(0, index);
        webView.loadUrl("https://www.host.example/withdraw.html?lan=" + loc);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bt_agree) {
            
            // CrystalActivity opens the cash-out screen only on this result.
            setResult(RESULT_OK);
            NavTransitions.finishWithTransition(this);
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
