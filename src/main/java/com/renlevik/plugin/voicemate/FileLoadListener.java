/*
 * Receives the audio download for the record that VoiceRequester restores from the database when
 * the screen opens. It publishes the result as a finished request, {3, type, status}, through the
 * requester's handler. Both paths act only while currentRequest is still null, that is, before any
 * requestVoice call, so once the user starts a request the restored audio is dropped. The item
 * carries the saved text, audio key and name in VoiceItem.texts order, plus the saved favourite
 * flag.
 */
package com.renlevik.plugin.voicemate;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.Target;

import java.io.File;

import com.bumptech.glide.load.DataSource;

import com.bumptech.glide.load.engine.GlideException;

class FileLoadListener implements RequestListener {
    final VoiceMateFragment2.VoiceRequester requester;
    final int index;
    final String text;
    final String key;
    final String name;
    final long referrerId;
    final boolean favourite;

    FileLoadListener(VoiceMateFragment2.VoiceRequester r, int type, String savedMsg, String savedKey, String savedTitle, long refId, boolean isSaved) {
        this.requester = r;
        this.index = type;
        this.text = savedMsg;
        this.key = savedKey;
        this.name = savedTitle;
        this.referrerId = refId;
        this.favourite = isSaved;
    }

    private void onTextFailed(int type, String savedMsg, String savedKey, String savedTitle, long refId, boolean isSaved) {
        // only applies while no new request has been made
        if (requester.currentRequest == null) {
            requester.requestState = 3;

            requester.currentItem = new VoiceMateFragment2.VoiceItem(type, 5,
                    new String[]{savedMsg, savedKey, savedTitle}, null, refId);
            requester.currentItem.isFavourite = isSaved;
            // isPending makes VoicePlayer.onPrepared stop in the paused state, so a restored item
            // is shown with its audio ready but does not start playing on its own.
            requester.currentItem.isPending = true;
            requester.stateLiveData.postValue(new int[]{requester.requestState, type, 5});
        }
    }

    private void onTextFileLoaded(File file, int type, String savedMsg, String savedKey, String savedTitle, long refId, boolean isSaved) {
        if (requester.currentRequest == null) {

            requester.requestState = 3;
            int ds;
            // Only a non-empty file gives status 6; an empty download falls back to 5, which
            // onRequestResult shows as text without audio.
            if (file != null && file.length() > 0L) {
                ds = 6;
            } else {
                ds = 5;
            }
            requester.currentItem = new VoiceMateFragment2.VoiceItem(type, ds, new String[]{savedMsg, savedKey, savedTitle}, file, refId);
            requester.currentItem.isFavourite = isSaved;
            requester.currentItem.isPending = true;
            requester.stateLiveData.postValue(new int[]{requester.requestState, type, ds});
        }
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
        // Returning false leaves the library's own failure handling in place.
        requester.handler.post(() -> onTextFailed(index, text, key, name, referrerId, favourite));
        return false;
    }

    @Override
    public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {

        return onTextFileReady((File) resource, model, target, dataSource, isFirstResource);
    }

    public boolean onTextFileReady(File result, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
        requester.handler.post(() -> onTextFileLoaded(result, index, text, key, name, referrerId, favourite));
        return false;
    }
}
