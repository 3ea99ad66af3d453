/*
 * Paints a black stroke around text glyphs, keeping the text colour's alpha, either for the view's
 * own layout (draw) or for a layout the renderer supplies (drawLayout). The width is held in dp,
 * limited to 0..4, and turned into pixels by getOuterWidthPx. The stroke is twice that width so
 * half lies outside each glyph. drawLayout borrows the layout's own paint, changes it for the
 * stroke, and restores it from savedPaint in a finally block. The setters invalidate the view only
 * when the value changes.
 */
package com.talnelor.remote;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextPaint;
import android.widget.TextView;

final class TextOutline {
    /**
     * SRC_IN keeps each pixel's alpha and replaces its colour with opaque black.
     */
    private static final PorterDuffColorFilter BLACK =
            new PorterDuffColorFilter(0xff000000, PorterDuff.Mode.SRC_IN);

    private final TextPaint savedPaint = new TextPaint();
    /**
     * Used when compositing a layer, so colours set inside the layer's drawing come out black as
     * well.
     */
    private final Paint blackLayerPaint = new Paint();
    private boolean enabled = true;
    private float widthDp = 1f;

    TextOutline() {
        blackLayerPaint.setColorFilter(BLACK);
    }

    void setEnabled(TextView owner, boolean value) {
        if (enabled == value) {
            return;
        }
        enabled = value;
        owner.invalidate();
    }

    boolean isEnabled() {
        return enabled;
    }

    float getWidthDp() {
        return widthDp;
    }

    void setWidthDp(TextView owner, float value) {
        if (!Float.isFinite(value) || value < 0f || value > 4f) {
            throw new IllegalArgumentException("Outline width must be finite and between 0 and 4 dp");
        }
        if (widthDp == value) {
            return;
        }
        widthDp = value;
        owner.invalidate();
    }

    void draw(Canvas canvas, TextView owner) {
        Layout layout = owner.getLayout();
        // Nothing is drawn when disabled, at zero width, before the view has a layout, or for
        // empty text; the hint is never outlined here.
        if (!enabled || widthDp <= 0f || layout == null || owner.getText().length() == 0) {
            return;
        }
        int saved = canvas.save();
        try {
            // Widen the text clip by the stroke half-width so the outline is not cut off.
            float margin = getOuterWidthPx(owner);
            canvas.clipRect(
                    owner.getScrollX() + owner.getCompoundPaddingLeft() - margin,
                    owner.getScrollY() + owner.getExtendedPaddingTop() - margin,
                    owner.getScrollX() + owner.getWidth() - owner.getCompoundPaddingRight() + margin,
                    owner.getScrollY() + owner.getHeight() - owner.getExtendedPaddingBottom()
                            + margin);
            // Moves the origin to the layout's top-left so layout.draw lines up with the view's
            // own text.
            canvas.translate(owner.getCompoundPaddingLeft(), owner.getTotalPaddingTop());
            drawLayout(canvas, owner, layout, 1f, owner.getCurrentTextColor());
        } finally {
            canvas.restoreToCount(saved);
        }
    }

    float getOuterWidthPx(TextView owner) {
        // Returns zero when disabled, so the renderer reserves no outline margin.
        return enabled ? widthDp * owner.getResources().getDisplayMetrics().density : 0f;
    }

    void drawLayout(Canvas canvas, TextView owner, Layout layout, float canvasScale, int color) {
        if (!enabled || widthDp <= 0f) {
            return;
        }
        TextPaint paint = layout.getPaint();
        savedPaint.set(paint);
        int blackLayer = -1;
        try {
            // Only the alpha of the requested colour survives, so a half-transparent text gets a
            // half-transparent outline.
            paint.setColor(Color.argb(Color.alpha(color), 0, 0, 0));
            paint.drawableState = owner.getDrawableState();
            paint.setStyle(Paint.Style.STROKE);
            // Divided by the canvas scale so the on-screen width stays fixed: 3 px outer at scale
            // 0.8 gives a 7.5-unit stroke, 6 px after scaling, with 3 px outside the glyph.
            paint.setStrokeWidth(getOuterWidthPx(owner) * 2f / canvasScale);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.clearShadowLayer();
            // With spans or a filter already on the paint, the drawn colour can differ from the
            // paint's own, so the whole pass is composited through the black layer.
            if (layout.getText() instanceof Spanned || savedPaint.getColorFilter() != null) {
                // Preserve spans, but force their foregrounds to the neutral black outline path.
                blackLayer = canvas.saveLayer(null, blackLayerPaint);
            }
            paint.setColorFilter(BLACK);
            layout.draw(canvas);
        } finally {
            if (blackLayer >= 0) {
                canvas.restoreToCount(blackLayer);
            }
            // Restores the original paint so the following fill pass draws with the real colour,
            // style and shadow.
            paint.set(savedPaint);
        }
    }
}
