/*
 * Draws a camera bitmap through a GPU runtime shader. The shader decodes a log or HLG-style signal
 * to linear light, applies a 3×3 color matrix and a highlight shoulder, and writes the result in
 * the canvas color space. draw() is called every frame and keeps the compiled shader and the
 * bitmap shader between calls. A failure stays latched until the preset or flags change, and
 * clearInput() drops all cached state so the next draw rebuilds it.
 */
package com.talnelor.remote;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.RuntimeShader;
import android.graphics.Shader;
import android.util.Log;

/**
 * 使用 {@link RuntimeShader} 在硬件加速画布上执行 S-Log / HLG 显示监看。
 * 着色器失败时记录错误并返回 false，由调用方显示原始画面。
 */
public final class SLogMonitor {
    /**
     * Per pixel the shader unpremultiplies the sample and decodes each channel with decodeLog
     * (logType 2, 4, or any other value for the third curve). For logType 4 it adds a luma-driven
     * gain, then multiplies by row0..row2 and compresses peaks above 0.75 toward 1.0. With
     * videoExpanded, input 0 becomes 64/1023 and input 1 becomes 940/1023. A peak of 1.0 maps to
     * 0.75 + 0.25(1 − e^−1) ≈ 0.908, and the whole pixel is scaled by that ratio so channel
     * proportions stay.
     */
    private static final String PROGRAM =
            "uniform shader camera;\n" +
            "uniform int logType;\n" +
            "uniform int videoExpanded;\n" +
            "uniform int outputP3;\n" +
            "uniform float3 sourceLuma;\n" +
            "uniform float hlgScale;\n" +
            "uniform float3 row0;\n" +
            "uniform float3 row1;\n" +
            "uniform float3 row2;\n" +
            "uniform float3 outputRow0;\n" +
            "uniform float3 outputRow1;\n" +
            "uniform float3 outputRow2;\n" +
            "float decodeLog(float encoded) {\n" +
            "    float code = videoExpanded == 1 ? (encoded * 876.0 + 64.0) / 1023.0 : encoded;\n" +
            "    if (logType == 4) {\n" +
            "        float v = clamp((code * 1023.0 - 64.0) / 876.0, 0.0, 1.0);\n" +
            "        if (v <= 0.5) return v * v / 3.0;\n" +
            "        return (exp((v - 0.55991073) / 0.17883277) + 0.28466892) / 12.0;\n" +
            "    }\n" +
            "    if (logType == 2) {\n" +
            "        float v = (code * 1023.0 - 64.0) / 876.0;\n" +
            "        if (v < 0.0300012228518893) return 0.9 * (v - 0.0300012228518893) / 3.53881278538813;\n" +
            "        return (0.9 * 219.0 / 155.0) * (pow(10.0, (v - 0.646596) / 0.432699) - 0.037584);\n" +
            "    }\n" +
            "    float v = code * 1023.0;\n" +
            "    if (v < 171.2102946929) return (v - 95.0) * 0.01125 / (171.2102946929 - 95.0);\n" +
            "    return 0.19 * pow(10.0, (v - 420.0) / 261.5) - 0.01;\n" +
            "}\n" +
            "half4 main(float2 position) {\n" +
            "    float4 source = camera.eval(position);\n" +
            "    float alpha = source.a;\n" +
            "    float3 encoded = source.rgb / max(alpha, 0.00001);\n" +
            "    float3 linear = float3(decodeLog(encoded.r), decodeLog(encoded.g), decodeLog(encoded.b));\n" +
            "    if (logType == 4) linear *= pow(max(dot(sourceLuma, linear), 0.0), 0.2) * hlgScale;\n" +
            "    float3 rgb = max(float3(dot(row0, linear), dot(row1, linear), dot(row2, linear)), float3(0.0));\n" +
            "    float peak = max(rgb.r, max(rgb.g, rgb.b));\n" +
            "    if (peak > 0.75) {\n" +
            "        float mapped = 0.75 + 0.25 * (1.0 - exp(-(peak - 0.75) / 0.25));\n" +
            "        rgb *= mapped / peak;\n" +
            "    }\n" +
            "    float3 linearSrgb = outputP3 == 1\n" +
            "        ? float3(dot(outputRow0, rgb), dot(outputRow1, rgb), dot(outputRow2, rgb)) : rgb;\n" +
            "    // Convert into the actual Canvas working color space. Do not clip\n" +
            "    // extended sRGB here: those values carry colors inside Display P3.\n" +
            "    return half4(fromLinearSrgb(linearSrgb) * alpha, alpha);\n" +
            "}\n";

    /**
     * Reused for every draw; its shader is either the runtime shader or null after a reset or
     * failure.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Maps bitmap pixels onto the target rectangle and is rewritten in place whenever the target
     * or bitmap changes.
     */
    private final Matrix matrix = new Matrix();
    /**
     * Last target applied to the input matrix; emptied by clearInput so the next draw recomputes
     * the mapping.
     */
    private final RectF bounds = new RectF();

    private RuntimeShader shader;
    private BitmapShader input;
    private Bitmap source;
    /**
     * -1 means no preset applied yet, so any valid preset counts as a change.
     */
    private int preset = -1;
    private boolean expanded;
    private boolean targetP3;
    /**
     * Set by a failed draw and kept until a parameter change or clearInput.
     */
    private boolean failed;
    private volatile String error = "";

    /**
     * Draws with displayP3 false.
     */
    public boolean draw(Canvas canvas, Bitmap original, RectF target,
                        int requestedPreset, boolean expandedVideoRange) {
        return draw(canvas, original, target, requestedPreset, expandedVideoRange, false);
    }

    /**
     * Returns true only when the shaded rectangle was drawn; on false the caller shows the
     * original bitmap. Preset 0 resets state, and values outside 1..5 throw before the failure
     * handling.
     */
    public boolean draw(Canvas canvas, Bitmap original, RectF target,
                        int requestedPreset, boolean expandedVideoRange,
                        boolean displayP3) {
        if (requestedPreset == 0) {
            clearInput();
            return false;
        }
        if (requestedPreset < 1 || requestedPreset > 5)
            throw new IllegalArgumentException("Unknown monitoring preset");
        // Any change of preset, range or output space clears a latched failure, so a failed
        // combination is retried only after something different is chosen.
        if (requestedPreset != preset || expandedVideoRange != expanded
                || displayP3 != targetP3) {
            preset = requestedPreset;
            expanded = expandedVideoRange;
            targetP3 = displayP3;
            failed = false;
            error = "";
        }
        // After a failure, frames skip all GPU work until the parameters change.
        if (failed) return false;

        try {
            // Throwing here sends a software canvas down the same fallback path as a shader
            // creation error.
            if (!canvas.isHardwareAccelerated())
                throw new IllegalStateException("Hardware canvas required");
            if (shader == null) shader = new RuntimeShader(PROGRAM);
            boolean hlg = requestedPreset == 4 || requestedPreset == 5;
            // Preset 1 uses curve 2, presets 2 and 3 use the shader's fallthrough curve, and
            // presets 4 and 5 use curve 4.
            shader.setIntUniform("logType", hlg ? 4 :
                    requestedPreset == 1 ? 2 : 3);
            // Preset 5 uses a different weight triple; the shader reads sourceLuma and hlgScale
            // only when logType is 4.
            if (requestedPreset == 5) {
                shader.setFloatUniform("sourceLuma", 0.2126f, 0.7152f, 0.0722f);
            } else {
                shader.setFloatUniform("sourceLuma", 0.2627f, 0.6780f, 0.0593f);
            }
            shader.setFloatUniform("hlgScale", 3.6918144f);
            shader.setIntUniform("videoExpanded", expanded ? 1 : 0);
            shader.setIntUniform("outputP3", targetP3 ? 1 : 0);
            // The nine values are read row-major: elements 0–2 feed row0, 3–5 row1 and 6–8 row2.
            double[] mapped = SLogMath.matrix(requestedPreset, targetP3);
            shader.setFloatUniform("row0", (float) mapped[0], (float) mapped[1],
                    (float) mapped[2]);
            shader.setFloatUniform("row1", (float) mapped[3], (float) mapped[4],
                    (float) mapped[5]);
            shader.setFloatUniform("row2", (float) mapped[6], (float) mapped[7],
                    (float) mapped[8]);
            // Uploaded every frame, but the shader reads these rows only when outputP3 is 1.
            double[] toOutput = SLogMath.p3ToSrgbMatrix();
            shader.setFloatUniform("outputRow0", (float) toOutput[0],
                    (float) toOutput[1], (float) toOutput[2]);
            shader.setFloatUniform("outputRow1", (float) toOutput[3],
                    (float) toOutput[4], (float) toOutput[5]);
            shader.setFloatUniform("outputRow2", (float) toOutput[6],
                    (float) toOutput[7], (float) toOutput[8]);
            // The BitmapShader is recreated only when the bitmap object changes; a moved or
            // resized target only recomputes the matrix. For example, a 1920×1080 bitmap drawn
            // into a 960×540 rect at (100, 50) gets scale 0.5, 0.5 and then translation 100, 50.
            if (source != original || input == null || !bounds.equals(target)) {
                if (source != original || input == null) {
                    input = new BitmapShader(original, Shader.TileMode.CLAMP,
                            Shader.TileMode.CLAMP);
                    input.setFilterMode(BitmapShader.FILTER_MODE_LINEAR);
                    source = original;
                }
                matrix.setScale(target.width() / original.getWidth(),
                        target.height() / original.getHeight());
                matrix.postTranslate(target.left, target.top);
                input.setLocalMatrix(matrix);
                shader.setInputBuffer("camera", input);
                bounds.set(target);
            }
            paint.setShader(shader);
            canvas.drawRect(target, paint);
            return true;
        } catch (RuntimeException failure) {
            failed = true;
            error = "色彩监看不可用，已显示原始画面";
            Log.w("ZVE10Remote", "Color-monitor GPU preview unavailable",
                    failure);
            paint.setShader(null);
            input = null;
            source = null;
            shader = null;
            return false;
        }
    }

    /**
     * The field is volatile, so another thread reads the latest message; the value is empty when
     * no failure is pending.
     */
    public String getError() {
        return error;
    }

    /**
     * Setting preset back to -1 makes the next draw with any valid preset rebuild the shader, the
     * input and the matrix.
     */
    public void clearInput() {
        paint.setShader(null);
        source = null;
        input = null;
        shader = null;
        bounds.setEmpty();
        error = "";
        failed = false;
        preset = -1;
    }

}
