package com.obletra.elavemmusica;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Allows the app to modify Glide configuration
 */

public class GlideConfiguration implements a {

    @Override
    public final void a(GlideBuilder builder) {
        // ARGB_8888 keeps full color at four bytes per pixel, twice the memory of RGB_565.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
