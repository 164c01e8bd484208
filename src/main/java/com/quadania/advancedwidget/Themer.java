package com.quadania.advancedwidget;

import android.content.Context;

import com.sonyericsson.advancedwidget.music.R;

public class Themer {

	private static Context sContext;

	public static void setContext(Context context)
	{
		sContext = context;
	}

	/** The theme colour that tints the progress bar, its glow and the artist label. */
	public static int getThemeColorFromLauncher()
	{
		return sContext.getResources().getColor(R.color.walkman_orange, null);
	}
}
