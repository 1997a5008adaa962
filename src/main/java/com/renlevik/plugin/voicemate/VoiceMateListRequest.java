/*
 * Builds the request for the voice mate list. Its URL carries the config's language, gender,
 * country, app version code and server time, and both constructor flags pass straight to
 * JsonRequest.
 */
package com.renlevik.plugin.voicemate;

import android.content.Context;

import app.chat.ServerTime;
import app.chat.ServerUrls;

import app.request.JsonRequest;

import app.util.Util;

class VoiceMateListRequest extends JsonRequest {
    final VoiceMateManager.VoiceMateConfig config;
    final Context context;

    VoiceMateListRequest(boolean encrypted, boolean shortResponse, VoiceMateManager.VoiceMateConfig cfg, Context c) {
        super(encrypted, shortResponse);
        this.config = cfg;
        this.context = c;
    }

    @Override
    protected String getUrl() {
        // The lan value is appended without encoding, so it must already be safe to place in a
        // URL.
        return ServerUrls.at("https://api.example/g/gpt_tmp_list?lan=") + config.lan + "&g=" + VoiceMateManager.getGender() + "&c=" + VoiceMateManager.getCountry(context) + "&vn=" + Util.getVersionCode(context) + "&type=0&vts=" + ServerTime.getServerTime() + "&f=h";
    }

}
