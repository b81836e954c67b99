/*
 * Glide module that tells Glide to prefer 32-bit ARGB_8888 bitmaps when decoding; it registers no
 * components of its own.
 */
package com.evvezo.droid.karaoke.nike.ardila;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * No code refers to this class; Glide creates GlideModule implementations itself.
 */
@SuppressWarnings("unused")
public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // pref 32 bits per bitmap
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Intentionally empty, so no custom loaders or encoders are added.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
