package com.evvezo.droid.karaoke.nike.ardila;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

@SuppressWarnings("unused")
public class GlideConfiguration implements a {
    /**
     * Only this one builder field is set; the rest keep their values.
     */
    @Override
    public final void a(f_2 builder) {
        // pref 32 bits per bitmap
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
