package com.Tortera.hindiasongs;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{
	@Override
	public final void a(GlideBuilder builder)
	{
		// Favours full colour with alpha over the smaller memory use of lower-bit formats.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
