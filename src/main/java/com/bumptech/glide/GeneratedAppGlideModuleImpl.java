package com.bumptech.glide;

import android.content.Context;

import app.chat.AppRequestManager;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.velbetro.sayhi.MyAppGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * The app's hook into Glide, which looks it up by this name when it starts: it applies
 * MyAppGlideModule (header loader, RGB_565 default) and builds every request manager as an
 * AppRequestManager, the type RequestManagers hands out.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {

    private final MyAppGlideModule appGlideModule = new MyAppGlideModule();

    public GeneratedAppGlideModuleImpl(Context context) {
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return AppRequestManager::new;
    }
}
