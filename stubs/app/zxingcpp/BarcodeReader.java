/*
 * Stand-in for zxing-cpp's Android reader (io.github.zxing-cpp:android). The registry serves
 * that archive and its zxingcpp.BarcodeReader has these calls, but it decodes in native code
 * built for Android (it needs liblog and libjnigraphics), which the JVM that runs the tests
 * cannot load. This keeps the calls that CameraQrDecoder makes and hands the decoding on to
 * com.google.zxing core.
 */
package zxingcpp;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BarcodeReader {
    /**
     * Only QR_CODE exists in this stub, whereas zxing-cpp's Format enum lists many barcode
     * formats.
     */
    public enum Format { QR_CODE }

    public static final class Options {
        Set<Format> formats = EnumSet.allOf(Format.class);
        boolean tryHarder, tryRotate, tryInvert, tryDownscale;
        int maxNumberOfSymbols = 255;

        public void setFormats(Set<Format> value) { formats = EnumSet.copyOf(value); }
        public void setTryHarder(boolean value) { tryHarder = value; }
        public void setTryRotate(boolean value) { tryRotate = value; }
        public void setTryInvert(boolean value) { tryInvert = value; }
        public void setTryDownscale(boolean value) { tryDownscale = value; }
        public void setMaxNumberOfSymbols(int value) { maxNumberOfSymbols = value; }
    }

    public static final class Result {
        private final String text, error;
        private final byte[] bytes;

        Result(String text, byte[] bytes, String error) {
            this.text = text; this.bytes = bytes; this.error = error;
        }
        public String getText() { return text; }
        public byte[] getBytes() { return bytes; }
        public String getError() { return error; }
    }

    private final Options options;

    public BarcodeReader(Options options) { this.options = options; }

    /** Reads the symbols in the crop (the whole bitmap when empty) turned by rotation degrees. */
    public List<Result> read(Bitmap bitmap, Rect crop, int rotation) {
        Rect area = crop == null || crop.isEmpty()
                ? new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()) : crop;
        int width = area.width(), height = area.height();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, area.left, area.top, width, height);
        for (int turn = 0; turn < Math.floorMod(rotation, 360) / 90; turn++) {
            pixels = rotate(pixels, width, height);
            int swap = width; width = height; height = swap;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        List<BarcodeFormat> formats = new ArrayList<>();
        for (Format format : options.formats) formats.add(BarcodeFormat.valueOf(format.name()));
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        if (options.tryHarder) hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        if (options.tryInvert) hints.put(DecodeHintType.ALSO_INVERTED, Boolean.TRUE);
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        int turns = options.tryRotate ? 4 : 1;
        for (int turn = 0; turn < turns && options.maxNumberOfSymbols > 0; turn++) {
            com.google.zxing.Result found = decode(reader, pixels, width, height);
            if (found == null && options.tryDownscale && Math.min(width, height) >= 1000) {
                found = decode(reader, half(pixels, width, height), width / 2, height / 2);
            }
            // At most one symbol is returned here, whatever maxNumberOfSymbols says, whereas
            // zxing-cpp's reader can return several symbols from one image, up to that limit.
            if (found != null) {
                String text = found.getText();
                return Collections.singletonList(new Result(text,
                        text.getBytes(StandardCharsets.UTF_8), null));
            }
            pixels = rotate(pixels, width, height);
            int swap = width; width = height; height = swap;
        }
        return Collections.emptyList();
    }

    private static com.google.zxing.Result decode(MultiFormatReader reader, int[] pixels,
                                                  int width, int height) {
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels))));
        } catch (ReaderException notFound) {
            return null;
        } finally {
            reader.reset();
        }
    }

    private static int[] rotate(int[] pixels, int width, int height) {
        int[] turned = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) turned[x * height + (height - 1 - y)] = pixels[y * width + x];
        }
        return turned;
    }

    private static int[] half(int[] pixels, int width, int height) {
        int[] small = new int[(width / 2) * (height / 2)];
        for (int y = 0; y < height / 2; y++) {
            for (int x = 0; x < width / 2; x++) small[y * (width / 2) + x] = pixels[2 * y * width + 2 * x];
        }
        return small;
    }
}
