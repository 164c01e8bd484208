/*
 * Wraps a nine-patch drawable loaded from resources as a component. On each draw the drawable's
 * bounds are set to the component's rectangle, rounded to whole pixels, and then it is drawn.
 * createBitmap renders the drawable once, at the current size, into an off-screen bitmap whose
 * top-left corner is the origin.
 */
package com.sonyericsson.advancedwidget.music.uicomponent;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

/** A nine-patch drawable stretched to the component's size; its own size at first. */
public class NinePatchImage extends Component {
    private final NinePatchDrawable mDrawable;

    public NinePatchImage(Resources res, int resourceId) {
        mDrawable = (NinePatchDrawable)res.getDrawable(resourceId, null);
        setSize(mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
    }

    /** Sizes the image so that the area inside the drawable's padding is width x height. */
    public void setContentSize(float width, float height) {
        Rect padding = new Rect();
        mDrawable.getPadding(padding);
        // For example, padding of 4 on the left, 4 on the right, 2 on top and 2 below, with
        // content of 100 x 20, gives a 108 x 24 image.
        setSize(width + padding.left + padding.right, height + padding.top + padding.bottom);
    }

    public Paint getPaint() {
        return mDrawable.getPaint();
    }

    public Bitmap createBitmap() {
        // The size is rounded to whole pixels and kept at 1 x 1 or more, because
        // Bitmap.createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(mWidth)),
                Math.max(1, Math.round(mHeight)), Bitmap.Config.ARGB_8888);
        onDraw(new Canvas(bitmap), 0, 0);
        return bitmap;
    }

    @Override
    public void onDraw(Canvas canvas, float x, float y) {
        mDrawable.setBounds(Math.round(x), Math.round(y), Math.round(x + mWidth),
                Math.round(y + mHeight));
        mDrawable.setAlpha(mAlpha);
        mDrawable.draw(canvas);
    }
}
