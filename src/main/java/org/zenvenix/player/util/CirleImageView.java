/*
 * Draws the view's image through a circular clip: each draw rebuilds one reused path as a circle
 * and clips the canvas to it before the normal image drawing.
 */
package org.zenvenix.player.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that draws its image clipped to the largest circle centred in the view.
 */
public class CirleImageView extends AppCompatImageView {

    private final Path clipPath = new Path();

    public CirleImageView(Context context) {
        super(context);
    }

    public CirleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CirleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // addCircle appends to the path, so without this reset the circles from earlier draws
        // would pile up; a 200×100 view gives centre (100, 50) and radius 50.
        clipPath.reset();
        clipPath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        int saveCount = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        // Restoring undoes the clip, so drawing done after this method is not cut to the circle.
        canvas.restoreToCount(saveCount);
    }
}
