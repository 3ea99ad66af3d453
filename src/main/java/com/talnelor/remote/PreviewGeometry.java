/*
 * Maps between normalized image coordinates (0..1 on each axis) and view pixels for a preview that
 * is turned by a quarter turn and then either fitted inside the viewport or cropped to fill it.
 * The constructor fixes the scaled image size and the view point where the image center lands.
 * toView and fromView then apply the same rotation about that center in opposite directions, so a
 * point sent through toView comes back through fromView as long as it lies inside the viewport.
 * Instances are immutable.
 */
package com.talnelor.remote;

/** Maps normalized image coordinates onto a rotated, fitted or cropped preview in the view. */
public final class PreviewGeometry {
  /**
   * Scaled image size in view pixels, measured before rotation; at 90 or 270 degrees the width
   * runs along the view's vertical axis.
   */
  public final float width;
  public final float height;
  public final float centerX;
  public final float centerY;
  /**
   * Always 0, 90, 180 or 270 after the constructor normalizes it.
   */
  public final int rotation;
  private final int viewportWidth;
  private final int viewportHeight;

  public PreviewGeometry(
      int viewportWidth, int viewportHeight, int imageWidth, int imageHeight, int clockwiseDegrees) {
    this(viewportWidth, viewportHeight, imageWidth, imageHeight, clockwiseDegrees, false);
  }

  public PreviewGeometry(
      int viewportWidth,
      int viewportHeight,
      int imageWidth,
      int imageHeight,
      int clockwiseDegrees,
      boolean centerCrop) {
    // A negative top chrome height makes the constructor center the image vertically in the
    // viewport.
    this(
        viewportWidth,
        viewportHeight,
        imageWidth,
        imageHeight,
        clockwiseDegrees,
        centerCrop,
        -1f);
  }

  public PreviewGeometry(
      int viewportWidth,
      int viewportHeight,
      int imageWidth,
      int imageHeight,
      int clockwiseDegrees,
      boolean centerCrop,
      float topChromeHeight) {
    if (viewportWidth <= 0 || viewportHeight <= 0 || imageWidth <= 0 || imageHeight <= 0) {
      throw new IllegalArgumentException("Preview dimensions must be positive");
    }
    // floorMod keeps negative turns in range: -90 becomes 270, and 450 becomes 90.
    rotation = Math.floorMod(clockwiseDegrees, 360);
    if (rotation % 90 != 0) {
      throw new IllegalArgumentException("Preview rotation must be a quarter turn");
    }
    this.viewportWidth = viewportWidth;
    this.viewportHeight = viewportHeight;
    centerX = viewportWidth / 2f;
    // A quarter turn lays the image's width along the view's height, so the viewport axes are
    // swapped before the scale is chosen.
    boolean swapped = rotation % 180 != 0;
    double rotatedWidth = swapped ? viewportHeight : viewportWidth;
    double rotatedHeight = swapped ? viewportWidth : viewportHeight;
    // Fit takes the smaller ratio so the whole image shows, while crop takes the larger so the
    // image covers the viewport. Example: viewport 1080x1920, image 4000x3000, rotation 0 gives
    // ratios 0.27 and 0.64, so fit yields 1080x810 and crop yields 2560x1920.
    double scale =
        centerCrop
            ? Math.max(rotatedWidth / imageWidth, rotatedHeight / imageHeight)
            : Math.min(rotatedWidth / imageWidth, rotatedHeight / imageHeight);
    width = (float) (imageWidth * scale);
    height = (float) (imageHeight * scale);
    float contentHeight = swapped ? width : height;
    // Free vertical space around the image, or zero when the image is at least as tall as the
    // viewport.
    float topMargin = Math.max(0f, viewportHeight - contentHeight);
    // Usable chrome pushes the image down by that height, but never so far that its bottom passes
    // the viewport bottom. In the fit example, chrome 200 and topMargin 1110 give centerY = 200 +
    // 405 = 605; crop mode, a negative or non-finite chrome height gives 960.
    centerY =
        centerCrop
                || !Float.isFinite(topChromeHeight)
                || topChromeHeight < 0f
            ? viewportHeight / 2f
            : Math.min(topChromeHeight, topMargin) + contentHeight / 2f;
  }

  /**
   * Offsets from the image center are scaled to pixels and turned clockwise about (centerX,
   * centerY). At 90 degrees, (1, 0.5) gives rawX = width/2 and rawY = 0, so it lands at (centerX,
   * centerY + width/2).
   */
  public float[] toView(float normalizedX, float normalizedY) {
    float rawX = (normalizedX - 0.5f) * width;
    float rawY = (normalizedY - 0.5f) * height;
    float x;
    float y;
    switch (rotation) {
      case 90:
        x = centerX - rawY;
        y = centerY + rawX;
        break;
      case 180:
        x = centerX - rawX;
        y = centerY - rawY;
        break;
      case 270:
        x = centerX + rawY;
        y = centerY - rawX;
        break;
      default:
        x = centerX + rawX;
        y = centerY + rawY;
        break;
    }
    return new float[] {x, y};
  }

  /** Inverts {@link #toView(float, float)} and rejects touches outside the shown image. */
  public float[] fromView(float viewX, float viewY) {
    if (!Float.isFinite(viewX)
        || !Float.isFinite(viewY)
        || viewX < 0
        || viewY < 0
        || viewX > viewportWidth
        || viewY > viewportHeight) {
      return null;
    }
    float rawX = viewX - centerX;
    float rawY = viewY - centerY;
    float unrotatedX;
    float unrotatedY;
    // Each case undoes the matching toView case: at 90 degrees toView moved by (-rawY, rawX), so
    // here the view's y offset becomes image x and the negated x offset becomes image y.
    switch (rotation) {
      case 90:
        unrotatedX = rawY;
        unrotatedY = -rawX;
        break;
      case 180:
        unrotatedX = -rawX;
        unrotatedY = -rawY;
        break;
      case 270:
        unrotatedX = -rawY;
        unrotatedY = rawX;
        break;
      default:
        unrotatedX = rawX;
        unrotatedY = rawY;
        break;
    }
    float normalizedX = unrotatedX / width + 0.5f;
    float normalizedY = unrotatedY / height + 0.5f;
    // Small tolerance for rounding at the image edges; the result is clamped to 0..1.
    float epsilon = 1e-6f;
    // Touches in the empty bands beside a fitted image fall outside 0..1 and give null.
    if (normalizedX < -epsilon
        || normalizedX > 1f + epsilon
        || normalizedY < -epsilon
        || normalizedY > 1f + epsilon) {
      return null;
    }
    return new float[] {
      Math.max(0f, Math.min(1f, normalizedX)),
      Math.max(0f, Math.min(1f, normalizedY))
    };
  }
}
