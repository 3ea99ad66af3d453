/*
 * Adds an optional text outline and content rotation to a TextView by delegating to a TextOutline
 * and a TextContentRenderer. When rotation is zero, the outline is drawn first and the standard
 * text goes on top. Otherwise the standard drawing runs inside a saved, clipped canvas state, and
 * the renderer then paints the content together with the outline.
 */
package com.talnelor.remote;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.TextView;

public final class OutlineTextView extends TextView {
    private final TextOutline outline = new TextOutline();
    private final TextContentRenderer content = new TextContentRenderer();

    public OutlineTextView(Context context) {
        super(context);
    }

    public void setOutlineEnabled(boolean enabled) {
        outline.setEnabled(this, enabled);
    }

    public boolean isOutlineEnabled() {
        return outline.isEnabled();
    }

    public void setOutlineWidthDp(float width) {
        outline.setWidthDp(this, width);
    }

    public float getOutlineWidthDp() {
        return outline.getWidthDp();
    }

    public void setContentRotation(int degrees) {
        content.setRotation(this, degrees);
    }

    public int getContentRotation() {
        return content.getRotation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (content.getRotation() == 0) {
            outline.draw(canvas, this);
            super.onDraw(canvas);
            return;
        }
        // The saved state is restored in finally, so clipping from clipNativeText never reaches
        // content.draw or later drawing.
        int saved = canvas.save();
        try {
            content.clipNativeText(canvas, this);
            super.onDraw(canvas);
        } finally {
            canvas.restoreToCount(saved);
        }
        content.draw(canvas, this, outline);
    }
}
