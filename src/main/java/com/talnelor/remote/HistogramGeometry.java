/*
 * Places a chart of a given size, turned by a quarter-turn rotation, inside the part of an image
 * that is visible in a view. fit clamps the image bounds to the view, insets them by padding,
 * pushes the top below a reserved band and shrinks the chart until its rotated footprint fits. The
 * instance it returns keeps the scaled, unrotated chart size together with the rotated bounding
 * box and its center. toView then maps normalized chart points into that box, so callers draw
 * through fit's result and never build instances directly.
 */
package com.talnelor.remote;

public final class HistogramGeometry {
    public final float width;
    public final float height;
    public final float left;
    public final float top;
    public final float right;
    public final float bottom;
    public final int rotation;

    public final float centerX;
    public final float centerY;

    private HistogramGeometry(float left, float top, float width, float height,
                              int rotation) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        // width and height stay unrotated, while the box uses swapped sides at 90 and 270 degrees.
        // For example, 100×40 at 90 degrees with left 10 and top 20 gives right 50, bottom 120 and
        // center (30, 70).
        boolean swapped = this.rotation % 180 != 0;
        float rotatedWidth = swapped ? height : width;
        float rotatedHeight = swapped ? width : height;
        this.left = left;
        this.top = top;
        this.right = left + rotatedWidth;
        this.bottom = top + rotatedHeight;
        this.centerX = (left + this.right) / 2f;
        this.centerY = (top + this.bottom) / 2f;
    }

    // Keep the complete chart inside the visible image, inset by the padding.
    public static HistogramGeometry fit(int viewWidth, int viewHeight,
                                        float imageLeft, float imageTop,
                                        float imageRight, float imageBottom,
                                        float chartWidth, float chartHeight,
                                        float padding, float reservedTop,
                                        int rotation) {
        if (viewWidth <= 0 || viewHeight <= 0 || !finite(imageLeft, imageTop,
                imageRight, imageBottom, chartWidth, chartHeight, padding,
                reservedTop)
                || imageRight < imageLeft || imageBottom < imageTop
                || chartWidth <= 0 || chartHeight <= 0 || padding < 0
                || reservedTop < 0) {
            throw new IllegalArgumentException("Invalid histogram geometry");
        }
        // floorMod turns negative turns into range, so -90 becomes 270. Anything that is not a
        // multiple of 90 is then rejected.
        rotation = Math.floorMod(rotation, 360);
        if (rotation % 90 != 0) {
            throw new IllegalArgumentException("Histogram rotation must be a quarter turn");
        }
        float allowedLeft = Math.max(0, imageLeft) + padding;
        float allowedRight = Math.min(viewWidth, imageRight) - padding;
        // The top edge is the padded image top or the reserved band, whichever is lower, so the
        // chart never sits under that band.
        float allowedTop = Math.max(Math.max(0, imageTop) + padding, reservedTop);
        float allowedBottom = Math.min(viewHeight, imageBottom) - padding;
        // Null means padding and the reserved band leave no area at all. Callers get no geometry
        // rather than an exception.
        if (allowedRight <= allowedLeft || allowedBottom <= allowedTop) return null;
        boolean swapped = rotation % 180 != 0;
        double availableWidth = allowedRight - allowedLeft;
        double availableHeight = allowedBottom - allowedTop;
        double width = swapped ? chartHeight : chartWidth;
        double height = swapped ? chartWidth : chartHeight;
        // Scale is capped at 1, so the chart shrinks but never grows. For example, 200×100 of
        // space and a 300×50 chart give min(0.667, 2) = 0.667, which makes the chart 200×33.3.
        double scale = Math.min(1, Math.min(availableWidth / width, availableHeight / height));
        // The chart is anchored at the top-left of the allowed area, not centered in it.
        return new HistogramGeometry(allowedLeft, allowedTop,
                (float) (chartWidth * scale), (float) (chartHeight * scale), rotation);
    }

    // Map a chart point in [0, 1] × [0, 1] to view coordinates.
    public float[] toView(float x, float y) {
        if (!finite(x, y)) throw new IllegalArgumentException("Invalid chart point");
        // Points are first centered on 0.5 and scaled by the unrotated size, then rotated about
        // the box center. At 90 degrees, (1, 0) becomes (centerX + height/2, centerY + width/2),
        // which is the box's bottom-right corner.
        float scaledX = (x - .5f) * width;
        float scaledY = (y - .5f) * height;
        switch (rotation) {
            case 90:
                return new float[]{centerX - scaledY, centerY + scaledX};
            case 180:
                return new float[]{centerX - scaledX, centerY - scaledY};
            case 270:
                return new float[]{centerX + scaledY, centerY - scaledX};
            // Rotation is already normalized to 0, 90, 180 or 270, so this case handles 0.
            default:
                return new float[]{centerX + scaledX, centerY + scaledY};
        }
    }

    private static boolean finite(float... values) {
        // A single NaN or infinite value fails the check.
        for (float value : values) if (!Float.isFinite(value)) return false;
        return true;
    }
}
