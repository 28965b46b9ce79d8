package com.mivorio.dev783800.app1072122;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Decoded images then cost four bytes per pixel, so 1000x1000 takes 4,000,000 bytes.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    @Override
    public final void a(f_2 builder) {

        // Standard Android color format. This is the best option for transparency, but uses a large amount of memory.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
