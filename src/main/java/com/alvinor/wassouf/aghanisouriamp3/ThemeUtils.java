/*
 * Resolves theme attributes. getThemeResId reads a style reference from the context's theme.
 * obtainTheme builds a copy of that theme with the style layered on top. The colour getters read
 * one attribute from a theme, with a fallback.
 */
package com.alvinor.wassouf.aghanisouriamp3;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads themes and colours from theme attributes.
 */
public class ThemeUtils {
	/**
	 * @return The theme resource an attribute of the context's theme points at, or 0.
	 */
	static int getThemeResId(Context context, int attrResId) {
		TypedValue value = new TypedValue();
		// resolveAttribute returns false when the theme lacks the attribute, which gives 0 here.
		return context.getTheme().resolveAttribute(attrResId, value, true) ? value.resourceId : 0;
	}

	static Resources.Theme obtainTheme(Context context, int themeResId) {
		Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		// force=true lets the style override attributes the copied theme already sets.
		theme.applyStyle(themeResId, true);
		return theme;
	}

	static int getTextColor(Resources.Theme theme) {
		return resolveColor(theme, android.R.attr.textColorPrimary, Color.BLACK);
	}

	static int getSecondaryTextColor(Resources.Theme theme, int fallbackColor) {
		return resolveColor(theme, android.R.attr.textColorSecondary, fallbackColor);
	}

	static int getColor(Context context, int attrResId) {
		return resolveColor(context.getTheme(), attrResId, Color.BLACK);
	}

	private static int resolveColor(Resources.Theme theme, int attrResId, int fallbackColor) {
		TypedArray array = theme.obtainStyledAttributes(new int[]{attrResId});
		int color = array.getColor(0, fallbackColor);
		// Recycled before returning, since a typed array must not be used after recycle.
		array.recycle();
		return color;
	}
}
