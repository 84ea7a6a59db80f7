package de.velbefen.epaper.android.base.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A simple ImageView that scales the image from the top left corner, so that image information starting
 * from the top border of the image is never cropped. The aspect ratio of the image stays untouched.
 */
public class TopCropedImageView extends ImageView {

    public TopCropedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public TopCropedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TopCropedImageView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // The matrix set in setFrame is only applied with the MATRIX scale type. Other scale types
        // compute their own matrix.
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // Without an image there is nothing to scale.
        if (getDrawable() == null) {
            return super.setFrame(l, t, r, b);
        }

        float frameWidth = r - l;
        float frameHeight = b - t;

        Matrix matrix = getImageMatrix();
        float scaleFactorWidth = frameWidth / getDrawable().getIntrinsicWidth();
        float scaleFactorHeight = frameHeight / getDrawable().getIntrinsicHeight();

        float scaleFactor;
        // The larger factor makes the image cover the whole frame, and the overflow is cut at the
        // right or bottom. E.g. frame 400x300, image 200x100: factors 2 and 3, so the image is
        // scaled 3 times to 600x300.
        if (scaleFactorHeight > scaleFactorWidth) {
            scaleFactor = scaleFactorHeight;
        } else {
            scaleFactor = scaleFactorWidth;
        }

        // The pivot at 0,0 keeps the top-left corner fixed.
        matrix.setScale(scaleFactor, scaleFactor, 0, 0);
        setImageMatrix(matrix);

        return super.setFrame(l, t, r, b);
    }
}
