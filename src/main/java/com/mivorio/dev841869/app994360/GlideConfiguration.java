package com.mivorio.dev841869.app994360;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * A custom configuration for Glide.
 */

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {

    /**
     * The builder is changed in place; nothing is returned.
     */
    @Override
    public final void applyOptions(Context context, GlideBuilder gb) {
        // use ARGB_8888 as the preferred bitmap format
        gb.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * The app registers no components of its own.
     */
    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
