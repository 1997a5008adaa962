/*
 * Turns an event name and metadata into an EventResult and hands it to a ResultCallback, once the
 * ConnectivityReceiver reports a connection. reportEvent logs and drops an empty name. Otherwise
 * it wraps PayloadBuilder.create in a ResultSupplier and passes it to scheduleLoad, which runs the
 * work in the background through SdkUtils. When offline, a one-shot listener re-enters
 * scheduleLoad on network availability. When online, the result is built, serialized for logging
 * and delivered through TaskRunner. The started flag, set by start, makes scheduleLoad log instead
 * of scheduling. Log and failure texts come from three decoding routines that read the static key
 * fields and share scratch state under locks.
 */
package com.ironsource.adqualitysdk.sdk.connectivity;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioTrack;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

/**
 *  Builds event results from event names and metadata and delivers them to a callback
 *  once the connectivity receiver reports a connection.
 */
public final class EventReporter {
    /**
     * Subtracted from every character after the offset is added in the static five-argument
     * decodeString.
     */
    private static int charShift = 45;
    /**
     * keyOne to keyFour are the four round keys mixed into each round of the two-character
     * decoder.
     */
    private static char keyOne = '\u322e';
    private static char keyTwo = '\ufd92';
    private static char keyThree = '\u9c41';
    private static char keyFour = '\ub135';
    /**
     * Subtracted from each character looked up in charTable by the four-argument decoder.
     */
    private static int keyOffset = 84;
    /**
     * Chooses the byte source in the four-argument decoder; when false, useSecondKey chooses
     * between the char source and the int codes.
     */
    private static boolean useFirstKey = true;
    private static boolean useSecondKey = true;
    /**
     * Lookup table indexed by source values shifted by the offset; an index outside it throws
     * ArrayIndexOutOfBoundsException.
     */
    private static char[] charTable = {};

    /**
     * Shared with getQueue callers and given listeners while offline, so all of them see the same
     * connection state.
     */
    final ConnectivityReceiver connectivityReceiver;
    private boolean started = false;

    /**
     * The receiver gets the application context, not the context passed in.
     */
    public EventReporter(Context context) {
        connectivityReceiver = new ConnectivityReceiver(context.getApplicationContext());
    }

    /**
     * After this, scheduleLoad only logs, so later reportEvent calls reach no callback; a listener
     * already waiting still re-enters scheduleLoad and stops there too.
     */
    public final void start() {
        connectivityReceiver.unregister();
        started = true;
    }

    public final ConnectivityReceiver getQueue() {
        return connectivityReceiver;
    }

    /**
     * Builds the event result from the event name and metadata and schedules its delivery.
     * An empty event name is only logged as an error.
     * @param evtName the event name
     * @param metadata the event metadata object
     * @param callback an interface to be called in case of success or failure while reporting the event
     */
    @TargetApi(3)
    public final void reportEvent(final String evtName, final JSONObject metadata,
                               final ResultCallback callback) {
        // An empty or null name never reaches the callback, so the caller gets neither success nor
        // failure.
        if (TextUtils.isEmpty(evtName)) {
            float maxVolume = AudioTrack.getMaxVolume();
            float complexValue = TypedValue.complexToFloat(0);
            Logger.logError(decodeString("",4 + ((ViewConfiguration.getEdgeSlop() >> 16)), 15 - (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1), true, 148 + (View.getDefaultSize(0, 0))).intern(), decodeString("",12 - ((ViewConfiguration.getDoubleTapTimeout() >> 16)), 77 - Long.signum(ExpandableListView.getPackedPositionForGroup(0)), true, 141 + (complexValue > 0.0F ? 1 : complexValue == 0.0F ? 0 : -1)).intern());
        } else {
            scheduleLoad(callback, new ResultSupplier() {
                @Override
                public final EventResult getResult() {
                    // Runs on the background thread only when getResult is called after a
                    // connection is seen, so metadata is read then, not at reportEvent time.
                    return PayloadBuilder.create(metadata, evtName);
                }
            });
        }
    }

    /**
     * Re-entered from the connectivity listener, so each retry checks started again and starts a
     * fresh background task.
     */
    final void scheduleLoad(final ResultCallback callback, final ResultSupplier supplier) {
        if (started) {
            Logger.logDebug(decodeString("",4 + ((ViewConfiguration.getMaximumDrawingCacheSize() >> 24)), 14 - Long.signum(ExpandableListView.getPackedPositionForGroup(0)), true, 148 + ((ViewConfiguration.getScrollDefaultDelay() >> 16))).intern(), decodeString("",58 + ((TextUtils.lastIndexOf("", '0', 0, 0))), 63 + ((ViewConfiguration.getPressedStateDuration() >> 16)), false, 143 - ((ViewConfiguration.getPressedStateDuration() >> 16))).intern());
        } else {
            SdkUtils.runInBackground(new ReceiverTask() {
                @Override
                public final void run() {
                    sendResult(callback, supplier);
                }

                private void sendResult(final ResultCallback callback, final ResultSupplier supplier) {
                    // Offline work is parked instead of polled; the same supplier is kept for the
                    // retry.
                    if (!connectivityReceiver.isConnected()) {
                        loadResult(callback, supplier);
                    } else {
                        try {
                            // Any exception from the supplier, serialization or logging falls
                            // through to the catch below.
                            final EventResult result = supplier.getResult();
                            if (result == null) {
                                TaskRunner.execute(new ReceiverTask() {
                                    @Override
                                    public final void run() {
                                        // This branch is reached only with a null result, so code
                                        // stays -1 and the failure message ends in "-1".
                                        int code = -1;
                                        if (result != null) {
                                            code = result.getMetadata().getCode();
                                        }

                                        callback.onFailure(result, decodeString("",69 - ((android.os.Process.myTid() >> 22))).intern() + code);
                                    }

                                    // Decodes pairs of characters with 16 rounds of a block cipher
                                    private String decodeString(String str, int length) {
                                        char[] source = str != null ? str.toCharArray() : null;
                                        synchronized (DecoderState.lock) {
                                            // The loop reads two characters per step, so the
                                            // source length must be even, or source[position + 1]
                                            // throws.
                                            char[] decoded = new char[source.length];
                                            DecoderState.position = 0;
                                            char[] block = new char[2];
                                            while (DecoderState.position < source.length) {
                                                block[0] = source[DecoderState.position];
                                                block[1] = source[DecoderState.position + 1];
                                                // Each block gets 16 rounds of two subtract-and-xor
                                                // steps; sum starts at 58224 and drops by 40503 per
                                                // round, folded into each step together with the
                                                // four key characters.
                                                int sum = 58224;
                                                for (int round = 0; round < 16; round++) {
                                                    block[1] = (char) (block[1] - ((((block[0] << 4) + keyThree) ^ (block[0] + sum)) ^ ((block[0] >>> 5) + keyTwo)));
                                                    block[0] = (char) (block[0] - (((block[1] + sum) ^ ((block[1] << 4) + keyFour)) ^ ((block[1] >>> 5) + keyOne)));
                                                    sum -= 40503;
                                                }
                                                decoded[DecoderState.position] = block[0];
                                                decoded[DecoderState.position + 1] = block[1];
                                                DecoderState.position += 2;
                                            }
                                            // Only the first length decoded characters are kept,
                                            // so length must not exceed the source length.
                                            return new String(decoded, 0, length);
                                        }
                                    }
                                });
                            } else {
                                // Serialized only for the info log; the callback receives the
                                // EventResult object itself.
                                final String serialize = PayloadBuilder.serialize(result);
                                Logger.logInfo(decodeString(127 + ((ViewConfiguration.getMaximumDrawingCacheSize() >> 24)), null, null, "").intern(), decodeString(127 + ((ViewConfiguration.getKeyRepeatTimeout() >> 16)), null, null, "").intern() + serialize);
                                TaskRunner.execute(new ReceiverTask() {
                                    @Override
                                    public final void run() {
                                        callback.onSuccess(result);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            // Unlike the other outcomes, this failure is reported directly on the
                            // background thread with a null result and the exception's localized
                            // message appended.
                            callback.onFailure(null, decodeString(127 + ((ViewConfiguration.getMaximumDrawingCacheSize() >> 24)), null, null, "").intern() + e.getLocalizedMessage());
                        }
                    }
                }

                private void loadResult(final ResultCallback callback, final ResultSupplier supplier) {
                    connectivityReceiver.addListener(new ConnectivityListener() {
                        @Override
                        public final void onNetworkAvailable() {
                            // Removing itself first keeps the listener from firing twice for one
                            // request when availability is reported again.
                            connectivityReceiver.removeListener(this);
                            scheduleLoad(callback, supplier);
                        }
                    });
                }

                // Decodes a string by looking up reversed source values in the character table
                private String decodeString(int offset, String str, int[] codes, String str2) {
                    char[] chars = str != null ? str.toCharArray() : null;
                    byte[] bytes;
                    try {
                        // A bad charset name surfaces as UnsupportedEncodingException, which is
                        // rethrown unchecked so this method needs no throws clause.
                        bytes = str2 != null ? str2.getBytes("") : null;
                    } catch (UnsupportedEncodingException e) {
                        throw this.<RuntimeException>rethrow(e);
                    }
                    // ByteScratch.total and ByteScratch.length are shared counters, so the lock
                    // keeps concurrent decodes from corrupting each other.
                    synchronized (ByteScratch.lock) {
                        char[] table = charTable;
                        int shift = keyOffset;
                        if (useFirstKey) {
                            char[] decoded = new char[ByteScratch.total = bytes.length];
                            ByteScratch.length = 0;
                            while (ByteScratch.length < ByteScratch.total) {
                                // Walks the bytes from last to first, adds offset to pick a table
                                // slot and subtracts keyOffset; for a three-byte source, output
                                // position 0 comes from bytes[2].
                                decoded[ByteScratch.length] = (char) (table[bytes[(ByteScratch.total - 1) - ByteScratch.length] + offset] - shift);
                                ByteScratch.length++;
                            }
                            return new String(decoded);
                        }
                        if (useSecondKey) {
                            char[] decoded = new char[ByteScratch.total = chars.length];
                            ByteScratch.length = 0;
                            while (ByteScratch.length < ByteScratch.total) {
                                // In the char and int paths the offset is subtracted from the
                                // source value before the table lookup, the opposite of the byte
                                // path.
                                decoded[ByteScratch.length] = (char) (table[chars[(ByteScratch.total - 1) - ByteScratch.length] - offset] - shift);
                                ByteScratch.length++;
                            }
                            return new String(decoded);
                        }
                        char[] decoded = new char[ByteScratch.total = codes.length];
                        ByteScratch.length = 0;
                        while (ByteScratch.length < ByteScratch.total) {
                            decoded[ByteScratch.length] = (char) (table[codes[(ByteScratch.total - 1) - ByteScratch.length] - offset] - shift);
                            ByteScratch.length++;
                        }
                        return new String(decoded);
                    }
                }

                // Throws the given exception unchecked
                @SuppressWarnings("unchecked")
                private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                    // The unchecked cast lets a checked exception escape as if it were unchecked;
                    // the RuntimeException return type exists only so callers can write throw.
                    throw (T) thrown;
                }
            });
        }
    }

    // Decodes a string by shifting its characters, rotating them and optionally reversing them
    private static String decodeString(String str, int rotation, int length, boolean reverse, int offset) {
        // Needs at least length source characters; a null or shorter source throws before any
        // shifting.
        char[] source = str != null ? str.toCharArray() : null;
        synchronized (CharShiftState.lock) {
            char[] decoded = new char[length];
            CharShiftState.index = 0;
            while (CharShiftState.index < length) {
                CharShiftState.current = source[CharShiftState.index];
                // Each character becomes source + offset - charShift; with offset 148 and
                // charShift 45, 'A' (65) becomes 168.
                decoded[CharShiftState.index] = (char) (CharShiftState.current + offset);
                decoded[CharShiftState.index] -= charShift;
                CharShiftState.index++;
            }
            // Rotates left by rotation, which must not exceed length; for "abcde" with rotation 2
            // the result is "cdeab".
            if (rotation > 0) {
                CharShiftState.rotation = rotation;
                char[] copy = new char[length];
                System.arraycopy(decoded, 0, copy, 0, length);
                System.arraycopy(copy, 0, decoded, length - CharShiftState.rotation, CharShiftState.rotation);
                System.arraycopy(copy, CharShiftState.rotation, decoded, 0, length - CharShiftState.rotation);
            }
            // Reversal runs after rotation, so "cdeab" then becomes "baedc".
            if (reverse) {
                char[] reversed = new char[length];
                CharShiftState.index = 0;
                while (CharShiftState.index < length) {
                    reversed[CharShiftState.index] = decoded[length - CharShiftState.index - 1];
                    CharShiftState.index++;
                }
                decoded = reversed;
            }
            return new String(decoded);
        }
    }

    /**
     *  An inner interface that represents a supplier which returns the event data object
     */
    interface ResultSupplier {
        /**
         * Called lazily from the background task only after a connection is seen; returning null
         * leads to onFailure with code -1.
         */
        EventResult getResult();
    }
}
