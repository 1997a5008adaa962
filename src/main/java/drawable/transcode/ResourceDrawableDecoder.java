/*
 * Turns a bitmap resource into a BitmapDrawable resource bound to the given Resources. It uses
 * LazyBitmapDrawableResource, so the drawable is created only when it is requested.
 */
package drawable.transcode;

import android.content.res.Resources;

import com.bumptech.glide.load.resource.bitmap.LazyBitmapDrawableResource;

import com.bumptech.glide.util.Preconditions;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

public class ResourceDrawableDecoder implements ResourceTranscoder {
    private final Resources resources;

    public ResourceDrawableDecoder(Resources resources) {
        // A null Resources fails here at construction rather than later during transcoding.
        this.resources = Preconditions.checkNotNull(resources);
    }

    @Override
    public Resource transcode(Resource resource, Options options) {
        return LazyBitmapDrawableResource.obtain(this.resources, resource);
    }
}
