/*
 * Transcodes a decoded Drawable resource by dispatching on its concrete type. A BitmapDrawable is
 * unwrapped to its Bitmap, rewrapped as a BitmapResource backed by the pool, and handed to
 * bitmapDecoder. A GifDrawable resource is handed unchanged to drawableDecoder, and any other
 * drawable produces null. The two delegate transcoders decide the final output type.
 */
package drawable.transcode;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

public final class DrawableTranscoder implements ResourceTranscoder {
    private final BitmapPool bitmapPool;
    private final ResourceTranscoder bitmapDecoder;
    private final ResourceTranscoder drawableDecoder;

    public DrawableTranscoder(BitmapPool bitmapPool, ResourceTranscoder bitmapDecoder, ResourceTranscoder drawableDecoder) {
        this.bitmapPool = bitmapPool;
        this.bitmapDecoder = bitmapDecoder;
        this.drawableDecoder = drawableDecoder;
    }

    /**
     * Returns its argument unchanged, so the GIF branch forwards the original resource without any
     * wrapping.
     */
    private static Resource passThrough(Resource resource) {
        return resource;
    }

    @Override
    public Resource transcode(Resource resource, Options options) {
        Drawable drawable = (Drawable)resource.get();
        Resource result;
        if (drawable instanceof BitmapDrawable) {
            result = this.bitmapDecoder.transcode(BitmapResource.obtain(((BitmapDrawable)drawable).getBitmap(), this.bitmapPool), options);
        } else if (drawable instanceof GifDrawable) {
            result = this.drawableDecoder.transcode(passThrough(resource), options);
        } else {
            // A drawable of any other type yields a null result, which callers must be ready to
            // receive.
            result = null;
        }

        return result;
    }
}
