/*
 * Turns the result of one audio download for a freshly fetched voice text into a finished request
 * on the VoiceRequester. Both callbacks post through the requester's handler, so requester state
 * is changed on the handler's thread. The result is published as {3, type, status}, with status 6
 * for a non-empty file and 5 otherwise.
 */
package com.renlevik.plugin.voicemate;

import app.util.LogUtil;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.Target;

import java.io.File;

import com.bumptech.glide.load.DataSource;

import com.bumptech.glide.load.engine.GlideException;

class AudioDownloadListener implements RequestListener {
    final VoiceMateFragment2.VoiceRequester requester;
    final int[] request;
    final int index;
    final String[] texts;
    final long referrerId;

    AudioDownloadListener(VoiceMateFragment2.VoiceRequester r, int[] req, int type, String[] fetched, long id) {
        this.requester = r;
        this.request = req;
        this.index = type;
        this.texts = fetched;
        this.referrerId = id;
    }

    private void onAudioFailed(int[] r, int type, String[] fetched, long id) {
        // Compared by reference: requestVoice makes a new array on each call, so a later request
        // for the same type still differs, and a stale download changes nothing.
        if (requester.currentRequest == r) {
            requester.requestState = 3;
            requester.currentItem = new VoiceMateFragment2.VoiceItem(type, 5, fetched, null, id);
            requester.stateLiveData.postValue(new int[]{requester.requestState, type, 5});
        }
    }

    private void onFileLoaded(int[] r, File file, int type, String[] fetched, long id) {
        if (requester.currentRequest == r) {
            requester.requestState = 3;
            int ds;
            // A download that succeeds with an empty or absent file is still reported as 5, so
            // onRequestResult shows the text but does not hand it to the player.
            if (file != null && file.length() > 0L) {
                ds = 6;
            } else {
                ds = 5;
            }
            requester.currentItem = new VoiceMateFragment2.VoiceItem(type, ds, fetched, file, id);
            requester.stateLiveData.postValue(new int[]{requester.requestState, type, ds});
        }
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
        LogUtil.logInfo(VoiceMateFragment2.VoiceRequester.TAG, "audio download failed, request failed");
        requester.handler.post(() -> onAudioFailed(request, index, texts, referrerId));
        // Returning false lets the request library go on with its own failure handling after this
        // listener.
        return false;
    }

    @Override
    public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
        // downloadOnly requests deliver a File, which is what the cast relies on.
        return onFileReady((File) resource, model, target, dataSource, isFirstResource);
    }

    public boolean onFileReady(File result, Object model, Target target, DataSource dataSource, boolean isFirstResource) {

        requester.handler.post(() -> onFileLoaded(request, result, index, texts, referrerId));
        return false;
    }

}
