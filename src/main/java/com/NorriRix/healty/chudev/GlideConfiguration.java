/*
 * A Glide module that asks Glide to prefer ARGB_8888 when decoding images, and adds no components
 * of its own.
 */
package com.NorriRix.healty.chudev;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule {

	@Override
	public void applyOptions(Context context, GlideBuilder builder) {
		// ARGB_8888 takes four bytes per pixel and keeps alpha.
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public void registerComponents(Context context, Glide glide) {
	}
}
