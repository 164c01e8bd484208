package com.sonyericsson.advancedwidget.music;

import android.graphics.Bitmap;

import com.sonyericsson.advancedwidget.music.uicomponent.RotatingImage;

/**
 * The album art, as big as the art. Its turn and zoom apply to the art alone; children, such as
 * the focus highlight, are drawn over it. A tap calls onClick.
 */
public class AlbumArtButton extends RotatingImage {
    private final MusicWidgetView mView;

    public AlbumArtButton(MusicWidgetView view, Bitmap art) {
        super(art);
        mView = view;
    }

    public Bitmap getImage() {
        return getBitmap();
    }

    public void setImage(Bitmap art) {
        setBitmap(art);
        mView.postInvalidate();
    }
}
