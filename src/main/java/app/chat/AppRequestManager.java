package app.chat;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import f4.Lifecycle;
import f4.TaskExecutor;

import i4.RequestOptions;

/**
 * Request manager that hands out {@link GlideRequestBuilder} instances and always applies {@link GlideOptions}.
 */
public class AppRequestManager extends RequestManager {
    public AppRequestManager(Glide glide, Lifecycle lifecycle,
                      TaskExecutor treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }
    @Override
    public <ResourceType> GlideRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        // The casts in the methods below hold only if the superclass builds its builders through
        // this method. Otherwise they throw ClassCastException.
        return new GlideRequestBuilder<>(a, this, resourceClass, b);
    }
    @Override
    public GlideRequestBuilder d() {
        return (GlideRequestBuilder) super.d();
    }
    @Override
    public GlideRequestBuilder i() {
        return (GlideRequestBuilder) super.i();
    }
    @Override
    public GlideRequestBuilder o() {
        return (GlideRequestBuilder) super.o();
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
            super.setRequestOptions(new GlideOptions().a(target));
        }
    }

    public GlideRequestBuilder newRequest() {
        return (GlideRequestBuilder) super.n();
    }
}
