/*
 * Glide view target that places a loaded drawable above the text of a TextView, used for the mate
 * icon over the empty-chat text; failed loads and cleared requests leave the view unchanged.
 */
package com.renlevik.plugin.voicemate;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.request.target.CustomViewTarget;

class ChatIconTarget extends CustomViewTarget {
    final VoiceMateFragment fragment;

    ChatIconTarget(VoiceMateFragment fragment, TextView textView) {
        super(textView);
        this.fragment = fragment;
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
    }

    @Override
    public void onResourceReady(@NonNull Object resource,
                  com.bumptech.glide.request.transition.Transition transition) {
        // The cast assumes the request was built to decode a Drawable.
        final Drawable icon = (Drawable) resource;
        showImage(icon, transition);
    }

    /**
     * Intrinsic bounds keep the icon at its decoded size, which the caller fixes with an 80 dp
     * override.
     */
    public void showImage(Drawable icon, com.bumptech.glide.request.transition.Transition transition) {
        // show the icon above the text
        ((TextView) getView()).setCompoundDrawablesRelativeWithIntrinsicBounds(null, icon,
                null, null);
    }

    @Override
    protected void onResourceCleared(Drawable placeholder) {
    }
}
