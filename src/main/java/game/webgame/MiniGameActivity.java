/*
 * Starts a full-screen mini-game: startGame puts the game key into the intent, and onCreate hands
 * it to GameLauncher to set up the WebView and load the game's page.
 */
package game.webgame;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import app.weldadex.GameLauncher;

import live.hala.R;

/**
 * Hosts one H5 mini-game: a WebView that GameLauncher sets up and loads with the game's page.
 */
public class MiniGameActivity extends AppCompatActivity {
    private static final String EXTRA_GAME = "live.aha.dt";

    private WebView webView;

    /**
     * Same as startGame; a FragmentActivity is an Activity.
     */
    public static void start(FragmentActivity activity, String game) {
        startGame(activity, game);
    }

    public static void startGame(Activity activity, String gameKey) {
        final Intent intent = new Intent(activity, MiniGameActivity.class);
        intent.putExtra(EXTRA_GAME, gameKey);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String game = getIntent().getStringExtra(EXTRA_GAME);
        // Without a key there is no page to load, so the screen closes before any layout is set.
        if (game == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_mini_game);
        webView = findViewById(R.id.webview);
        final GameLauncher launcher = new GameLauncher(this, game);
        launcher.setupWebView(webView, true);
        webView.loadUrl(launcher.getGameUrl());
    }

    @Override
    protected void onDestroy() {
        // webView stays null when onCreate returned early; destroying it before super frees the
        // WebView's resources.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
