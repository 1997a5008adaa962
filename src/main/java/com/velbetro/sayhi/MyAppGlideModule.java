package com.velbetro.sayhi;

import android.content.Context;

import com.bumptech.glide.c_2;

import java.io.InputStream;

import q3.b_2;

import w3.m_2;
import w3.n_2;
import w3.q_2;

/**
 * Glide module that swaps the loader for String models and lowers the default bitmap format. Image
 * loads in the app go through the hooks below.
 */
public class MyAppGlideModule extends g4.a_2 {
    @Override
    public void a(Context context, c_2 glide, com.bumptech.glide.j_2 registry) {
        super.a(context, glide, registry);

        // Register the InputStream loader with the header decorator
        registry.r(
                String.class,
                InputStream.class,
                new UrlHeaderLoader.HeaderLoaderFactory());
    }

    @Override
    public boolean c() {
        return false;
    }


    @Override
    public void b(Context context, com.bumptech.glide.d_2 builder) {
        // PREFER_RGB_565 asks for 2 bytes per pixel instead of 4 for ARGB_8888. Images with
        // transparency may still decode with alpha.
        builder.c((i4.h_2) new i4.h_2().i(b_2.PREFER_RGB_565));
    }

    private static class UrlHeaderLoader
            extends x3.a_2 {

        public static class HeaderLoaderFactory implements n_2 {
            @Override
            public m_2 c(q_2 multiFactory) {
                return new UrlHeaderLoader(
                        multiFactory.d(w3.g_2.class, InputStream.class));
            }

            @Override
            public void a() {
            }
        }

        /**
         * Built once and shared by every request, so each image fetch sends the same User-Agent
         * value.
         */
        public static final w3.h_2 HEADERS =
                new w3.j_2.a_2().a("User-Agent", "v8").c();

        public UrlHeaderLoader(m_2 urlLoader) {
            super(urlLoader);
        }

        @Override
        public boolean a(Object model) {
            // The cast relies on the loader being registered only for String.class models.
            return handles((String) model);
        }

        @Override
        protected String f(
                Object model, int width, int height, q3.h_2 options) {
            return buildCacheKey((String) model, width, height, options);
        }

        @Override
        protected w3.h_2 e(
                Object model, int width, int height, q3.h_2 options) {
            return buildHeaders((String) model, width, height, options);
        }

        protected w3.h_2 buildHeaders(
                String model, int width, int height, q3.h_2 options) {
            return
                    HEADERS;
        }

        protected String buildCacheKey(
                String model, int width, int height, q3.h_2 options) {
            // The cache key is the URL alone. The same URL at different sizes or options shares
            // one key.
            return model;
        }

        public boolean handles(String url) {
            // Claims every String model, so no other String loader registered later gets a chance.
            return (true);
        }
    }
}
