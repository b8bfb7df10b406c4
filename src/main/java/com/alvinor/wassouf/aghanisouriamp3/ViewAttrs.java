package com.alvinor.wassouf.aghanisouriamp3;

/**
 * The styleable attribute arrays of the app's custom views, as aapt orders them.
 */
public class ViewAttrs {
	public static class Styleable {
		/**
		 * Indices: 0 adjust, 1 heightRatio, 2 parentId, 3 widthRatio.
		 */
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
