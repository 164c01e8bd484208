package com.sonyericsson.advancedwidget.music;

import android.graphics.Bitmap;

import com.sonyericsson.advancedwidget.music.uicomponent.Image;

/**
 * A transport button: it shows its released image, and its pressed image while pressed.
 * Subclasses override onClick.
 */
public class MusicWidgetButton extends Image {
    private final MusicWidgetView mView;
    private Bitmap mReleasedBitmap;
    private Bitmap mPressedBitmap;

    public MusicWidgetButton(MusicWidgetView view, Bitmap released, Bitmap pressed) {
        super(released);
        mView = view;
        mReleasedBitmap = released;
        mPressedBitmap = pressed;
    }

    /** Replaces both images and shows the one for the present state. */
    public void setStateImages(Bitmap released, Bitmap pressed) {
        mReleasedBitmap = released;
        mPressedBitmap = pressed;
        updateImage();
    }

    public void updateImage() {
        setBitmap(mPressed ? mPressedBitmap : mReleasedBitmap);
        mView.postInvalidate();
    }

    public void setTouchPadding(float padding) {
        mTouchPadding = padding;
    }

    @Override
    public void onPress(float x, float y) {
        updateImage();
    }

    @Override
    public void onRelease(float x, float y) {
        updateImage();
    }
}
