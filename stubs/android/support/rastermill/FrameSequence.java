// Stand-in for AOSP's rastermill FrameSequence (framesequence library with a native decoder, not
// served): a decoded image. A GIF keeps its bytes and parsed header for the served Glide gifdecoder
// to draw its frames; any other image is one still frame decoded by BitmapFactory.
package android.support.rastermill;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FrameSequence {
    final byte[] data;
    final GifHeader gifHeader;
    final Bitmap still;

    private FrameSequence(byte[] data, GifHeader gifHeader, Bitmap still) {
        this.data = data;
        this.gifHeader = gifHeader;
        this.still = still;
    }

    int getWidth() {
        return gifHeader != null ? gifHeader.getWidth() : still.getWidth();
    }

    int getHeight() {
        return gifHeader != null ? gifHeader.getHeight() : still.getHeight();
    }

    /** Reads the whole stream; null when it can't be read or holds no image. */
    public static FrameSequence decodeStream(InputStream stream) {
        final byte[] data;
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buf = new byte[16 * 1024];
            for (int n; (n = stream.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            data = out.toByteArray();
        } catch (IOException e) {
            return null;
        }
        final GifHeader header = new GifHeaderParser().setData(data).parseHeader();
        if (header.getStatus() == GifDecoder.STATUS_OK && header.getNumFrames() > 0) {
            return new FrameSequence(data, header, null);
        }
        final Bitmap still = BitmapFactory.decodeByteArray(data, 0, data.length);
        return still == null ? null : new FrameSequence(data, null, still);
    }
}
