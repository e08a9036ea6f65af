package us.belberen.westernsaharamaps;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Applied when Glide builds its configuration.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Asks Glide to prefer full 32-bit ARGB_8888 decoding for bitmaps.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
