/*
 * Gives the launcher's theme color and tints a drawable by drawing it through a lighting filter
 * onto a new ARGB_8888 bitmap of the same size.
 */
package com.sonyericsson.advancedwidget.music;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;

import com.quadania.advancedwidget.Themer;

public class ColorizeUtils {
	
	public static int getThemeColor(Resources res) {
		 return Themer.getThemeColorFromLauncher();
	 }
	
	public static Bitmap createColorizedBitmap(Resources res, int resource, int color) {
	     Bitmap originalBitmap = BitmapFactory.decodeResource(res, resource);
	     Bitmap bmOut = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
	     Paint paint = new Paint();
	     // Multiplies each RGB channel by the color's channel and adds nothing, so white pixels
	     // become the color and black stays black.
	     paint.setColorFilter(new LightingColorFilter(color,0));
	 
	     Canvas canvas = new Canvas(bmOut);
	     canvas.drawBitmap(originalBitmap, 0, 0, paint);
	 
	     return bmOut;
	}
}
