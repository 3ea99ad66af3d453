/*
 * Turns camera log or HLG code values into display RGB for monitoring. In monitorLinear,
 * video-range codes are expanded to full range and each channel is decoded with the preset's
 * curve. For HLG presets a scene-to-display gain is applied next. The result is multiplied by a
 * row-major 3x3 matrix toward BT.709 or Display P3, highlights are soft-compressed, and values are
 * clamped to 0..1; monitor then sRGB-encodes that. Every double argument is checked, and
 * non-finite values throw IllegalArgumentException. The matrices are static tables, and the public
 * matrix getters return clones of them.
 */
package com.talnelor.remote;

/** Sony S-Log and HLG decoding and monitoring conversions. */
public final class SLogMath {
  /**
   * Preset ids accepted by coefficients; any other value, including 0, throws.
   */
  public static final int S_GAMUT_S_LOG2 = 1;
  public static final int S_GAMUT3_CINE_S_LOG3 = 2;
  public static final int S_GAMUT3_S_LOG3 = 3;
  public static final int HLG2_BT2020 = 4;
  public static final int HLG2_BT709 = 5;
  public static final int MAX_PRESET = 5;
  /**
   * Break point in the 0..1 video-normalized domain where decodeSLog2 switches from its log branch
   * to its linear branch.
   */
  public static final double S_LOG2_IRE_BLACK = 0.030001222851889303;
  /**
   * decodeSLog3 compares this break with the full-range 0..1 input, not with the 10-bit code.
   */
  public static final double S_LOG3_CODE_BREAK = 0.16736099187966763;

  private SLogMath() {}

  public static double decodeSLog2(double vFull) {
    finite(vFull);
    // Scaled to 10-bit codes, then normalized so code 64 maps to 0 and code 940 maps to 1.
    double code10 = vFull * 1023.0;
    double v01 = (code10 - 64.0) / 876.0;
    if (v01 >= S_LOG2_IRE_BLACK) {
      return (Math.pow(10.0, (v01 - 0.616596 - 0.03) / 0.432699) - 0.037584)
          * 1.2716129032258063;
    }
    // The linear branch gives exactly 0 at the break and negative reflectance below it instead of
    // clipping.
    return (v01 - S_LOG2_IRE_BLACK) * 0.9 / 3.53881278538813;
  }

  /** S-Log3 decoding to scene-linear reflectance. */
  public static double decodeSLog3(double vFull) {
    finite(vFull);
    double code10 = vFull * 1023.0;
    if (vFull >= S_LOG3_CODE_BREAK) {
      return Math.pow(10.0, (code10 - 420.0) / 261.5) * 0.19 - 0.01;
    }
    // Codes below 95 give a negative result.
    return (code10 - 95.0) * 0.01125 / 76.21029469289999;
  }

  /** Gain applied by {@link #hlgOotfScale(double)}. */
  public static final double HLG_SDR_SCALE = 3.6918143231730602;

  /** HLG inverse OETF for a normalized 0..1 signal. */
  public static double decodeHlgSignal(double ySignal) {
    finite(ySignal);
    // Input is clamped first; both branches give 1/12 at 0.5.
    double e = Math.max(0.0, Math.min(1.0, ySignal));
    return e <= 0.5
        ? e * e / 3.0
        : (Math.exp((e - 0.55991073) / 0.17883277) + 0.28466892) / 12.0;
  }

  /** HLG OOTF gain (system gamma 1.2) for the given scene luminance, scaled for SDR. */
  public static double hlgOotfScale(double yScene) {
    finite(yScene);
    // Negative luminance is treated as 0 so the fractional power stays real; luminance 1 yields
    // exactly HLG_SDR_SCALE.
    return Math.pow(Math.max(yScene, 0.0), 0.2) * HLG_SDR_SCALE;
  }

  public static double toFullCode(double code, boolean videoRange) {
    finite(code);
    // Code 0 becomes 64/1023 and code 1 becomes 940/1023.
    return videoRange ? (876.0 * code + 64.0) / 1023.0 : code;
  }

  public static double[] matrix(int preset) {
    return matrix(preset, false);
  }

  public static double[] matrix(int preset, boolean p3) {
    return coefficients(preset, p3).clone();
  }

  /** Display-P3 to sRGB primaries matrix. */
  public static double[] p3ToSrgbMatrix() {
    return P3_TO_SRGB.clone();
  }

  /** Applies the primary conversion in linear RGB, then leaves gamma to the caller. */
  public static double[] p3LinearToSrgbLinear(double rLinear, double gLinear, double bLinear) {
    finite(rLinear);
    finite(gLinear);
    finite(bLinear);
    // Each output channel is one row of three weights; red and green take no blue input.
    return new double[] {
      P3_TO_SRGB[0] * rLinear + P3_TO_SRGB[1] * gLinear + P3_TO_SRGB[2] * bLinear,
      P3_TO_SRGB[3] * rLinear + P3_TO_SRGB[4] * gLinear + P3_TO_SRGB[5] * bLinear,
      P3_TO_SRGB[6] * rLinear + P3_TO_SRGB[7] * gLinear + P3_TO_SRGB[8] * bLinear
    };
  }

  /** Log/HLG code values → linear display values → sRGB-encoded display values. */
  public static double[] monitor(
      double rSrc, double gSrc, double bSrc, int preset, boolean videoRange) {
    return monitor(rSrc, gSrc, bSrc, preset, videoRange, false);
  }

  public static double[] monitor(
      double rSrc,
      double gSrc,
      double bSrc,
      int preset,
      boolean videoRange,
      boolean displayP3) {
    double[] linear =
        monitorLinear(rSrc, gSrc, bSrc, preset, videoRange, displayP3);
    return new double[] {
      linearToSrgb(linear[0]), linearToSrgb(linear[1]), linearToSrgb(linear[2])
    };
  }

  /**
   * Decodes code values, converts primaries to BT.709 or Display P3 and soft-clips highlights,
   * giving linear display values in 0..1.
   */
  public static double[] monitorLinear(
      double rSrc, double gSrc, double bSrc, int preset, boolean videoRange, boolean displayP3) {
    // Looked up first, so an unknown preset throws before any decoding.
    double[] m = coefficients(preset, displayP3);
    double rS = toFullCode(rSrc, videoRange);
    double gS = toFullCode(gSrc, videoRange);
    double bS = toFullCode(bSrc, videoRange);
    double rL;
    double gL;
    double bL;
    if (preset == S_GAMUT_S_LOG2) {
      rL = decodeSLog2(rS);
      gL = decodeSLog2(gS);
      bL = decodeSLog2(bS);
    } else if (preset == HLG2_BT709 || preset == HLG2_BT2020) {
      // Taken back to the 0..1 scale between codes 64 and 940, which decodeHlgSignal then clamps.
      rL = decodeHlgSignal((rS * 1023.0 - 64.0) / 876.0);
      gL = decodeHlgSignal((gS * 1023.0 - 64.0) / 876.0);
      bL = decodeHlgSignal((bS * 1023.0 - 64.0) / 876.0);
      // Luma weights follow the source primaries, and one gain scales all three channels, keeping
      // their ratios.
      double y =
          preset == HLG2_BT2020
              ? 0.2627 * rL + 0.6780 * gL + 0.0593 * bL
              : 0.2126 * rL + 0.7152 * gL + 0.0722 * bL;
      double ootf = hlgOotfScale(y);
      rL *= ootf;
      gL *= ootf;
      bL *= ootf;
    } else {
      // Both S-Gamut3 presets use the S-Log3 curve and differ only in their matrix.
      rL = decodeSLog3(rS);
      gL = decodeSLog3(gS);
      bL = decodeSLog3(bS);
    }
    double red = m[0] * rL + m[1] * gL + m[2] * bL;
    double green = m[3] * rL + m[4] * gL + m[5] * bL;
    double blue = m[6] * rL + m[7] * gL + m[8] * bL;
    // Soft knee above 0.75: the brightest channel is compressed toward 1.0, hue preserved.
    double maxDisplay = Math.max(red, Math.max(green, blue));
    final double kneeIn = 0.75;
    final double kneeOut = 0.75;
    final double kneeStrength = 0.25;
    // Example: maxDisplay 1.0 gives 0.75 + (1 - e^-1) * 0.25, about 0.908, so every channel scales
    // by 0.908. Values at or below 0.75 pass unchanged, and outputs stay below 1.
    if (maxDisplay > kneeIn) {
      double compressed =
          kneeOut
              + (1.0 - Math.exp(-(maxDisplay - kneeIn) / kneeStrength))
                  * (1.0 - kneeOut);
      double gain = compressed / maxDisplay;
      red *= gain;
      green *= gain;
      blue *= gain;
    }
    // Negatives left by the matrix are clamped to 0 only here, after the knee.
    return new double[] {
      displayLinear(red), displayLinear(green), displayLinear(blue)
    };
  }

  /**
   * Returns the shared table itself, so callers here must not write to it. S_GAMUT_S_LOG2 and
   * S_GAMUT3_S_LOG3 share one matrix pair.
   */
  private static double[] coefficients(int preset, boolean displayP3) {
    switch (preset) {
      case S_GAMUT_S_LOG2:
      case S_GAMUT3_S_LOG3:
        return displayP3 ? GAMUT_TO_P3 : GAMUT_TO_709;
      case S_GAMUT3_CINE_S_LOG3:
        return displayP3 ? CINE_TO_P3 : CINE_TO_709;
      case HLG2_BT2020:
        return displayP3 ? BT2020_TO_P3 : BT2020_TO_709;
      case HLG2_BT709:
        return displayP3 ? BT709_TO_P3 : IDENTITY;
      default:
        throw new IllegalArgumentException("Unknown Sony monitoring preset: " + preset);
    }
  }

  public static double linearToSrgb(double c) {
    finite(c);
    double a = Math.abs(c);
    // Near zero the curve is linear; above that, copySign mirrors the power curve for negative
    // inputs, so -0.5 encodes as the negative of 0.5's encoding.
    if (a <= 0.0031308) {
      return 12.92 * c;
    }
    return Math.copySign(1.055 * Math.pow(a, 1.0 / 2.4) - 0.055, c);
  }

  private static double displayLinear(double c) {
    finite(c);
    return Math.max(0.0, Math.min(1.0, c));
  }

  private static void finite(double v) {
    if (!Double.isFinite(v)) {
      throw new IllegalArgumentException("Non-finite log code");
    }
  }

  /**
   * Every table is a row-major 3x3 matrix applied to decoded linear RGB.
   */
  private static final double[] GAMUT_TO_709 = {
    1.877915128405, -0.794168761314, -0.083746367091,
    -0.176806981309, 1.350999620894, -0.174192639585,
    -0.026201126426, -0.148422262344, 1.174623388771
  };
  private static final double[] CINE_TO_709 = {
    1.626947409729, -0.54013853887, -0.086808870859,
    -0.178515527115, 1.417940927464, -0.239425400349,
    -0.044436115009, -0.195919966172, 1.240356081181
  };
  private static final double[] GAMUT_TO_P3 = {
    1.513123810208, -0.413319789961, -0.099804020247,
    -0.108602127016, 1.279792475046, -0.17119034803,
    -0.004577290037, -0.050899004504, 1.055476294541
  };
  private static final double[] CINE_TO_P3 = {
    1.306409074363, -0.192504965316, -0.113904109047,
    -0.118584631371, 1.352944048293, -0.234359416921,
    -0.025591493745, -0.08496072665, 1.110552220395
  };
  private static final double[] P3_TO_SRGB = {
    1.224940176281, -0.224940176281, 0.0,
    -0.04205695471, 1.04205695471, 0.0,
    -0.01963755459, -0.078636045551, 1.098273600141
  };
  private static final double[] BT709_TO_P3 = {
    0.8224619687143625, 0.17753803128563805, 0.0,
    0.03319419885096158, 0.9668058011490385, 0.0,
    0.017082630721120033, 0.07239744066396339, 0.9105199286149165
  };
  // The negative terms come from BT.2020's wider primaries and must not be clamped.
  private static final double[] BT2020_TO_709 = {
    1.6604910021084347, -0.5876411387885495, -0.07284986331988486,
    -0.12455047452159052, 1.1328998971259598, -0.008349422604369487,
    -0.01815076335490522, -0.10057889800800736, 1.1187296613629125
  };
  private static final double[] BT2020_TO_P3 = {
    1.3435782525843325, -0.2821796705261357, -0.061398582058196205,
    -0.06529745278911947, 1.075787915848574, -0.010490463059454988,
    0.0028217872617010515, -0.019598494524494185, 1.016776707262793
  };
  /**
   * Leaves BT.709 HLG channels unchanged for BT.709 output.
   */
  private static final double[] IDENTITY = {
    1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0
  };
}
