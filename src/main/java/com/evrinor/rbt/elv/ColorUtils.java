/*
 * Resolves the theme's colorPrimary and formats a colour as #RRGGBB.
 */
package com.evrinor.rbt.elv;

import android.content.Context;

/**
 * The app's colour and its name.
 */
final class ColorUtils {
	static int getListenerColor(Context context) {
		return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
	}

	static String getColorName(Context context, int color) {
		// Alpha is masked off, so 0xFF3366CC gives #3366CC.
		return String.format("#%06X", color & 0xFFFFFF);
	}
}
