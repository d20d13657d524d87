package com.mivorio.dev614087.app1011986;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder){
        // Asks Glide to decode bitmaps as ARGB_8888 and not a lower-memory format.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
