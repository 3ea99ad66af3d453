/*
 * A custom view paints a circular capture control entirely in onDraw: an outer ring, then an inner
 * disc or, while recording, a rounded square, plus an arc outside the ring while busy. The setters
 * invalidate only when their value actually changes, so repeated calls with the same state cause
 * no redraw.
 */
package com.talnelor.remote;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/** 轻量级自绘拍照键。 */
public final class ShutterButton extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean videoMode;
    private boolean recording;
    private boolean busy;

    public ShutterButton(Context context) {
        super(context);
        setClickable(true);
        setFocusable(true);
        // At density 2.625 this 48 dp minimum is 126 px.
        setMinimumWidth(dp(48));
        setMinimumHeight(dp(48));
        setContentDescription("拍照");
    }

    /**
     * Rounds to whole pixels, so dp(2.5f) at density 2 gives 5.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public void setVideoMode(boolean video) {
        if (videoMode != video) { videoMode = video; invalidate(); }
    }

    public void setRecording(boolean active) {
        if (recording != active) { recording = active; invalidate(); }
    }

    public void setBusy(boolean value) {
        if (busy != value) { busy = value; invalidate(); }
    }

    @Override public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The ring radius is 43% of the shorter side, at most what leaves room for the busy arc
        // outside it, and shrinks 4% while pressed; a 126 px view gives 48.0, or 46.1 when pressed.
        float radius = Math.min(Math.min(getWidth(), getHeight()) * 0.43f,
                Math.min(cx, cy) - dp(4) - dp(3) / 2f);
        if (isPressed()) radius *= 0.96f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2.5f));
        paint.setColor(isFocused() ? 0xFFAAD8BE : 0xFFF8F8F8);
        canvas.drawCircle(cx, cy, radius, paint);

        paint.setStyle(Paint.Style.FILL);
        // Red fill marks video mode or active recording; otherwise the fill is white.
        paint.setColor((videoMode || recording) ? 0xFFFF4848 : 0xFFF8F8F8);
        if (recording) {
            // The stop square's side is 0.86 of the ring radius, centred on the view.
            float side = radius * 0.86f;
            canvas.drawRoundRect(new RectF(cx - side / 2, cy - side / 2,
                    cx + side / 2, cy + side / 2), dp(4), dp(4), paint);
        } else {
            canvas.drawCircle(cx, cy, radius - dp(6), paint);
        }

        if (busy) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(3));
            paint.setColor(0xFF666666);
            // The busy arc sits 4 dp outside the ring and sweeps 250 degrees clockwise from the
            // top, leaving a gap.
            float gap = dp(4);
            canvas.drawArc(new RectF(cx - radius - gap, cy - radius - gap,
                    cx + radius + gap, cy + radius + gap), -90, 250, false, paint);
        }
    }

    @Override public boolean performClick() {
        return super.performClick();
    }
}
