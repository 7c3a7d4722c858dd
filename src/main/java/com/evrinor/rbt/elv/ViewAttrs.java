package com.evrinor.rbt.elv;

/**
 * Attribute sets of the app's own views.
 */
final class ViewAttrs {
	static final class Styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
