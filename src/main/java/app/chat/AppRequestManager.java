package app.chat;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import com.bumptech.glide.request.RequestOptions;

/**
 * Request manager that hands out {@link GlideRequestBuilder} instances and always applies {@link GlideOptions}.
 */
public class AppRequestManager extends RequestManager {
    public AppRequestManager(Glide glide, Lifecycle lifecycle,
                      RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }
    @Override
    public <ResourceType> GlideRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        // The casts in the methods below hold only if the superclass builds its builders through
        // this method. Otherwise they throw ClassCastException.
        return new GlideRequestBuilder<>(glide, this, resourceClass, context);
    }
    @Override
    public GlideRequestBuilder asBitmap() {
        return (GlideRequestBuilder) super.asBitmap();
    }
    @Override
    public GlideRequestBuilder asDrawable() {
        return (GlideRequestBuilder) super.asDrawable();
    }
    @Override
    public GlideRequestBuilder asGif() {
        return (GlideRequestBuilder) super.asGif();
    }

    public GlideRequestBuilder loadString(String string) {
        return (GlideRequestBuilder) super.load(string);
    }

    @Override
    protected void setRequestOptions(RequestOptions target) {
        // Options that are already GlideOptions pass through unchanged. Any other RequestOptions
        // go through a fresh GlideOptions first, so the superclass is only ever handed
        // GlideOptions.
        if (target instanceof GlideOptions) {
            super.setRequestOptions(target);
        } else {
            super.setRequestOptions(new GlideOptions().apply(target));
        }
    }

    public GlideRequestBuilder newRequest() {
        return (GlideRequestBuilder) super.downloadOnly();
    }
}
