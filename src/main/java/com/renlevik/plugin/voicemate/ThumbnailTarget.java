package com.renlevik.plugin.voicemate;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

import j4.d_2;

/**
 * Puts the loaded drawable above the text. Error and placeholder callbacks are empty, so the view
 * keeps whatever drawable it already had.
 */
class ThumbnailTarget extends d_2 {
    final FavouriteDialog dialog;

    ThumbnailTarget(FavouriteDialog dialog, TextView auditionView) {
        super(auditionView);
        this.dialog = dialog;
    }

    @Override
    public void e(Drawable errorDrawable) {

    }

    @Override
    protected void o(Drawable placeholder) {

    }


    @Override
    public void m(Object resource, k4.d_2 transition) {
        showThumbnail((Drawable) resource, transition);
    }

    public void showThumbnail(Drawable resource, k4.d_2 transition) {
        ((TextView) d()).setCompoundDrawablesRelativeWithIntrinsicBounds(null, resource, null, null);
    }
}
