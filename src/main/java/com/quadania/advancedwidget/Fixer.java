/*
 * Logs a dimension, then clamps it into the range 0 to 1000.
 */
package com.quadania.advancedwidget;

import android.util.Log;

public class Fixer {

	public static int updateDimension(int d)
	{
		Log.d("dimension", d+"");
		if (d < 0) d = 0;
		if (d > 1000) d = 1000;
		return d;
	}
}
