/*
 * Configures Glide for the app. It replaces the String-to-InputStream loader so that every string
 * model is fetched through the registered GlideUrl loader with a fixed User-Agent header, turns
 * off manifest module parsing, and makes RGB_565 the default decode format. HeaderLoaderFactory
 * wraps Glide's own GlideUrl loader in a UrlHeaderLoader, which uses the string unchanged as both
 * URL and cache key and attaches the shared HEADERS.
 */
package com.velbetro.sayhi;

import android.content.Context;

import com.bumptech.glide.Glide;

import java.io.InputStream;

import com.bumptech.glide.load.DecodeFormat;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

public class MyAppGlideModule extends com.bumptech.glide.module.AppGlideModule {
    @Override
    public void registerComponents(Context context, Glide glide, com.bumptech.glide.Registry registry) {
        super.registerComponents(context, glide, registry);

        // Register the InputStream loader with the header decorator
        registry.replace(
                String.class,
                InputStream.class,
                new UrlHeaderLoader.HeaderLoaderFactory());
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // Returning false stops Glide from also reading GlideModule entries from the manifest, so
        // only this module's settings apply.
        return false;
    }


    @Override
    public void applyOptions(Context context, com.bumptech.glide.GlideBuilder builder) {
        // RGB_565 takes 2 bytes per pixel instead of 4 for ARGB_8888, which halves bitmap memory
        // but drops alpha and some colour depth; "prefer" lets Glide fall back where needed.
        builder.setDefaultRequestOptions(new com.bumptech.glide.request.RequestOptions().format(DecodeFormat.PREFER_RGB_565));
    }

    private static class UrlHeaderLoader
            extends com.bumptech.glide.load.model.stream.BaseGlideUrlLoader {

        public static class HeaderLoaderFactory implements ModelLoaderFactory {
            @Override
            public ModelLoader build(MultiModelLoaderFactory multiFactory) {
                // The actual network fetch is delegated to whatever loader is registered for
                // GlideUrl to InputStream. This class only supplies the URL and the headers.
                return new UrlHeaderLoader(
                        multiFactory.build(com.bumptech.glide.load.model.GlideUrl.class, InputStream.class));
            }

            @Override
            public void teardown() {
            }
        }

        /**
         * A single immutable header set is built once and returned for every request.
         */
        public static final com.bumptech.glide.load.model.Headers HEADERS =
                new com.bumptech.glide.load.model.LazyHeaders.Builder().addHeader("User-Agent", "v8").build();

        public UrlHeaderLoader(ModelLoader urlLoader) {
            super(urlLoader);
        }

        @Override
        public boolean handles(Object model) {
            // The model is cast without a check, because the module registers this loader only for
            // String models.
            return handles((String) model);
        }

        @Override
        protected String getUrl(
                Object model, int width, int height, com.bumptech.glide.load.Options options) {
            // Width, height and options are ignored, so one URL requested at different sizes
            // resolves to the same string.
            return buildCacheKey((String) model, width, height, options);
        }

        @Override
        protected com.bumptech.glide.load.model.Headers getHeaders(
                Object model, int width, int height, com.bumptech.glide.load.Options options) {
            return buildHeaders((String) model, width, height, options);
        }

        protected com.bumptech.glide.load.model.Headers buildHeaders(
                String model, int width, int height, com.bumptech.glide.load.Options options) {
            return
                    HEADERS;
        }

        protected String buildCacheKey(
                String model, int width, int height, com.bumptech.glide.load.Options options) {
            return model;
        }

        public boolean handles(String url) {
            // Returning true claims every String model, including strings that are not http URLs,
            // for the GlideUrl path.
            return (true);
        }
    }
}
