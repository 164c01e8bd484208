/*
 * Turns the image by building, on every draw, a 3-D rotation matrix from a Camera. The matrix is
 * applied to the canvas about the image's centre, and then Image draws the bitmap through it.
 */
package com.sonyericsson.advancedwidget.music.uicomponent;

import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;

/** An image turned in 3-D about its centre. */
public class RotatingImage extends Image {
    private final Camera mCamera = new Camera();
    private final Matrix mMatrix = new Matrix();
    private float mRotationX;
    private float mRotationY;
    private float mRotationZ;

    public RotatingImage(Bitmap bitmap) {
        super(bitmap);
    }

    /** Angles in degrees about the x, y and z axes. */
    public void setRotation(float x, float y, float z) {
        mRotationX = x;
        mRotationY = y;
        mRotationZ = z;
    }

    @Override
    public void onDraw(Canvas canvas, float x, float y) {
        mCamera.save();
        mCamera.rotateX(mRotationX);
        mCamera.rotateY(mRotationY);
        mCamera.rotateZ(mRotationZ);
        // The camera's state is saved and restored around the rotations, so the angles never pile
        // up from one frame to the next.
        mCamera.getMatrix(mMatrix);
        mCamera.restore();
        float centerX = x + mWidth * 0.5f;
        float centerY = y + mHeight * 0.5f;
        // The camera rotates about the origin, so the matrix first moves the image's centre to the
        // origin and afterwards moves it back. Without this, the art would swing about the canvas
        // corner.
        mMatrix.preTranslate(-centerX, -centerY);
        mMatrix.postTranslate(centerX, centerY);
        canvas.save();
        canvas.concat(mMatrix);
        super.onDraw(canvas, x, y);
        canvas.restore();
    }
}
