package drawable.transcode;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import animated.AnimatedDrawable;

import bitmap.BitmapResource;

import options.Options;

import pool.BitmapPool;

import resource.Resource;

public final class DrawableTranscoder implements ResourceTranscoder {
    private final BitmapPool bitmapPool;
    private final ResourceTranscoder bitmapDecoder;
    private final ResourceTranscoder drawableDecoder;

    public DrawableTranscoder(BitmapPool bitmapPool, ResourceTranscoder bitmapDecoder, ResourceTranscoder drawableDecoder) {
        this.bitmapPool = bitmapPool;
        this.bitmapDecoder = bitmapDecoder;
        this.drawableDecoder = drawableDecoder;
    }

    private static Resource passThrough(Resource resource) {
        return resource;
    }

    @Override
    public Resource transcode(Resource resource, Options options) {
        // The resource must hold a Drawable, or the cast fails.
        Drawable drawable = (Drawable)resource.get();
        Resource result;
        // Bitmap drawables are rewrapped with their bitmap and the pool before bitmapDecoder runs.
        // Animated drawables go to drawableDecoder unchanged. Any other drawable yields null, so
        // callers must handle null.
        if (drawable instanceof BitmapDrawable) {
            result = this.bitmapDecoder.transcode(BitmapResource.obtain(((BitmapDrawable)drawable).getBitmap(), this.bitmapPool), options);
        } else if (drawable instanceof AnimatedDrawable) {
            result = this.drawableDecoder.transcode(passThrough(resource), options);
        } else {
            result = null;
        }

        return result;
    }
}
