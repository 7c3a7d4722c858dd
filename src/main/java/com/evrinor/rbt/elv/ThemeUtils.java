package com.evrinor.rbt.elv;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and references out of themes.
 */
final class ThemeUtils {
	static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		// References are followed. When the value came from a colour resource, that resource is
		// read; otherwise data holds the literal colour.
		return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
	}

	/** The resource the attribute points at, or 0. */
	static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Not followed, so data holds the id the attribute names rather than its value.
		return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
	}

	/** The primary and secondary text colours of a theme. */
	static int[] getThemeColors(Context context, int themeRes) {
		TypedArray a = context.obtainStyledAttributes(themeRes,
				new int[] {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
		// 0 for an attribute the theme lacks. The array is recycled once both are read.
		int[] colors = {a.getColor(0, 0), a.getColor(1, 0)};
		a.recycle();
		return colors;
	}

	static int getPrimaryColor(int[] colors) {
		return colors[0];
	}

	static int getSecondaryColor(int[] colors, int fallback) {
		// 0 counts as unset, so a fully transparent black secondary colour falls back as well.
		return colors[1] != 0 ? colors[1] : fallback;
	}
}
