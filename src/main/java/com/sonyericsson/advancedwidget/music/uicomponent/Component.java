package com.sonyericsson.advancedwidget.music.uicomponent;

import android.graphics.Canvas;
import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * A rectangle of the widget's face. Its position is where its pivot point sits, measured in its
 * parent's coordinates from the parent's centre; the pivot is a fraction of its size.
 */
public class Component {
    protected Component mParent;
    protected final ArrayList<Component> mChildren = new ArrayList<Component>();

    protected float mX;
    protected float mY;
    protected float mWidth;
    protected float mHeight;
    protected float mPivotX = 0.5f;
    protected float mPivotY = 0.5f;
    protected float mMargin;
    protected float mTouchPadding;
    protected float mScaling = 1.0f;
    protected int mAlpha = 255;
    protected boolean mVisible = true;
    protected boolean mPressed;
    private boolean mPreventLayoutMirroring;

    public void addChild(Component child) {
        child.mParent = this;
        mChildren.add(child);
    }

    public void setSize(float width, float height) {
        mWidth = width;
        mHeight = height;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    public void setPosition(float x, float y) {
        mX = x;
        mY = y;
    }

    public void setPosition(float x, float y, float pivotX, float pivotY) {
        setPivotPoint(pivotX, pivotY);
        setPosition(x, y);
    }

    public void setPivotPoint(float pivotX, float pivotY) {
        mPivotX = pivotX;
        mPivotY = pivotY;
    }

    public void setMargin(float margin) {
        mMargin = margin;
    }

    /** The point at fraction f of the width, in the parent's coordinates. */
    public float getX(float f) {
        return mX + (f - mPivotX) * mWidth;
    }

    public float getY(float f) {
        return mY + (f - mPivotY) * mHeight;
    }

    public float getInnerX(float f) {
        return getX(0) + mMargin + f * getInnerWidth();
    }

    public float getInnerY(float f) {
        return getY(0) + mMargin + f * getInnerHeight();
    }

    public float getInnerWidth() {
        return mWidth - 2 * mMargin;
    }

    public float getInnerHeight() {
        return mHeight - 2 * mMargin;
    }

    /**
     * Puts the pivot on other's point at (anchorX, anchorY): a sibling's edge point, or a point of
     * the parent's inner area when other is the parent.
     */
    public void layout(Component other, float anchorX, float anchorY) {
        if (other == mParent) {
            setPosition(other.getInnerX(anchorX) - other.getX(0.5f),
                    other.getInnerY(anchorY) - other.getY(0.5f));
        } else {
            setPosition(other.getX(anchorX), other.getY(anchorY));
        }
    }

    public void layout(Component other, float anchorX, float anchorY, float pivotX, float pivotY) {
        setPivotPoint(pivotX, pivotY);
        layout(other, anchorX, anchorY);
    }

    public void layoutInside(Container container, float anchorX, float anchorY, float pivotX,
            float pivotY) {
        layout(container, anchorX, anchorY, pivotX, pivotY);
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setAlpha(int alpha) {
        mAlpha = alpha;
    }

    public void setScaling(float scaling) {
        mScaling = scaling;
    }

    public void setPreventLayoutMirroring(boolean prevent) {
        mPreventLayoutMirroring = prevent;
    }

    /** Flips every child's x and horizontal pivot about this component's centre, recursively. */
    public void mirrorLayout() {
        for (Component child : mChildren) {
            if (!child.mPreventLayoutMirroring) {
                child.mX = -child.mX;
                child.mPivotX = 1 - child.mPivotX;
            }
            child.mirrorLayout();
        }
    }

    /** Left edge on the View. The root's position is in the View's own pixels. */
    protected float getLeft() {
        return mParent == null ? getX(0) : mParent.getLeft() + mParent.mWidth * 0.5f + getX(0);
    }

    protected float getTop() {
        return mParent == null ? getY(0) : mParent.getTop() + mParent.mHeight * 0.5f + getY(0);
    }

    /** Draws this component, scaled about its centre, top-left at (x, y), then its children. */
    protected void drawTree(Canvas canvas, float x, float y) {
        if (!mVisible) {
            return;
        }
        canvas.save();
        canvas.scale(mScaling, mScaling, x + mWidth * 0.5f, y + mHeight * 0.5f);
        onDraw(canvas, x, y);
        canvas.restore();
        for (Component child : mChildren) {
            child.drawTree(canvas, x + mWidth * 0.5f + child.getX(0),
                    y + mHeight * 0.5f + child.getY(0));
        }
    }

    /** Draws this component alone with its top-left corner at (x, y). */
    public void onDraw(Canvas canvas, float x, float y) {
    }

    /** Takes a touch in the View's coordinates; returns whether this component took it. */
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!mVisible) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        float left = getLeft() - mTouchPadding;
        float top = getTop() - mTouchPadding;
        boolean inside = x >= left && x <= left + mWidth + 2 * mTouchPadding && y >= top
                && y <= top + mHeight + 2 * mTouchPadding;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (inside) {
                    mPressed = true;
                    onPress(x, y);
                }
                return inside;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mPressed) {
                    return false;
                }
                mPressed = false;
                onRelease(x, y);
                if (inside && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    onClick(x, y);
                }
                return true;
            default:
                return mPressed;
        }
    }

    public void onPress(float x, float y) {
    }

    public void onRelease(float x, float y) {
    }

    public void onClick(float x, float y) {
    }
}
