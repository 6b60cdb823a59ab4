package com.mivorio.dev841869.app994360;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * A custom configuration for Glide.
 */

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    /**
     * The builder is changed in place; nothing is returned.
     */
    @Override
    public final void a(GlideBuilder gb) {
        // use ARGB_8888 as the preferred bitmap format
        gb.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
