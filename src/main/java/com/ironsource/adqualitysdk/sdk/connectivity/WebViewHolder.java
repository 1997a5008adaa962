/*
 * Holds a WebView and the callback installed on it through weak references, so this object does
 * not keep either one alive. setWebViewClient reads the view's current client through
 * WebViewBridge and wraps it together with the given client in a DelegatingWebViewClient. It
 * installs that wrapper on the view, keeps it as the callback, and records the outcome in
 * attached. setWebChromeClient installs a chrome client only when the view has none yet. Errors
 * are logged through ErrorLogger, with message texts taken from the private decoder.
 */
package com.ironsource.adqualitysdk.sdk.connectivity;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ExpandableListView;

import java.lang.ref.WeakReference;

public final class WebViewHolder {
    // Counters that only steer the branches below.
    private static int shadowCounter = 0;
    private static int counter = 1;
    // Keys for the embedded string decoder.
    private static char key0 = '\ua191';
    private static char key1 = '\ue60f';
    private static char key2 = '\u1542';
    private static char key3 = '\u128b';
    /**
     * True only when the latest setWebViewClient call installed its wrapper; set to false when the
     * view is gone or installation failed.
     */
    private boolean attached;
    private WeakReference<WebViewHooks.WebViewCallback> callbackRef;
    private WeakReference<WebView> webViewRef;

    public WebViewHolder(WebView webView) {
        webViewRef = new WeakReference<WebView>(webView);
    }

    private static void wrapCallback(WebViewHooks.WebViewCallback webViewCallback) {
        new WeakReference<WebViewHooks.WebViewCallback>(webViewCallback);
        int i2 = counter + 97;
        shadowCounter = i2 % 128;
        if (i2 % 2 != 0) {
            throw null;
        }
    }

    /**
     * Returns null once the view has been garbage-collected.
     */
    public final WebView getWebView() {
        shadowCounter = (counter + 123) % 128;
        WebView webView = webViewRef.get();
        counter = (shadowCounter + 45) % 128;
        return webView;
    }

    /**
     * Null when no client has been installed yet or the wrapper has been collected.
     */
    public final WebViewHooks.WebViewCallback getCallback() {
        int i2 = (counter + 95) % 128;
        shadowCounter = i2;
        WeakReference<WebViewHooks.WebViewCallback> weakReference = callbackRef;
        if (weakReference != null) {
            i2 += 3;
            counter = i2 % 128;
            if (i2 % 2 == 0) {
                weakReference.get();
                throw null;
            }
            return weakReference.get();
        }
        return null;
    }

    public final boolean isAttached() {
        int i2 = counter + 53;
        shadowCounter = i2 % 128;
        if (i2 % 2 != 0) {
            throw null;
        }
        return attached;
    }

    /**
     * Only a weak reference is kept here; the WebView holds the wrapper strongly after
     * setWebViewClient.
     */
    private void setCallback(WebViewHooks.WebViewCallback webViewCallback) {
        callbackRef = new WeakReference<WebViewHooks.WebViewCallback>(webViewCallback);
        int i2 = shadowCounter + 27;
        counter = i2 % 128;
        if (i2 % 2 == 0) {
            int i3 = 14 / 0;
        }
    }

    public final void setWebViewClient(WebViewClient client) {
        int i2 = shadowCounter + 17;
        counter = i2 % 128;
        WebView webView;
        if (i2 % 2 == 0) {
            webView = getWebView();
            int i3 = 72 / 0;
        } else {
            webView = getWebView();
        }
        if (webView != null) {
            try {
                // The view's existing client is read before it is replaced and is passed to the
                // wrapper together with the new client.
                DelegatingWebViewClient delegatingWebViewClient = new DelegatingWebViewClient(WebViewBridge.getWebViewClient(webView), client);
                // Stored before installation, so if setWebViewClient throws, getCallback still
                // returns this wrapper while attached ends up false.
                setCallback((WebViewHooks.WebViewCallback) delegatingWebViewClient);
                webView.setWebViewClient(delegatingWebViewClient);
                attached = true;
                return;
            } catch (Exception e2) {
                long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
                ErrorLogger.log(decrypt("", 16 - (packedPositionForGroup < 0L ? -1 : packedPositionForGroup == 0L ? 0 : 1)).intern(), decrypt("", TextUtils.getCapsMode("", 0, 0) + 27).intern(), e2, false);
            }
        }
        // Reached when the view was collected or installation threw.
        attached = false;
        int i4 = counter + 117;
        shadowCounter = i4 % 128;
        if (i4 % 2 != 0) {
            throw null;
        }
    }

    public final void setWebChromeClient(WebChromeClient chromeClient) {
        int i2 = counter + 57;
        shadowCounter = i2 % 128;
        if (i2 % 2 != 0) {
            getWebView();
            throw null;
        }
        WebView webView = getWebView();
        // A collected view leaves the method with no effect.
        if (webView != null) {
            try {
                // An existing chrome client is never replaced.
                if (WebViewBridge.getWebChromeClient(webView) == null) {
                    webView.setWebChromeClient(chromeClient);
                    return;
                }
                int i3 = counter + 93;
                shadowCounter = i3 % 128;
                if (i3 % 2 == 0) {
                    return;
                }
                int i4 = 43 / 0;
                return;
            } catch (Exception e2) {
                ErrorLogger.log(decrypt("", Color.red(0) + 16).intern(), decrypt("", Gravity.getAbsoluteGravity(0, 0) + 29).intern(), e2, false);
            }
        }
    }

    // Decodes an embedded string two chars at a time and cuts the result to the given length.
    private static String decrypt(String str, int i2) {
        char[] charArray = (char[]) (str != null ? str.toCharArray() : null);
        // Serializes access to the shared position index, so concurrent decodes from either class
        // cannot overwrite each other's progress.
        synchronized (DecoderState.lock) {
            char[] cArr = new char[charArray.length];
            DecoderState.position = 0;
            char[] cArr2 = new char[2];
            while (DecoderState.position < charArray.length) {
                cArr2[0] = charArray[DecoderState.position];
                cArr2[1] = charArray[DecoderState.position + 1];
                int i3 = 58224;
                for (int i4 = 0; i4 < 16; i4++) {
                    char c = cArr2[1];
                    char c2 = cArr2[0];
                    char c3 = (char) (c - (c2 + i3 ^ (c2 << 4) + key0 ^ (c2 >>> 5) + key1));
                    cArr2[1] = c3;
                    int i5 = c3 + i3 ^ (c3 << 4) + key2;
                    cArr2[0] = (char) (c2 - ((c3 >>> 5) + key3 ^ i5));
                    i3 -= 40503;
                }
                cArr[DecoderState.position] = cArr2[0];
                cArr[DecoderState.position + 1] = cArr2[1];
                DecoderState.position += 2;
            }
            return new String(cArr, 0, i2);
        }
    }
}
