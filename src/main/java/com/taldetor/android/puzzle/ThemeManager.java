/*
 * Holds a theme choice, def by default, plus a text color; init sets that color from the
 * solid_white resource whatever the theme is.
 */
package com.taldetor.android.puzzle;

import android.content.Context;
import android.graphics.Color;

import com.taldetor.android.R;

public class ThemeManager {
	
	enum ThemeType {
		def,
		kiddy,
		girly
	}

	static final String defaultTheme = "default";
	static final String kidTheme = "kiddy";
	static final String girlyTheme = "girly";
	
	ThemeType currentTheme = ThemeType.def;
	
	int textColor = Color.WHITE;
	
	void init(Context c) {
		switch (currentTheme) {
		}
		textColor = c.getResources().getColor(R.color.solid_white);
	}
	
}
