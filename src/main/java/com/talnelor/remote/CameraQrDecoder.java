/*
 * Lets the journeyapps scanner decode camera frames with the zxing-cpp reader, limited to QR
 * codes. Each frame's luminance bytes become an opaque grey bitmap, the reader looks for at most
 * one symbol, and the first result with text and no error is wrapped as a zxing Result.
 */
package com.talnelor.remote;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.LuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.qrcode.QRCodeReader;
import com.journeyapps.barcodescanner.Decoder;

import java.util.Collections;

import zxingcpp.BarcodeReader;

final class CameraQrDecoder extends Decoder {
    private final BarcodeReader reader;

    CameraQrDecoder() {
        // The base class requires a reader, but the decode method here does not call it.
        super(new QRCodeReader());
        BarcodeReader.Options options = new BarcodeReader.Options();
        options.setFormats(Collections.singleton(BarcodeReader.Format.QR_CODE));
        options.setTryHarder(true);
        options.setTryRotate(true);
        options.setTryInvert(true);
        options.setTryDownscale(true);
        options.setMaxNumberOfSymbols(1);
        reader = new BarcodeReader(options);
    }

    @Override
    public Result decode(LuminanceSource source) {
        Bitmap bitmap = null;
        try {
            byte[] luminance = source.getMatrix();
            // Assumes the luminance matrix holds exactly width times height bytes, one per pixel.
            int[] pixels = new int[source.getWidth() * source.getHeight()];
            for (int index = 0; index < pixels.length; index++) {
                int value = luminance[index] & 0xff;
                // Example: byte 0x80 gives opaque 0xff808080; masking with 0xff stops negative
                // bytes from filling the upper bits.
                pixels[index] = 0xff000000 | value << 16 | value << 8 | value;
            }
            bitmap = Bitmap.createBitmap(
                    pixels,
                    source.getWidth(),
                    source.getHeight(),
                    Bitmap.Config.ARGB_8888
            );
            for (BarcodeReader.Result result : reader.read(bitmap, new Rect(), 0)) {
                String text = result.getText();
                if (text != null && result.getError() == null) {
                    return new Result(
                            text,
                            result.getBytes(),
                            new ResultPoint[0],
                            BarcodeFormat.QR_CODE
                    );
                }
            }
        } catch (RuntimeException rejected) {
            // Decoder failures are treated as no result.
        } finally {
            // Recycling in finally frees each frame's bitmap even when reading throws.
            if (bitmap != null) bitmap.recycle();
        }
        // Reached both when nothing decodes and when the reader throws.
        return null;
    }
}
