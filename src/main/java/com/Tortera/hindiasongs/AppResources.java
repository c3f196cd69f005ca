package com.Tortera.hindiasongs;

/** Hands the generated styleable arrays to the views that read them. */
final class AppResources {
	static final class Styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
