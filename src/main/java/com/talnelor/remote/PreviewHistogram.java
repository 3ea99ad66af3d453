/*
 * Builds 256-bin luminance histograms from packed ARGB pixel rows using integer luma weights, and
 * counts pixels whose channels sit at the range ends as clipped. The static addRow only fills
 * bins. Accumulator also keeps sample, shadow and highlight totals across calls and hands out
 * Stats snapshots. Both paths share one validation rule and sample every stride-th pixel starting
 * at index 0.
 */
package com.talnelor.remote;

/** Android-free Rec.709 luminance histogram accumulation. */
public final class PreviewHistogram {
  /**
   * Shadow clipping needs all three channels at or below SHADOW_MAX, while highlight clipping
   * needs just one channel at or above HIGHLIGHT_MIN; alpha is ignored in both tests.
   */
  public static final int SHADOW_MAX = 0;
  public static final int HIGHLIGHT_MIN = 255;

  private PreviewHistogram() {}

  public static boolean isShadowClipped(int rgb) {
    return ((rgb >>> 16) & 0xff) <= SHADOW_MAX
        && ((rgb >>> 8) & 0xff) <= SHADOW_MAX
        && (rgb & 0xff) <= SHADOW_MAX;
  }

  public static boolean isHighlightClipped(int rgb) {
    return ((rgb >>> 16) & 0xff) >= HIGHLIGHT_MIN
        || ((rgb >>> 8) & 0xff) >= HIGHLIGHT_MIN
        || (rgb & 0xff) >= HIGHLIGHT_MIN;
  }

  /** BT.709 luma in 8-bit fixed point, rounded. */
  public static int luminance(int rgb) {
    // The weights sum to 256 and the added 128 rounds before the shift, so white gives (65280 +
    // 128) >>> 8 = 255 and the result always indexes a valid bin.
    return (((rgb >>> 16) & 0xff) * 54
            + ((rgb >>> 8) & 0xff) * 183
            + (rgb & 0xff) * 19
            + 128)
        >>> 8;
  }

  /** Adds a strided row of {@code ARGB_8888} pixels into a 256-bin luminance histogram. */
  public static void addRow(int[] pixels, int width, int stride, int[] bins) {
    validate(pixels, width, stride, bins);
    // With width 10 and stride 4, only the pixels at 0, 4 and 8 are counted.
    for (int x = 0; x < width; x += stride) bins[luminance(pixels[x])]++;
  }

  private static void validate(int[] pixels, int width, int stride, int[] bins) {
    // A width of 0 counts nothing, and a width no larger than the array keeps every read in range.
    // The bins array must hold exactly 256 entries because luma spans 0..255.
    if (pixels == null || bins == null || bins.length != 256 || width < 0
        || width > pixels.length || stride < 1) {
      throw new IllegalArgumentException("Invalid histogram sample");
    }
  }

  /** Snapshot of a sampled Rec.709 luminance histogram with clipping counts. */
  public static final class Stats {
    private final int[] bins;
    public final long sampleCount;
    public final long darkCount;
    public final long highCount;

    private Stats(int[] bins, long sampleCount, long darkCount, long highCount) {
      this.bins = bins;
      this.sampleCount = sampleCount;
      this.darkCount = darkCount;
      this.highCount = highCount;
    }

    public int bin(int index) {
      return bins[index];
    }

    public int[] bins() {
      // Cloned again, so a caller's edits never reach the snapshot.
      return bins.clone();
    }

    public boolean shadowClipped() {
      return darkCount > 0;
    }

    public boolean highlightClipped() {
      return highCount > 0;
    }
  }

  /** Accumulates rows; only {@link #snapshot()} copies the bins. */
  public static final class Accumulator {
    private final int[] bins = new int[256];
    private long samples;
    private long dark;
    private long high;

    public void addRow(int[] pixels, int width, int stride) {
      validate(pixels, width, stride, bins);
      for (int x = 0; x < width; x += stride) {
        int pixel = pixels[x];
        bins[luminance(pixel)]++;
        samples++;
        if (isShadowClipped(pixel)) dark++;
        if (isHighlightClipped(pixel)) high++;
      }
    }

    /**
     * Cloning keeps the returned Stats unchanged by later addRow calls; the accumulator has no
     * reset, so its totals keep growing.
     */
    public Stats snapshot() {
      return new Stats(bins.clone(), samples, dark, high);
    }
  }
}
