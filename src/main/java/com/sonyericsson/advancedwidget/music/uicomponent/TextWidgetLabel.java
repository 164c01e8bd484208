/*
 * Draws text through an off-screen TextView that is never attached to a window. fitText measures
 * the view with no limits and sizes the component to the result. onDraw measures and lays out the
 * view at exactly the component's rounded size, then draws it translated to (x, y) and clipped to
 * that rectangle. Changes to colour or shadow do not resize the label.
 */
package com.sonyericsson.advancedwidget.music.uicomponent;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A single line of text. Setting the text or its size makes the label as wide as the text and as
 * high as a line; a narrower size cuts the text.
 */
public class TextWidgetLabel extends Component {
    public final TextView mTextView;

    public TextWidgetLabel(Context context) {
        mTextView = new TextView(context);
        mTextView.setSingleLine(true);
        mTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        fitText();
    }

    public void setText(String text) {
        mTextView.setText(text);
        fitText();
    }

    public void setText(Resources res, int resourceId) {
        setText(res.getString(resourceId));
    }

    public void setTextSize(float pixels) {
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixels);
        fitText();
    }

    public float getTextSize() {
        return mTextView.getTextSize();
    }

    public void setTextColor(int color) {
        mTextView.setTextColor(color);
    }

    public void setTextShadow(float radius, float dx, float dy, int color) {
        mTextView.setShadowLayer(radius, dx, dy, color);
    }

    private void fitText() {
        // UNSPECIFIED in both directions gives the text's natural single-line width and the height
        // of one line, and these become the component's size.
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        mTextView.measure(unspecified, unspecified);
        setSize(mTextView.getMeasuredWidth(), mTextView.getMeasuredHeight());
    }

    @Override
    public void onDraw(Canvas canvas, float x, float y) {
        int width = Math.round(mWidth);
        int height = Math.round(mHeight);
        // EXACTLY at the component's size lets a size set later through setSize override the
        // natural one, and the clip then cuts off anything drawn past it.
        mTextView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        mTextView.layout(0, 0, width, height);
        canvas.save();
        canvas.translate(x, y);
        canvas.clipRect(0, 0, width, height);
        mTextView.draw(canvas);
        canvas.restore();
    }
}
