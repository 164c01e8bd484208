package com.sonyericsson.advancedwidget.music.uicomponent;

import android.graphics.Canvas;
import android.view.MotionEvent;

/** A group of components; it takes no touch itself but offers it to its children. */
public class Container extends Component {

    public Container() {
    }

    public Container(float width, float height) {
        setSize(width, height);
    }

    public void draw(Canvas canvas) {
        drawTree(canvas, getX(0), getY(0));
    }

    /** Offers the event to the children, the last added first. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mVisible) {
            for (int i = mChildren.size() - 1; i >= 0; i--) {
                if (mChildren.get(i).dispatchTouchEvent(event)) {
                    return true;
                }
            }
        }
        return false;
    }
}
