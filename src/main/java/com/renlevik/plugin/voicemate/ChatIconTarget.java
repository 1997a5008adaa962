package com.renlevik.plugin.voicemate;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

import androidx.annotation.NonNull;

import j4.d_2;

class ChatIconTarget extends d_2 {
    final VoiceMateFragment fragment;

    ChatIconTarget(VoiceMateFragment fragment, TextView textView) {
        super(textView);
        this.fragment = fragment;
    }

    @Override
    public void e(Drawable errorDrawable) {
    }

    @Override
    public void m(@NonNull Object resource,
                  k4.d_2 transition) {
        final Drawable icon = (Drawable) resource;
        showImage(icon, transition);
    }

    /**
     * Shows the icon above the text. Load errors and placeholders are ignored, so the text keeps
     * whatever icon it already had.
     */
    public void showImage(Drawable icon, k4.d_2 transition) {
        // show the icon above the text
        ((TextView) d()).setCompoundDrawablesRelativeWithIntrinsicBounds(null, icon,
                null, null);
    }

    @Override
    protected void o(Drawable placeholder) {
    }
}
