/*
 * Draws a TextView's text, or its hint when the text is empty, itself: turned by a multiple of 90
 * degrees and shrunk to fit the padded box. draw gathers the visible text and bounds and swaps
 * width and height for quarter turns. It rebuilds the cached StaticLayout through fit only when a
 * cache key changes, then moves, rotates and scales the canvas. A TextOutline strokes the layout
 * before the fill is drawn. clipNativeText removes the view's own text area from the clip so later
 * drawing skips it. setRotation clears the layout so the next draw rebuilds it.
 */
package com.talnelor.remote;

import android.graphics.Canvas;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.TransformationMethod;
import android.text.style.MetricAffectingSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Objects;

final class TextContentRenderer {
    /**
     * Upper bound on lines in any layout built here; quarter-turn layouts use it in place of the
     * view's maxLines.
     */
    private static final int MAX_REFLOW_LINES = 16;

    private final TextPaint paint = new TextPaint();
    /**
     * Copy of the paint used by the last fit, compared with equalsForTextMeasurement so font or
     * size changes force a rebuild.
     */
    private final TextPaint measuredPaint = new TextPaint();
    private StaticLayout layout;
    private float scale = 1f;
    private int rotation;
    /**
     * These cached fields form the key that draw compares to decide whether the layout must be
     * rebuilt.
     */
    private Layout cachedNativeLayout;
    private CharSequence cachedSource;
    private String cachedText;
    private int cachedWidth;
    private int cachedHeight;
    private int cachedConfig;

    void setRotation(TextView owner, int degrees) {
        // Snaps to the nearest quarter turn: -30 becomes 330, then (375 / 90) * 90 = 360, then 0;
        // 134 gives 90 and 135 gives 180.
        int next = Math.floorMod(degrees, 360);
        next = ((next + 45) / 90 * 90) % 360;
        if (rotation == next) {
            return;
        }
        rotation = next;
        // A null layout makes the next draw stale, so it refits with the swapped text area.
        layout = null;
        owner.invalidate();
    }

    int getRotation() {
        return rotation;
    }

    void clipNativeText(Canvas canvas, TextView owner) {
        // Each edge is widened by the shadow's overhang on that side, so a shadow spilling past
        // the padding is also cut out.
        float shadowMargin = owner.getShadowRadius();
        canvas.clipOutRect(owner.getScrollX() + owner.getCompoundPaddingLeft()
                        - Math.max(0f, shadowMargin - owner.getShadowDx()),
                owner.getScrollY() + owner.getExtendedPaddingTop()
                        - Math.max(0f, shadowMargin - owner.getShadowDy()),
                owner.getScrollX() + owner.getWidth() - owner.getCompoundPaddingRight()
                        + Math.max(0f, owner.getShadowDx() + shadowMargin),
                owner.getScrollY() + owner.getHeight() - owner.getExtendedPaddingBottom()
                        + Math.max(0f, owner.getShadowDy() + shadowMargin));
    }

    void draw(Canvas canvas, TextView owner, TextOutline outline) {
        CharSequence raw = owner.getText();
        // Remembered so the hint colour is chosen below.
        boolean hint = TextUtils.isEmpty(raw);
        if (hint) {
            raw = owner.getHint();
        }
        if (TextUtils.isEmpty(raw)) {
            return;
        }
        TransformationMethod method = owner.getTransformationMethod();
        CharSequence text = method == null ? raw : method.getTransformation(raw, owner);
        if (TextUtils.isEmpty(text)) {
            return;
        }

        float left = owner.getScrollX() + owner.getCompoundPaddingLeft();
        float top = owner.getScrollY() + owner.getCompoundPaddingTop();
        float right = owner.getScrollX() + owner.getWidth() - owner.getCompoundPaddingRight();
        float bottom = owner.getScrollY() + owner.getHeight() - owner.getCompoundPaddingBottom();
        float containerWidth = right - left;
        float containerHeight = bottom - top;
        if (containerWidth <= 0 || containerHeight <= 0) {
            return;
        }

        // At 90 or 270 degrees the text runs along the container's height, so the text area's
        // width and height swap.
        boolean quarterTurn = rotation == 90 || rotation == 270;
        float textAreaWidth = quarterTurn ? containerHeight : containerWidth;
        float textAreaHeight = quarterTurn ? containerWidth : containerHeight;
        float glyphOutline = outline.getOuterWidthPx(owner);
        // The outline is reserved on both sides: a 200 px area with a 2 px outline leaves 196 px
        // for glyphs.
        int availableWidth = (int) Math.floor(textAreaWidth - glyphOutline * 2f);
        int availableHeight = (int) Math.floor(textAreaHeight - glyphOutline * 2f);
        if (availableWidth <= 0 || availableHeight <= 0) {
            return;
        }

        paint.set(owner.getPaint());
        paint.setColor(hint ? owner.getCurrentHintTextColor() : owner.getCurrentTextColor());
        paint.drawableState = owner.getDrawableState();
        paint.linkColor = owner.getLinkTextColors().getColorForState(
                owner.getDrawableState(), paint.getColor());
        Layout source = owner.getLayout();
        // Folds the view's wrapping and spacing settings into one value so a change to any of them
        // marks the cache stale.
        int styleVersion = Objects.hash(owner.getGravity(), owner.getMaxLines(),
                owner.getIncludeFontPadding(), owner.getLineSpacingExtra(),
                owner.getLineSpacingMultiplier(), owner.getTextDirection(), owner.getLayoutDirection(),
                owner.getBreakStrategy(), owner.getHyphenationFrequency(), owner.getJustificationMode(),
                owner.isFallbackLineSpacing());
        String contentVersion = text.toString();
        // Spanned text always rebuilds, because its span sizes can change without affecting any
        // other key here.
        boolean stale = layout == null
                || cachedNativeLayout != source
                || cachedSource != raw
                || !contentVersion.equals(cachedText)
                || cachedWidth != availableWidth
                || cachedHeight != availableHeight
                || cachedConfig != styleVersion
                || !paint.equalsForTextMeasurement(measuredPaint)
                // Spanned text may contain multiple font scales, so use the actual scaled layout.
                || text instanceof Spanned;
        if (stale) {
            fit(owner, text, availableWidth, availableHeight, quarterTurn);
            cachedNativeLayout = source;
            cachedSource = raw;
            cachedText = contentVersion;
            cachedWidth = availableWidth;
            cachedHeight = availableHeight;
            cachedConfig = styleVersion;
            // Snapshot taken after fit so the next draw compares against the paint that actually
            // built the layout.
            measuredPaint.set(paint);
        }
        // fit leaves the layout null when not even one line fits.
        if (layout == null) {
            return;
        }

        int vertical = owner.getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
        // Layout height is in unscaled units, so it is multiplied by scale. With 100 px available
        // and an 80-unit layout at 0.9, the offset is 28 px, or 14 when centred.
        float gravityOffset = Math.max(0f, availableHeight - layout.getHeight() * scale);
        float verticalOffset = vertical == Gravity.BOTTOM ? gravityOffset
                : vertical == Gravity.CENTER_VERTICAL ? gravityOffset / 2f : 0f;
        int saved = canvas.save();
        try {
            canvas.clipRect(left, top, right, bottom);
            // Order matters: move to the centre, rotate about it, move back to the rotated area's
            // top-left inset by the outline, then scale so layout units shrink by scale.
            canvas.translate((left + right) / 2f, (top + bottom) / 2f);
            canvas.rotate(rotation);
            canvas.translate(-textAreaWidth / 2f + glyphOutline,
                    -textAreaHeight / 2f + glyphOutline + verticalOffset);
            canvas.scale(scale, scale);
            // The outline goes first so the fill covers the inner half of the stroke.
            outline.drawLayout(canvas, owner, layout, scale, paint.getColor());
            layout.draw(canvas);
        } finally {
            canvas.restoreToCount(saved);
        }
    }

    /**
     * Two phases: first keep the requested line count and shrink the font toward the readable
     * minimum; failing that, fix the scale at that minimum and cut lines until the height fits.
     */
    private void fit(TextView owner, CharSequence text, int width, int height,
                     boolean quarterTurn) {
        int maxLines = quarterTurn ? MAX_REFLOW_LINES
                : Math.min(MAX_REFLOW_LINES, owner.getMaxLines());
        maxLines = Math.max(1, maxLines);
        float minimumScale = minimumReadableScale(owner, text);

        // Keep the configured wraps whenever any readable font scale can fit the bounds.
        for (int step = 0; step <= 4; step++) {
            // Five evenly spaced scales from 1 down to the minimum, e.g. 1, 0.95, 0.9, 0.85, 0.8.
            // The width is divided by the scale so the layout wraps wider and is shrunk back when
            // drawn.
            float candidateScale = 1f - (1f - minimumScale) * step / 4f;
            StaticLayout candidate = build(owner, text,
                    (int) Math.floor(width / candidateScale), maxLines);
            if (fitsCompletely(candidate, text, height / candidateScale)) {
                layout = candidate;
                scale = candidateScale;
                return;
            }
            // With a minimum of 1 every step would build the same layout, so one try is enough.
            if (minimumScale == 1f) {
                break;
            }
        }

        // Only a still-taller block reflows at the readable scale.
        scale = minimumScale;
        int scaledWidth = Math.max(1, (int) Math.floor(width / scale));
        // Fewer lines each time, so overflow is cut with an end ellipsis rather than spilling
        // below the box.
        for (int lines = maxLines; lines >= 1; lines--) {
            StaticLayout candidate = build(owner, text, scaledWidth, lines);
            if (candidate.getHeight() * scale <= height) {
                layout = candidate;
                return;
            }
        }
        // Even one line is too tall, so draw skips painting.
        layout = null;
    }

    private StaticLayout build(TextView owner, CharSequence text, int width, int maxLines) {
        Layout nativeLayout = owner.getLayout();
        // Falls back to normal alignment before the view has created its own layout.
        Layout.Alignment alignment = nativeLayout == null
                ? Layout.Alignment.ALIGN_NORMAL
                : nativeLayout.getAlignment();
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(1, width))
                .setAlignment(alignment)
                .setTextDirection(owner.getTextDirectionHeuristic())
                .setIncludePad(owner.getIncludeFontPadding())
                .setLineSpacing(owner.getLineSpacingExtra(), owner.getLineSpacingMultiplier())
                .setUseLineSpacingFromFallbacks(owner.isFallbackLineSpacing())
                .setBreakStrategy(owner.getBreakStrategy())
                .setHyphenationFrequency(owner.getHyphenationFrequency())
                .setJustificationMode(owner.getJustificationMode())
                .setMaxLines(maxLines)
                .setEllipsize(TextUtils.TruncateAt.END)
                .setEllipsizedWidth(Math.max(1, width))
                .build();
    }

    /**
     * A layout fits only if it is within the height, shows the text through its last character
     * with no ellipsis, and has no line wider than the layout plus half a pixel of rounding slack.
     */
    private static boolean fitsCompletely(StaticLayout candidate, CharSequence text,
                                          float height) {
        if (candidate.getHeight() > height || candidate.getLineCount() == 0) {
            return false;
        }
        int lastLine = candidate.getLineCount() - 1;
        if (candidate.getLineEnd(lastLine) < text.length()
                || candidate.getEllipsisCount(lastLine) != 0) {
            return false;
        }
        for (int line = 0; line <= lastLine; line++) {
            if (candidate.getLineWidth(line) > candidate.getWidth() + 0.5f) {
                return false;
            }
        }
        return true;
    }

    /**
     * Finds the smallest text size across metric-affecting span runs, then returns 10 sp divided
     * by it, clamped to 0.8..1. If 10 sp is 30 px and the smallest size is 60 px, 0.5 clamps to
     * 0.8; at 30 px the result is 1, so no shrinking.
     */
    private float minimumReadableScale(TextView owner, CharSequence text) {
        float smallest = paint.getTextSize();
        if (text instanceof Spanned) {
            Spanned spanned = (Spanned) text;
            TextPaint spanPaint = new TextPaint();
            int start = 0;
            // Each pass covers one run in which the set of metric-affecting spans stays constant.
            while (start < text.length()) {
                int end = spanned.nextSpanTransition(start, text.length(), MetricAffectingSpan.class);
                // Resets to the base paint so sizes from the previous run do not carry over.
                spanPaint.set(paint);
                MetricAffectingSpan[] spans = spanned.getSpans(start, end, MetricAffectingSpan.class);
                for (MetricAffectingSpan span : spans) {
                    span.updateMeasureState(spanPaint);
                }
                smallest = Math.min(smallest, spanPaint.getTextSize());
                start = end;
            }
        }
        float readableFloor = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10f,
                owner.getResources().getDisplayMetrics());
        // Dividing by at least 1 keeps a zero text size from producing infinity.
        return Math.min(1f, Math.max(0.8f, readableFloor / Math.max(1f, smallest)));
    }
}
