package com.NorriRix.healty.chudev;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide setup that asks for the ARGB_8888 decode format.
 */
public class GlideConfiguration implements a {

	@Override
	public final void a(GlideBuilder builder) {
		// Four bytes per pixel, with full colour and alpha.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
