/*
 * Fetches a config from a URL when run and delivers the result to a callback. If the device is
 * offline before, during or after the request, the work is parked on the owner's connectivity
 * monitor and re-issued through the owner once a network is available. A 200 response is parsed,
 * decrypted when it carries an encrypted field, cached under the cache key and posted to the
 * callback through TaskRunner. Selected 403 and 404 responses switch the request to its fallback
 * and re-request it through the owner; other failures are logged or dropped.
 */
package com.ironsource.adqualitysdk.sdk.connectivity;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

import org.json.JSONObject;

import app.chat.MixCipherState;

/**
 * Requests a config from a URL and hands the result to the callback; waits for
 * connectivity or retries through the owner when the request fails.
 */
final class ConfigResponseHandler extends ReceiverTask {

  final ConfigManager owner;
  private String capturedUrl;
  private ConfigRequest capturedRequest;
  private String capturedCacheKey;
  private ConfigCallback capturedCallback;

  private static int stateCounterA = 0;
  private static int stateCounterB = 1;

  ConfigResponseHandler(ConfigManager parent, String url, ConfigRequest request, String cacheKey,
      ConfigCallback callback) {
    this.owner = parent;
    this.capturedUrl = url;
    this.capturedRequest = request;
    this.capturedCacheKey = cacheKey;
    this.capturedCallback = callback;
  }

  @Override
  public final void run() {
    int counter = stateCounterB + 43;
    stateCounterA = counter % 128;
    if (counter % 2 != 0) {
      requestWithFallback(capturedUrl, capturedRequest, capturedCacheKey, capturedCallback);
      throw null;
    }
    requestWithFallback(capturedUrl, capturedRequest, capturedCacheKey, capturedCallback);
    stateCounterB = (stateCounterA + 45) % 128;
  }

  private void requestWithFallback(
      String url, final ConfigRequest request, final String cacheKey, final ConfigCallback callback) {
    // Checking connectivity first avoids a network call that is bound to fail; the request is
    // parked instead.
    if (!ConfigManager.access$900(owner).getConnectivityMonitor().isConnected()) {
      deferUntilReady(request, callback);
      return;
    }
    try {
      NetworkResponse response = NetworkClient.get(url);
      if (response == null || response.getStatus().getCode() != 200) {
        // A failed response while offline is treated as a lost connection, not as a server answer,
        // so the request is parked rather than abandoned.
        if (!ConfigManager.access$900(owner).getConnectivityMonitor().isConnected()) {
          stateCounterA = (stateCounterB + 49) % 128;
          deferUntilReady(request, callback);
          return;
        }
        // Only 403 and 404 continue to the fallback check; any other failing status returns here
        // with no callback, cache write or retry.
        if (response.getStatus().getCode() != 403) {
          stateCounterA = (stateCounterB + 81) % 128;
          if (response.getStatus().getCode() != 404) {
            return;
          }
        }
        long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
        // The fallback is used only when the URL contains the marker decoded here; otherwise the
        // 403 or 404 simply ends the request.
        if (url.contains(decryptString("",
            (globalActionKeyTimeout < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1) - 1,
            (char) ((android.os.Process.myPid() >> 22) + 18712), "", "").intern())) {
          // The request is switched to its fallback before it is handed back to the owner, so the
          // retry goes through the owner's normal request path in fallback mode.
          request.switchToFallback();
          owner.requestConfig(request, callback);
          stateCounterB = (stateCounterA + 115) % 128;
        }
        return;
      } else {
        // parseConfig returns the body unchanged unless it holds an encrypted field, in which case
        // the decrypted text is used.
        final String configResponse = parseConfig(NetworkClient.readBody(response));
        int packedPositionType = ExpandableListView.getPackedPositionType(0L);
        long packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0);
        Charset charset = Charset.forName(decryptString("", packedPositionType,
            (char) ((packedPositionForChild < 0L ? -1 : packedPositionForChild == 0L ? 0 : 1) + 1),
            "", "").intern());
        CharsetEncoder encoder = charset.newEncoder();
        // Text the decoded charset cannot encode is logged with the URL and dropped, so it is
        // neither cached nor delivered.
        if (!encoder.canEncode(configResponse)) {
          ErrorLogger
              .log(
                  decryptString("", ViewConfiguration.getKeyRepeatTimeout() >> 16,
                      (char) (android.os.Process.myPid() >> 22), "", "").intern(),
                  decryptString("", View.getDefaultSize(0, 0),
                      (char) (-1 - TextUtils.indexOf("", '0', 0)), "", "").intern()
                      + url
                      + decryptString("",
                      (android.os.Process.getThreadPriority(0) + 20 >> 6) + 1219828782,
                      (char) (ViewConfiguration.getMaximumDrawingCacheSize() >> 24), "", "").intern(),
                  null, false);
          return;
        }
        // An empty result is neither cached nor delivered, and the callback is not told.
        if (!TextUtils.isEmpty(configResponse)) {
          // The cache is written before the callback is scheduled, so a callback that reads the
          // cache under the same key finds the new value.
          ConfigManager.access$800(owner).put(cacheKey, configResponse);
          // The callback runs through TaskRunner instead of on this thread.
          TaskRunner.execute(new Runnable() {
            @Override
            public final void run() {
              callback.onConfigReceived(cacheKey, configResponse);
            }
          });
        }
      }
    } catch (Exception e) {
      // Any exception, including a JSON error from parseConfig, becomes a deferral while offline
      // and is logged with the URL otherwise.
      if (!ConfigManager.access$900(owner).getConnectivityMonitor().isConnected()) {
        deferUntilReady(request, callback);
        return;
      }
      ErrorLogger
          .log(
              decryptString("", -1 - android.os.Process.getGidForName(""),
                  (char) (KeyEvent.getMaxKeyCode() >> 16), "", "").intern(),
              decryptString("", -1687756987 - Color.argb(0, 0, 0, 0),
                  (char) View.MeasureSpec.makeMeasureSpec(0, 0), "", "").intern() + url, e, false);
      return;
    }
    int counter = stateCounterA + 31;
    stateCounterB = counter % 128;
    if (counter % 2 == 0) {
      throw null;
    }
  }

  /**
   * Registers a one-shot listener that re-issues the request through the owner when a network
   * becomes available.
   */
  private void deferUntilReady(final ConfigRequest request, final ConfigCallback callback) {
    ConfigManager.access$900(owner).getConnectivityMonitor().addListener(new ConnectivityListener() {
      @Override
      public final void onNetworkAvailable() {
        // The listener removes itself before re-issuing, so a later availability event cannot
        // start the same request a second time.
        ConfigManager.access$900(owner).getConnectivityMonitor().removeListener(this);
        ConfigManager.access$1200(owner, request, callback);
      }
    });
    stateCounterA = (stateCounterB + 33) % 128;
  }

  /**
   * If the JSON has a non-empty value under the first decoded key, it is decrypted with
   * SdkUtils.decryptAes, using a key from ConfigManager and two more fields of the same object;
   * otherwise the input is returned as is. Input that is not JSON throws, and the error reaches
   * the caller unchecked.
   */
  private static String parseConfig(String encryptedConfig) {
    try {
      JSONObject configJson = new JSONObject(encryptedConfig);
      String encodedValue = configJson.optString(decryptString("",
          (ViewConfiguration.getScrollBarFadeDuration() >> 16) + 914750832,
          (char) (40026 - Color.argb(0, 0, 0, 0)), "", "").intern());
      if (!TextUtils.isEmpty(encodedValue)) {
        String firstDecodeArg = configJson.optString(decryptString("", View.MeasureSpec.getMode(0),
            (char) (21082 - Color.green(0)), "", "").intern());
        String secondDecodeArg = configJson.optString(decryptString("",
            ViewConfiguration.getJumpTapTimeout() >> 16, (char) (MotionEvent.axisFromString("") + 60538),
            "", "").intern());
        String decrypted = SdkUtils.decryptAes(encodedValue, ConfigManager.access$1000(), firstDecodeArg,
            secondDecodeArg);
        stateCounterB = (stateCounterA + 107) % 128;
        return decrypted;
      }
      stateCounterA = (stateCounterB + 53) % 128;
      return encryptedConfig;
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }
  private static long decodeSeedLong = -4728114740228667471L;
private static char decodeSeedChar = 0x0;
private static int decodeSeedInt = 0x0;

  /** Decodes an obfuscated string constant. */
  private static String decryptString(String s, int seed, char key, String aesKey, String aesString) {
    char[] aes_key_chars = (aesString != null) ? aesString.toCharArray() : null;
    char[] aes_string_chars = (aesKey != null) ? aesKey.toCharArray() : null;
    char[] chars = (s != null) ? s.toCharArray() : null;
    // The loop's position and current value live in static fields of MixCipherState, so calls are
    // serialised on its lock; the key arrays are cloned, so their originals stay unchanged.
    synchronized (MixCipherState.lock) {
      char c = 32718;
      char c2 = 65535;
      char[] aes_key_chars2 = aes_key_chars.clone();
      char[] aes_string_chars2 = aes_string_chars.clone();
      int i2 = (aes_key_chars2[0] ^ key);
      aes_key_chars2[0] = (char) i2;
      int i3 = (aes_string_chars2[2] + seed);
      aes_string_chars2[2] = (char) i3;
      int n = chars.length;
      char s1[] = new char[n];
      MixCipherState.position = 0;
      while (MixCipherState.position < n) {
        int index = MixCipherState.position;
        int i = (index + 2) % 4;
        int k = (index + 3) % 4;
        int product = aes_key_chars2[index % 4] * c;
        char base = aes_string_chars2[i];
        char next = (char) ((product + base) % c2);
        MixCipherState.current = next;
        aes_string_chars2[k] = (char) ((aes_key_chars2[k] * c + base) / c2);
        aes_key_chars2[k] = next;
        index = MixCipherState.position;
        s1[index] = (char) (next ^ chars[index] ^ decodeSeedLong ^ decodeSeedInt ^ decodeSeedChar);
        MixCipherState.position = index + 1;
      }
      return new String(s1);
    }
  }
  /**
   * Rethrows any Throwable unchanged without declaring it; the RuntimeException return type only
   * lets callers write throw sneakyThrow(t).
   */
  private static<T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
     throw (T) t;
  }
}
