package drawable.transcode;

import android.content.res.Resources;

import bitmap.BitmapDrawableResource;

import checks.Preconditions;

import options.Options;

import resource.Resource;

public class ResourceDrawableDecoder implements ResourceTranscoder {
    private final Resources resources;

    public ResourceDrawableDecoder(Resources resources) {
        this.resources = (Resources)Preconditions.checkNotNull(resources);
    }

    @Override
    public Resource transcode(Resource resource, Options options) {
        // Wraps the incoming resource as a BitmapDrawableResource with these Resources; options
        // are not used.
        return BitmapDrawableResource.obtain(this.resources, resource);
    }
}
