/*
 * Builds a script by substituting values into a template taken from a static ReplacementSource,
 * then injects it into a WebView. inject builds the script inside a TaskRunner task, then queues a
 * later task that passes the result and the WebView to WebViewBridge. setSource must have been
 * called before any build, because buildScript dereferences source directly.
 */
package com.ironsource.adqualitysdk.sdk.connectivity;

import android.graphics.ImageFormat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;

public final class WebViewInjector {
    static int sessionIndex = 1;
    private static long key = -4650748580322161876L;
    static int counter;
    /**
     * Static and shared by every instance; setSource replaces it for all of them.
     */
    private static ReplacementSource source;
    /**
     * Substituted for the final placeholder of each script this instance builds.
     */
    private final String replacement;
    /**
     * When true, a placeholder receives the source's secondary value; when false, that placeholder
     * is replaced with an empty string.
     */
    private final boolean clearFlag;

    public WebViewInjector(String str, boolean z) {
        this.replacement = str;
        this.clearFlag = z;
    }

    public static void setSource(ReplacementSource replacementSource) {
        int i = counter + 59;
        int next = i % 128;
        sessionIndex = next;
        int i2 = i % 2;
        source = replacementSource;
        if (i2 == 0) {
            throw null;
        }
        next += 119;
        counter = next % 128;
    }

    // Decodes an obfuscated string with the static key.
    private static String decrypt(String str, int i) {
        char[] cArr = null;
        if (str != null) {
            cArr = str.toCharArray();
        }
        // The lock guards CipherState's static position and offset, which every call overwrites.
        synchronized (CipherState.lock) {
            char[] cArr2 = CipherState.transform(key, cArr, i);
            CipherState.position = 4;
            // The first four characters act as a rotating key. Each later character is xored with
            // one of them (position mod 4) and with its offset times key, and only the characters
            // after those four are returned.
            while (true) {
                int length = cArr2.length;
                if (CipherState.position < length) {
                    CipherState.offset = CipherState.position - 4;
                    cArr2[CipherState.position] = (char) ((cArr2[CipherState.position] ^ cArr2[CipherState.position % 4]) ^ (CipherState.offset * key));
                    CipherState.position++;
                } else {
                    return new String(cArr2, 4, cArr2.length - 4);
                }
            }
        }
    }

    // Fills the placeholders of the source script.
    final String buildScript() {
        counter = (sessionIndex + 3) % 128;
        // Replacements run in a fixed order: the config value, the primary value, the secondary
        // value or a blank, and finally this instance's replacement.
        String script = source.getScript();
        try {
            script = script.replace(decrypt("", ViewConfiguration.getScrollBarSize() >> 8).intern(), fetchConfigValue());
            float scrollFriction = ViewConfiguration.getScrollFriction();
            script = script.replace(decrypt("", (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1) - 1).intern(), source.getPrimary());
            if (!this.clearFlag) {
                float fraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
                script = script.replace(decrypt("", fraction > 0.0F ? 1 : fraction == 0.0F ? 0 : -1).intern(), "");
            } else {
                int i = counter + 51;
                sessionIndex = i % 128;
                String placeholder;
                if (i % 2 == 0) {
                    ImageFormat.getBitsPerPixel(0);
                    placeholder = decrypt("", 0).intern();
                } else {
                    placeholder = decrypt("", ImageFormat.getBitsPerPixel(0) + 1).intern();
                }
                script = script.replace(placeholder, source.getSecondary());
            }
            return script.replace(decrypt("", View.resolveSize(0, 0)).intern(), this.replacement);
        } catch (Throwable th) {
            Logger.log(decrypt("", TextUtils.indexOf("", "", 0, 0)).intern(), decrypt("", View.resolveSize(0, 0)).intern() + th.getLocalizedMessage());
        }
        return script;
    }

    public final void inject(final WebView webView) {
        try {
            TaskRunner.execute(new ReceiverTask() {
                @Override
                public final void run() {
                    int i = counter + 61;
                    sessionIndex = i % 128;
                    if (i % 2 == 0) {
                        buildScript();
                        throw null;
                    }
                    // The built string is captured as final so the deferred inner task can hand
                    // it, together with the WebView, to WebViewBridge.
                    final String s = buildScript();
                    TaskRunner.executeLater(new ReceiverTask() {
                        @Override
                        public final void run() {
                            WebViewBridge.injectScript(webView, s);
                        }
                    });
                }
            });
        } catch (Exception e) {
            Logger.log(decrypt("", View.getDefaultSize(0, 0)).intern(), decrypt("", (KeyEvent.getMaxKeyCode() >> 16)).intern() + e.getLocalizedMessage());
            return;
        }
        int i = sessionIndex + 53;
        counter = i % 128;
        if (i % 2 != 0) {
            int i1 = 13 / 0;
        }
    }

    /**
     * Reads the value from the current config held by the ConfigHolder singleton; buildScript uses
     * it as its first substitution.
     */
    private static String fetchConfigValue() {
        int i = sessionIndex + 95;
        counter = i % 128;
        String value;
        if (i % 2 != 0) {
            value = ConfigHolder.getInstance().getConfig().getValue();
            int i2 = 61 / 0;
        } else {
            value = ConfigHolder.getInstance().getConfig().getValue();
        }
        int i1 = counter + 87;
        sessionIndex = i1 % 128;
        if (i1 % 2 == 0) {
            throw null;
        }
        return value;
    }
}
