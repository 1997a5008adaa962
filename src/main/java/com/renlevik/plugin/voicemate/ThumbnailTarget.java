/*
 * A Glide view target that sets a loaded drawable as the top compound drawable of a TextView.
 * Failed loads and cleared resources leave the view unchanged.
 */
package com.renlevik.plugin.voicemate;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.bumptech.glide.request.target.CustomViewTarget;

class ThumbnailTarget extends CustomViewTarget {
    final FavouriteDialog dialog;

    ThumbnailTarget(FavouriteDialog dialog, TextView auditionView) {
        super(auditionView);
        this.dialog = dialog;
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {

    }

    @Override
    protected void onResourceCleared(Drawable placeholder) {

    }


    @Override
    public void onResourceReady(Object resource, com.bumptech.glide.request.transition.Transition transition) {
        showThumbnail((Drawable) resource, transition);
    }

    /**
     * Intrinsic bounds keep the drawable's own size, which bindThumbnail fixes with
     * override(iconSize).
     */
    public void showThumbnail(Drawable resource, com.bumptech.glide.request.transition.Transition transition) {
        ((TextView) getView()).setCompoundDrawablesRelativeWithIntrinsicBounds(null, resource, null, null);
    }
}
