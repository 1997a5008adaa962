/*
 * Keeps one registry per WebView and fans that view's events out to listeners. getInstance looks
 * the view up in a WeakHashMap and, if needed, creates a registry that wraps the view in a
 * WebViewHolder. The new registry installs a BridgeWebViewClient and a BridgeChromeClient bound to
 * itself. Those clients call back into the on* methods, which copy the listener set and forward
 * the event to each non-null listener. The reset methods install fresh clients through the holder.
 */
package com.ironsource.adqualitysdk.sdk.connectivity;

import android.webkit.WebView;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class WebViewRegistry implements WebViewEventListener {
    /**
     * Weak keys let an entry disappear once its WebView is collected; access to the map is
     * unsynchronized.
     */
    private static Map<WebView, WebViewRegistry> instances = new WeakHashMap<>();
    /**
     * Set once in the constructor; BridgeWebViewClient reads it to recognise bridge URLs.
     */
    String bridgePrefix;
    private WebViewHolder holder;
    /**
     * A HashSet, so adding the same listener twice registers it only once.
     */
    private Set<WebViewEventListener> listeners = new HashSet<>();

    private WebViewRegistry(WebView webView, String str) {
        this.bridgePrefix = str;
        this.holder = new WebViewHolder(webView);
        this.holder.setWebViewClient(new BridgeWebViewClient(this));
        this.holder.setWebChromeClient(new BridgeChromeClient(this));
    }

    /**
     * The prefix matters only on the first call for a view; later calls return the existing
     * registry with its original prefix, even if they pass another one.
     */
    public static WebViewRegistry getInstance(WebView webView, String str) {
        WebViewRegistry webViewRegistry = instances.get(webView);
        if (webViewRegistry != null) {
            return webViewRegistry;
        }
        WebViewRegistry webViewRegistry2 = new WebViewRegistry(webView, str);
        instances.put(webView, webViewRegistry2);
        return webViewRegistry2;
    }

    public final boolean isAttached() {
        return this.holder.isAttached();
    }

    public final void addListener(WebViewEventListener webViewEventListener) {
        this.listeners.add(webViewEventListener);
    }

    public final void removeListener(WebViewEventListener webViewEventListener) {
        this.listeners.remove(webViewEventListener);
    }

    @Override
    public final void onPageChanged(WebView webView, String str) {
        // Iterating a copy lets a listener add or remove listeners during dispatch without a
        // ConcurrentModificationException.
        for (WebViewEventListener webViewEventListener : new HashSet<>(this.listeners)) {
            if (webViewEventListener != null) {
                webViewEventListener.onPageChanged(webView, str);
            }
        }
    }

    public final WebView getWebView() {
        return this.holder.getWebView();
    }

    public final WebViewHooks.WebViewCallback getCallback() {
        return this.holder.getCallback();
    }

    /**
     * The holder installs the new chrome client only if the view has none at that moment.
     */
    public final void resetChromeClient() {
        this.holder.setWebChromeClient(new BridgeChromeClient(this));
    }

    @Override
    public final void onPageLifecycle(WebView webView) {
        for (WebViewEventListener webViewEventListener : new HashSet<>(this.listeners)) {
            if (webViewEventListener != null) {
                webViewEventListener.onPageLifecycle(webView);
            }
        }
    }

    /**
     * Wraps whatever client the view currently has, which may be an earlier wrapper.
     */
    public final void resetWebViewClient() {
        this.holder.setWebViewClient(new BridgeWebViewClient(this));
    }

    @Override
    public final void onBridgeMessage(WebView webView, String str, String str2) {
        for (WebViewEventListener webViewEventListener : new HashSet<>(this.listeners)) {
            if (webViewEventListener != null) {
                webViewEventListener.onBridgeMessage(webView, str, str2);
            }
        }
    }

    @Override
    public final void onUrlLoading(WebView webView, String str, boolean z) {
        for (WebViewEventListener webViewEventListener : new HashSet<>(this.listeners)) {
            if (webViewEventListener != null) {
                webViewEventListener.onUrlLoading(webView, str, z);
            }
        }
    }
}
