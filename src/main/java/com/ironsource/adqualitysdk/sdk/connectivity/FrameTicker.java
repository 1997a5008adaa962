/*
 * Choreographer callback that hands its wrapped task (a DispatchTask) to TaskRunner.runNow on each
 * frame. That task posts this callback again, which keeps the loop going. Any throwable is caught
 * and passed to Logger.logException, with a tag and a message built by the private decode routine
 * from the static tables.
 */
package com.ironsource.adqualitysdk.sdk.connectivity;

import android.media.AudioTrack;
import android.view.Choreographer;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

final class FrameTicker implements Choreographer.FrameCallback {
    private static int index = 1;
    private static short[] shortData;
    private static int counter;
    private static int shift = 12;
    private static int key = -2143205087;
    private static int key2 = -1440675186;
    private static byte[] byteData = {};
    private ReceiverTask task;

    FrameTicker(ReceiverTask task) {
        this.task = task;
    }

    // Decodes an obfuscated string from the static tables.
    private static String decode(int i, byte b, short s, int i2, int i3) {
        String result;
        // All decoder state lives in DecodeState2's static fields, so this lock serialises callers
        // that would otherwise interleave their writes to index, previous and count.
        synchronized (DecodeState2.lock) {
            StringBuilder sb = new StringBuilder();
            int base = shift;
            int length = i3 + base;
            int lengthFromData = 0;
            // A computed length of -1 means the real length is read from the table at offset key +
            // i, plus the shift; lengthFromData then moves the start index by one.
            if (length == -1) {
                lengthFromData = 1;
            }
            if (lengthFromData != 0) {
                // byteData is read when it is non-null; otherwise shortData is used, both here and
                // in the loop below.
                byte[] bytes = byteData;
                if (bytes != null) {
                    length = (byte) (bytes[key + i] + base);
                } else {
                    length = (short) (shortData[key + i] + base);
                }
            }
            // A length of zero or less produces an empty string. Otherwise the first character
            // comes straight from i2 + key2, and each later one is the previous character plus a
            // table entry (offset by s and xored with mode), with the table read backwards from
            // index.
            if (length > 0) {
                DecodeState2.index = i + length - 2 + key + lengthFromData;
                DecodeState2.mode = b;
                sb.append(DecodeState2.current = (char) (i2 + key2));
                DecodeState2.previous = DecodeState2.current;
                DecodeState2.count = 1;
                while (DecodeState2.count < length) {
                    byte[] bytes = byteData;
                    if (bytes != null) {
                        byte value = bytes[DecodeState2.index--];
                        DecodeState2.current = (char) (DecodeState2.previous + ((byte) (value + s) ^ DecodeState2.mode));
                    } else {
                        short value = shortData[DecodeState2.index--];
                        DecodeState2.current = (char) (DecodeState2.previous + ((short) (value + s) ^ DecodeState2.mode));
                    }
                    sb.append(DecodeState2.current);
                    DecodeState2.previous = DecodeState2.current;
                    DecodeState2.count++;
                }
            }
            result = sb.toString();
        }
        return result;
    }

    @Override
    public final void doFrame(long l) {
        int i = counter + 83;
        index = i % 128;
        int i2 = i % 2;
        try {
            // A failure inside the dispatch pass is logged here instead of propagating out of the
            // Choreographer callback.
            TaskRunner.runNow(this.task);
            if (i2 == 0) {
                throw null;
            }
        } catch (Throwable th) {
            // The arguments to decode are assembled from platform calls and constants. Both
            // results are interned and passed as the log tag and message, with false as the last
            // argument.
            int tagOffset = View.MeasureSpec.getSize(0) + 2143205087;
            float minVolume = AudioTrack.getMinVolume();
            byte tagMode = (byte) (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1);
            short tagShift = (short) (-1 - android.os.Process.getGidForName(""));
            long packedPosition = ExpandableListView.getPackedPositionForChild(0, 0);
            String tag = decode(tagOffset, tagMode, tagShift,
                    (packedPosition < 0L ? -1 : packedPosition == 0L ? 0 : 1) + 1440675252,
                    -13 - (ViewConfiguration.getFadingEdgeLength() >> 16)).intern();
            int messageOffset = 2143205099 - (ViewConfiguration.getKeyRepeatTimeout() >> 16);
            byte messageMode = (byte) (KeyEvent.getMaxKeyCode() >> 16);
            short messageShift = (short) (ViewConfiguration.getLongPressTimeout() >> 16);
            float scrollFriction = ViewConfiguration.getScrollFriction();
            Logger.logException(tag,
                    decode(messageOffset, messageMode, messageShift,
                            1440675289 - (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1),
                            -13 - (ViewConfiguration.getKeyRepeatDelay() >> 16)).intern(), th, false);
        }
    }
}
