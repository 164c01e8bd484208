/*
 * Holds a bitmap and draws it into the component's rectangle with one paint and one destination
 * rectangle that are reused, so a draw allocates nothing. Setting a bitmap resizes the component
 * to the bitmap's pixel size.
 */
package com.sonyericsson.advancedwidget.music.uicomponent;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/** A bitmap, drawn stretched to the component's size, which is the bitmap's own when set. */
public class Image extends Component {
    private final Paint mPaint = new Paint();
    private final RectF mDestination = new RectF();
    private Bitmap mBitmap;

    public Image(Resources res, int resourceId) {
        this(BitmapFactory.decodeResource(res, resourceId));
    }

    public Image(Bitmap bitmap) {
        setBitmap(bitmap);
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        // The bitmap must not be null, since its size is read here, and any size set earlier by
        // setSize is replaced.
        setSize(bitmap.getWidth(), bitmap.getHeight());
    }

    public void setFiltering(boolean filtering) {
        mPaint.setFilterBitmap(filtering);
    }

    @Override
    public void onDraw(Canvas canvas, float x, float y) {
        // Alpha is copied on each draw because mAlpha can change between frames. The null source
        // rectangle stretches the whole bitmap into mDestination.
        mPaint.setAlpha(mAlpha);
        mDestination.set(x, y, x + mWidth, y + mHeight);
        canvas.drawBitmap(mBitmap, null, mDestination, mPaint);
    }
}
