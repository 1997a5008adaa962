/*
 * Tracks whether the device has a network connection and tells registered listeners when one
 * becomes available. The constructor registers the instance as a broadcast receiver on the
 * application context. Each matching broadcast is handed to TaskRunner, which checks a boolean
 * extra and the active network and then posts the state update and listener callbacks. The
 * connected flag and the listener set are guarded by the instance lock, while callbacks run on a
 * copy of the set outside it. Log text and lookup names are built at run time by two static string
 * routines that share lock-guarded scratch state.
 */
package com.ironsource.adqualitysdk.sdk.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import java.util.HashSet;
import java.util.Set;

import app.chat.MixCipherState;

/**
 * Listen to changes in network connectivity. Manages listeners in order to receive updates at real time.
 */
public final class ConnectivityReceiver extends BroadcastReceiver {

    /**
     * XOR mask for decryptString, set by initCipherKey from the static initializer before any
     * string is decoded.
     */
    private static long cipherKey;
    private static long mixCipherKey;
    private static int mixCipherSalt;
    private static char mixCipherChar = '\u7fe4';
    static String logTag;
    private Context appContext;
    /**
     * Starts false and changes only through setConnected from onReceive's posted tasks, so it
     * reads false until the first matching broadcast is handled.
     */
    private boolean connected = false;
    /**
     * Set semantics drop duplicate registrations by equals/hashCode; all access goes through
     * methods synchronized on this object.
     */
    private Set<ConnectivityListener> listeners = new HashSet<>();

    public ConnectivityReceiver(Context context) {
        // Holding the application context lets the receiver outlive the caller's context;
        // unregister must use this same context.
        appContext = context.getApplicationContext();
        Logger.logD(logTag, decryptString("", Long.compare(ExpandableListView.getPackedPositionForGroup(0), 0L) + 29231).intern());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(decryptString("", View.MeasureSpec.getMode(0) + 3907).intern());
        // Registration is the last step, so every field is ready before any broadcast can reach
        // onReceive.
        appContext.registerReceiver(this, intentFilter);
    }

    /**
     * A null context yields a null NetworkInfo and so false; the network's type name is logged
     * only when connected.
     */
    static boolean isNetworkConnected(Context context) {
        NetworkInfo networkInfo = getActiveNetwork(context);
        if (networkInfo != null && networkInfo.isConnected()) {
            Logger.logI(logTag, decryptString("", 63331 - (ViewConfiguration.getTouchSlop() >> 8)).intern() + networkInfo.getTypeName() + decryptString("", 9311 - TextUtils.getCapsMode("", 0, 0)).intern());
            return true;
        }
        return false;
    }

    /**
     * Register to receive connectivity updates.
     */
    public final synchronized void addListener(ConnectivityListener listener) {
        listeners.add(listener);
    }

    /**
     * Unregister from receiving connectivity updates.
     */
    public final synchronized void removeListener(ConnectivityListener listener) {
        listeners.remove(listener);
    }

    /**
     * Connected is true when the app has network connectivity and false otherwise (offline).
     */
    public final synchronized boolean isConnected() {
        return connected;
    }

    /**
     * Notify listeners that network connectivity is available.
     */
    public final void notifyListeners() {
        // Callbacks run on a copy outside the lock, so a listener may add or remove listeners from
        // onNetworkAvailable without a ConcurrentModificationException.
        for (final ConnectivityListener listener : snapshotListeners()) {
            listener.onNetworkAvailable();
        }
    }

    /**
     * Take a snapshot of all listeners in an atomic operation in order to protect
     * from potential ConcurrentModificationExceptions.
     *
     * @return a snapshot of all listeners
     */
    private synchronized Set<ConnectivityListener> snapshotListeners() {
        return new HashSet<>(listeners);
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        // The whole check runs inside a TaskRunner.execute task, and every state change is posted
        // again through TaskRunner.post rather than applied here.
        TaskRunner.execute(new ReceiverTask() {
            @Override
            public void run() {
                // Any exception, including a NullPointerException from a broadcast that has no
                // action, is caught below and logged instead of propagating.
                try {
                    if (intent.getAction().equals(decipherString("", View.resolveSizeAndState(0, 0, 0), (char) TextUtils.indexOf("", "", 0, 0), "\0\0\0\0", "").intern())) {
                        Logger.logI(logTag, decipherString("", Color.blue(0) - 1407003920, (char) (10387 - (ViewConfiguration.getTapTimeout() >> 16)), "\0\0\0\0", "").intern());
                        // A true value for this extra forces the offline state without consulting
                        // the active network; an absent extra counts as false.
                        if (intent.getBooleanExtra(decipherString("", Process.getThreadPriority(0) + 20 >> 6, (char) (62811 - (ViewConfiguration.getPressedStateDuration() >> 16)), "\0\0\0\0", "").intern(), false)) {
                            Logger.logI(logTag, decipherString("", 122949713 - TextUtils.indexOf("", "", 0, 0), (char) (25732 - View.resolveSize(0, 0)), "\0\0\0\0", "").intern());
                            TaskRunner.post(new ReceiverTask() {
                                @Override
                                public void run() {
                                    refresh();
                                    setConnected(false);
                                }
                            });
                        } else if (isNetworkConnected(context)) {
                            TaskRunner.post(new ReceiverTask() {
                                @Override
                                public void run() {
                                    // The flag is set before notifying, so listeners that call
                                    // isConnected from their callback already see true.
                                    setConnected(true);
                                    notifyListeners();
                                }
                            });
                        } else {
                            TaskRunner.post(new ReceiverTask() {
                                @Override
                                public void run() {
                                    setConnected(false);
                                    refresh();
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.logError(logTag, decipherString("", Gravity.getAbsoluteGravity(0, 0), (char) (36054 - ExpandableListView.getPackedPositionChild(0L)), "\0\0\0\0", "").intern(), e, false);
                }
            }
        });
    }

    /**
     * Walks a snapshot of the listeners without notifying them.
     */
    public final void refresh() {
        for (final ConnectivityListener listener : snapshotListeners()) {
        }
    }

    /**
     * Unregister this receiver from connectivity updates.
     */
    public final void unregister() {
        appContext.unregisterReceiver(this);
    }

    /**
     * Synchronized like isConnected, so a flag written from a posted task is visible to readers on
     * other threads.
     */
    private synchronized void setConnected(boolean connected) {
        this.connected = connected;
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        if (context != null) {
            // The service fetched by the run-time name is cast to ConnectivityManager;
            // getActiveNetworkInfo may return null when no network is active, which callers treat
            // as offline.
            return ((ConnectivityManager) context.getSystemService(decryptString("", 5580 - TextUtils.lastIndexOf("", '0', 0)).intern())).getActiveNetworkInfo();
        } else {
            return null;
        }
    }

    /**
     * Decrypts the provided String.
     *
     * @param param the encrypted String.
     * @return the decrypted String
     */
    private static String decryptString(String param, int randomKey) {
        final char[] paramChars = param != null ? param.toCharArray() : null;
        // DecodeState's key and index are shared statics, so the lock keeps concurrent callers
        // from overwriting each other's loop position.
        synchronized (DecodeState.LOCK) {
            DecodeState.key = randomKey;
            // A null input arrives here as a null array and throws NullPointerException after the
            // key has already been stored.
            final char[] output = new char[paramChars.length];
            DecodeState.index = 0;
            while (DecodeState.index < paramChars.length) {
                // Each char is XORed with key times its position and with cipherKey, then cut to
                // 16 bits. Position 0 gets only cipherKey, and position 1 also gets the key
                // itself.
                output[DecodeState.index] = (char) (paramChars[DecodeState.index]
                        ^ DecodeState.key * DecodeState.index ^ cipherKey);
                DecodeState.index += 1;
            }
            return new String(output);
        }
    }

    /**
     * Decrypts the provided String with a mixing cipher driven by two four-char keys.
     *
     * @param lhs the encrypted String.
     * @return the decrypted String
     */
    private static String decipherString(String lhs, int offset, char critKey, String mixA, String mixB) {
        final char[] lhsChars = lhs != null ? lhs.toCharArray() : null;
        // The parameters are swapped: mixB seeds the first key array and mixA the second.
        final char[] mixKeyA = mixB != null ? mixB.toCharArray() : null;
        final char[] mixKeyB = mixA != null ? mixA.toCharArray() : null;

        synchronized (MixCipherState.LOCK) {
            // Each key must hold at least four chars, because slots 0 to 3 are read and written
            // below.
            final char aCipherKey[] = mixKeyA.clone();
            final char bCipherKey[] = mixKeyB.clone();

            // critKey changes the first slot of one key and offset is added to the third slot of
            // the other, so the same input decodes differently for each pair of arguments.
            aCipherKey[0] ^= critKey;
            bCipherKey[2] += offset;

            final int length = lhsChars.length;

            final char[] charRes = new char[length];

            MixCipherState.index = 0;

            while (MixCipherState.index < length) {
                final int index = MixCipherState.index;
                // For index 0 this gives i = 2 and j = 3; for index 1 it gives i = 3 and j = 0, so
                // the slots rotate every four characters.
                final int i = (index + 2) % 4;
                final int j = (index + 3) % 4;
                final char mixed = bCipherKey[i];

                // The new state char is the remainder mod 65535 of the current A slot times 32718
                // plus the B slot at i.
                MixCipherState.temp = (char) ((aCipherKey[index % 4] * 32718 + mixed) % 65535);
                // The quotient of the same kind of product for slot j becomes the next B value in
                // slot j; it must be computed before the next line overwrites aCipherKey[j].
                bCipherKey[j] = (char) ((aCipherKey[j] * 32718 + mixed) / 65535);
                aCipherKey[j] = MixCipherState.temp;
                // The output char is the state char XORed with the input char and with the three
                // static mixing values.
                charRes[index] = (char) (MixCipherState.temp ^ lhsChars[index]
                        ^ mixCipherKey ^ mixCipherSalt ^ mixCipherChar);
                MixCipherState.index = index + 1;
            }

            return new String(charRes);
        }
    }

    static void initCipherKey() {
        cipherKey = -4883510834001392478L;
    }

    static {
        // Must run before logTag is decoded, since decryptString mixes cipherKey into every
        // character.
        initCipherKey();
        logTag = decryptString("", KeyEvent.keyCodeFromString("") + 3433).intern();
    }

}
