/*
 * Validates a JPEG and returns either its original bytes or a re-encoded JPEG no larger than
 * MAX_BYTES. compress first walks the JPEG marker structure with inspectJpeg, reads EXIF
 * orientation and capture time, and always fully decodes the image with ImageDecoder at a sample
 * size sized to free heap, so even small inputs get checked. Inputs already within MAX_BYTES come
 * back untouched with their EXIF. Larger ones go through up to nine rounds of a quality search,
 * each round shrinking the bitmap when no quality fits. compress is static synchronized, so calls
 * run one at a time, and a thread interrupt cancels work between steps.
 */
package com.talnelor.remote;

import android.graphics.Bitmap;
import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;
import android.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/** Decodes a captured JPEG and, only when needed, writes a fresh JPEG capped at 2,000,000 bytes. */
public final class JpegCompressor {
    /**
     * Serves both as the size below which the original is returned and as the buffer size of every
     * CappedOutputStream that encode creates.
     */
    public static final int MAX_BYTES = 2_000_000;
    /**
     * 64 << 20 is 67,108,864 bytes, checked before any parsing.
     */
    private static final int MAX_INPUT_BYTES = 64 << 20;
    /**
     * The lowest quality the search tries before it falls back to shrinking the bitmap.
     */
    private static final int MIN_QUALITY = 40;
    /**
     * Upper clamp for decodePixelBudget, whatever the free heap.
     */
    private static final long MAX_DECODE_PIXELS = 8_000_000L;

    /**
     * Describes the output bytes and the source image; width and height are the stored pixel size
     * of data, not its display size.
     */
    public static final class Result {
        public final byte[] data; public final int width, height, quality;
        public final boolean recompressed, orientationApplied, exifPreserved;
        public final int originalOrientation, outputOrientation, displayWidth, displayHeight;
        public final int originalWidth, originalHeight, originalBytes, decodeSampleSize;
        public final long captureTimeMillis;
        public final String captureTimeText, captureTimeOffset, metadataNote;
        private Result(byte[] data, int width, int height, int quality, boolean recompressed,
                       Metadata metadata, Dimensions original, int originalBytes, int sampleSize) {
            this.data = data; this.width = width; this.height = height; this.quality = quality;
            // EXIF survives only when the original bytes are returned, since a freshly encoded
            // JPEG carries none.
            this.recompressed = recompressed; exifPreserved = !recompressed;
            originalOrientation = metadata.orientation;
            outputOrientation = recompressed ? ExifInterface.ORIENTATION_NORMAL : metadata.orientation;
            orientationApplied = recompressed && metadata.orientation != ExifInterface.ORIENTATION_NORMAL;
            // Orientation values 5 through 8 swap the axes, so an untouched 4000x3000 photo with
            // orientation 6 displays as 3000x4000; after recompression outputOrientation is normal
            // and display size equals stored size.
            displayWidth = outputOrientation >= ExifInterface.ORIENTATION_TRANSPOSE ? height : width;
            displayHeight = outputOrientation >= ExifInterface.ORIENTATION_TRANSPOSE ? width : height;
            originalWidth = original.width; originalHeight = original.height;
            this.originalBytes = originalBytes; decodeSampleSize = sampleSize;
            captureTimeMillis = metadata.captureTimeMillis;
            captureTimeText = metadata.captureTimeText; captureTimeOffset = metadata.captureTimeOffset;
            metadataNote = recompressed
                    ? "已将方向应用到像素；新JPEG不保留原EXIF、GPS、缩略图或MakerNote。拍摄时间单独返回，可写入MediaStore。"
                    : "保留原JPEG与全部原EXIF；显示时应遵循原EXIF方向。";
        }
    }

    private JpegCompressor() { }

    public static synchronized Result compress(byte[] jpeg) throws IOException {
        checkInterrupted();
        if (jpeg == null || jpeg.length == 0) throw new IOException("照片JPEG为空");
        if (jpeg.length > MAX_INPUT_BYTES) throw new IOException("照片JPEG超过64 MiB处理上限");
        // Runs before EXIF parsing so non-JPEG or structurally broken data is rejected first.
        Dimensions original = inspectJpeg(jpeg);
        Metadata metadata;
        try { metadata = readMetadata(jpeg); }
        catch (OutOfMemoryError error) { throw new IOException("内存不足，无法读取照片EXIF", error); }
        long pixels = decodePixelBudget();
        // For example, a 6000x4000 photo with an 8,000,000 pixel budget starts at sample 2
        // (3000x2000).
        int sample = sampleSize(original.width, original.height, pixels);
        Bitmap bitmap = null;
        try {
            while (true) {
                checkInterrupted();
                try {
                    // The decode happens even when the original will be returned, acting as a full
                    // validation of the image data.
                    bitmap = decodeStrict(jpeg, original, metadata.orientation, sample); break;
                } catch (OutOfMemoryError error) {
                    // On memory exhaustion the decode is retried at twice the sample, giving up
                    // once the sample reaches 32768.
                    if (sample >= 32768) throw new IOException("内存不足，无法验证照片JPEG", error);
                    sample *= 2;
                } catch (IllegalArgumentException error) {
                    throw new IOException("照片JPEG无法解码或压缩", error);
                }
            }
            checkInterrupted();
            // A quality of -1 marks that nothing was encoded; sample still reports how the
            // validation decode was reduced.
            if (jpeg.length <= MAX_BYTES) return new Result(jpeg, original.width, original.height, -1, false,
                    metadata, original, jpeg.length, sample);
            for (int guard = 0; guard < 9; guard++) {
                checkInterrupted();
                QualitySearch search = highestQuality(bitmap);
                if (search.best != null) {
                    // The encoded output is parsed again so its frame size must match the bitmap
                    // exactly before it is accepted.
                    byte[] output = search.best.data; Dimensions encoded = inspectJpeg(output);
                    if (output.length > MAX_BYTES || encoded.width != bitmap.getWidth()
                            || encoded.height != bitmap.getHeight()) throw new IOException("压缩JPEG的大小或尺寸校验失败");
                    return new Result(output, encoded.width, encoded.height, search.best.quality,
                            true, metadata, original, jpeg.length, sample);
                }
                // A 1x1 bitmap cannot be scaled further, so the loop stops and fails.
                if (bitmap.getWidth() == 1 && bitmap.getHeight() == 1) break;
                // The scale factor aims the minimum-quality size at the cap, clamped to 0.35–0.90:
                // 8,000,000 bytes gives sqrt(0.25)*0.92 = 0.46, while 2,100,000 bytes gives about
                // 0.898.
                double factor = Math.max(.35, Math.min(.90, Math.sqrt(MAX_BYTES / (double)
                        search.minimumQualityBytes) * .92));
                int width = Math.max(1, (int) Math.floor(bitmap.getWidth() * factor));
                int height = Math.max(1, (int) Math.floor(bitmap.getHeight() * factor));
                Bitmap smaller; try { smaller = Bitmap.createScaledBitmap(bitmap, width, height, true); }
                catch (OutOfMemoryError error) { throw new IOException("内存不足，无法缩小照片JPEG", error); }
                // createScaledBitmap can return the same object when the size is unchanged, so the
                // old bitmap is recycled only when a new one was made.
                if (smaller != bitmap) bitmap.recycle(); bitmap = smaller;
            }
            throw new IOException("无法将照片JPEG压缩到2,000,000字节以内");
        } catch (OutOfMemoryError error) { throw new IOException("内存不足，照片JPEG未保存", error); }
        catch (IllegalArgumentException error) { throw new IOException("照片JPEG无法解码或压缩", error); }
        finally {
            // Recycles the working bitmap on every exit, including successful returns, since
            // Result keeps only encoded bytes.
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
        }
    }

    /**
     * Decodes with header checks: the lambda runs after the header is read and before pixels are
     * decoded, and its IllegalArgumentException reaches compress, which maps it to an IOException.
     */
    private static Bitmap decodeStrict(byte[] jpeg, Dimensions original, int orientation,
                                       int sample) throws IOException {
        // The check expects the decoder's reported size to have width and height swapped from the
        // stored frame for orientations 5 to 8.
        final int width = orientation >= ExifInterface.ORIENTATION_TRANSPOSE
                ? original.height : original.width;
        final int height = orientation >= ExifInterface.ORIENTATION_TRANSPOSE
                ? original.width : original.height;
        return ImageDecoder.decodeBitmap(
                ImageDecoder.createSource(ByteBuffer.wrap(jpeg)), (decoder, info, source) -> {
                    if (!"image/jpeg".equals(info.getMimeType()) || info.getSize().getWidth() != width
                            || info.getSize().getHeight() != height)
                        throw new IllegalArgumentException("JPEG格式、尺寸或EXIF方向不一致");
                    // A software bitmap, which compress needs for Bitmap.compress and
                    // createScaledBitmap.
                    decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                    decoder.setTargetSampleSize(sample);
                    decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB));
                    // Returning false makes a truncated or corrupt image fail with an exception
                    // instead of yielding a partially filled bitmap.
                    decoder.setOnPartialImageListener(error -> false);
                });
    }

    /**
     * Estimates how many pixels can be decoded: heap headroom minus a 12,000,000-byte reserve,
     * divided by 12 bytes per pixel, clamped to 16,384..8,000,000; 200,000,000 free bytes gives
     * 15,666,666, capped at 8,000,000.
     */
    private static long decodePixelBudget() {
        Runtime runtime = Runtime.getRuntime();
        long available = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
        return Math.max(16_384L, Math.min(MAX_DECODE_PIXELS, Math.max(0L,
                available - 12_000_000L) / 12L));
    }

    /**
     * Finds the smallest power-of-two sample whose rounded-up decoded size fits the budget,
     * stopping at 32768; 6000x4000 at a 5,000,000 budget needs sample 4 (1500x1000).
     */
    static int sampleSize(int width, int height, long pixelBudget) {
        if (width <= 0 || height <= 0 || pixelBudget <= 0L) throw new IllegalArgumentException("Invalid image bounds");
        int sample = 1;
        while (((long) width + sample - 1L) / sample * (((long) height + sample - 1L) / sample) > pixelBudget
                && sample < 32768) sample *= 2;
        return sample;
    }

    private static final class Metadata {
        final int orientation; final long captureTimeMillis;
        final String captureTimeText, captureTimeOffset;
        Metadata(int o, long ms, String text, String offset) {
            orientation = o; captureTimeMillis = ms; captureTimeText = text; captureTimeOffset = offset;
        }
    }

    /**
     * data is null when the encoding exceeded MAX_BYTES; size is still the full encoded length.
     */
    private static final class Encoded {
        final byte[] data; final long size; final int quality;
        Encoded(byte[] d, long s, int q) { data = d; size = s; quality = q; }
    }

    /**
     * minimumQualityBytes is the size used to compute the shrink factor when best is null.
     */
    private static final class QualitySearch {
        final Encoded best; final long minimumQualityBytes;
        QualitySearch(Encoded b, long min) { best = b; minimumQualityBytes = min; }
    }

    /**
     * Tries quality 100 first, then MIN_QUALITY; if only the latter fits, binary-searches 41..99
     * for the highest fitting quality (first probe 70), which assumes output size grows with
     * quality.
     */
    private static QualitySearch highestQuality(Bitmap bitmap) throws IOException {
        Encoded maximum = encode(bitmap, 100);
        if (maximum.data != null) return new QualitySearch(maximum, maximum.size);
        Encoded minimum = encode(bitmap, MIN_QUALITY);
        if (minimum.data == null) return new QualitySearch(null, minimum.size);
        Encoded best = minimum; int low = MIN_QUALITY + 1, high = 99;
        while (low <= high) {
            checkInterrupted();
            int middle = (low + high) >>> 1; Encoded current = encode(bitmap, middle);
            if (current.data != null) { best = current; low = middle + 1; } else high = middle - 1;
        }
        return new QualitySearch(best, minimum.size);
    }

    /**
     * Every call allocates a fresh MAX_BYTES buffer; a false result from Bitmap.compress becomes
     * an IOException.
     */
    private static Encoded encode(Bitmap bitmap, int quality) throws IOException {
        checkInterrupted();
        CappedOutputStream output = new CappedOutputStream(MAX_BYTES);
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output))
            throw new IOException("JPEG编码失败");
        return new Encoded(output.bytes(), output.size(), quality);
    }

    /**
     * Reads orientation and capture time, with DateTimeOriginal preferred over DateTime for both
     * the millisecond value and the text.
     */
    private static Metadata readMetadata(byte[] jpeg) throws IOException {
        ExifInterface exif = new ExifInterface(new ByteArrayInputStream(jpeg));
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        // Orientation 0 (undefined) is treated as normal; any other value outside 1..8 is
        // rejected.
        if (orientation == 0) orientation = ExifInterface.ORIENTATION_NORMAL;
        if (orientation < 1 || orientation > 8) throw new IOException("照片EXIF方向无效");
        long captureMillis = exif.getDateTimeOriginal();
        if (captureMillis <= 0L) captureMillis = exif.getDateTime();
        String captureText = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
        if (captureText == null) captureText = exif.getAttribute(ExifInterface.TAG_DATETIME);
        String offset = exif.getAttribute(ExifInterface.TAG_OFFSET_TIME_ORIGINAL);
        if (offset == null) offset = exif.getAttribute(ExifInterface.TAG_OFFSET_TIME);
        // A missing time leaves captureTimeMillis at 0, and missing text or offset becomes an
        // empty string.
        return new Metadata(orientation, Math.max(0L, captureMillis),
                captureText == null ? "" : captureText, offset == null ? "" : offset);
    }

    static final class Dimensions {
        /**
         * jpegEnd is the offset just past the end-of-image marker.
         */
        final int width, height, jpegEnd;
        Dimensions(int w, int h, int end) { width = w; height = h; jpegEnd = end; }
    }

    /**
     * Walks segments from the start-of-image marker and requires a frame header, at least one scan
     * and an end-of-image marker; bytes after that marker are ignored.
     */
    static Dimensions inspectJpeg(byte[] data) throws IOException {
        if (data == null || data.length < 4 || unsigned(data[0]) != 0xFF || unsigned(data[1]) != 0xD8)
            throw new IOException("文件不是JPEG照片");
        int offset = 2, width = 0, height = 0; boolean frame = false, scan = false;
        while (offset < data.length) {
            if (unsigned(data[offset++]) != 0xFF) throw new IOException("JPEG标记边界损坏");
            while (offset < data.length && unsigned(data[offset]) == 0xFF) offset++;
            if (offset >= data.length) throw new IOException("JPEG标记截断");
            int marker = unsigned(data[offset++]);
            if (marker == 0xD9) {
                if (!frame || !scan) throw new IOException("JPEG缺少图像数据");
                return new Dimensions(width, height, offset);
            }
            // Outside entropy data, a zero byte, a second start-of-image or a restart marker
            // cannot appear as a segment marker.
            if (marker == 0 || marker == 0xD8 || (marker >= 0xD0 && marker <= 0xD7))
                throw new IOException("JPEG标记无效");
            // Marker 0x01 stands alone, with no length field.
            if (marker == 0x01) continue;
            if (offset + 2 > data.length) throw new IOException("JPEG段长度截断");
            // The big-endian length counts its own two bytes but not the marker.
            int length = big16(data, offset);
            if (length < 2 || length > data.length - offset) throw new IOException("JPEG段越界");
            int segmentEnd = offset + length;
            if (isFrameMarker(marker)) {
                if (length < 8) throw new IOException("JPEG图像尺寸段截断");
                // Frame header layout after the length: precision, height at +3, width at +5,
                // component count at +7, then 3 bytes per component, so length must be 8 + 3n.
                int components = unsigned(data[offset + 7]);
                int frameHeight = big16(data, offset + 3);
                int frameWidth = big16(data, offset + 5);
                if (components < 1 || components > 4 || length != 8 + 3 * components
                        || frameWidth <= 0 || frameHeight <= 0)
                    throw new IOException("JPEG图像尺寸无效");
                // Every frame header in the file must state the same size.
                if (frame && (frameWidth != width || frameHeight != height))
                    throw new IOException("JPEG图像尺寸不一致");
                width = frameWidth; height = frameHeight; frame = true;
            }
            if (marker == 0xDA) {
                if (!frame || length < 6) throw new IOException("JPEG扫描段无效");
                // This index equals offset + 2, the component count of the scan header, whose
                // length must be 6 + 2n.
                int components = unsigned(data[segmentEnd - length + 2]);
                if (components < 1 || components > 4 || length != 6 + 2 * components)
                    throw new IOException("JPEG扫描段长度无效");
                scan = true; offset = segmentEnd; boolean ended = false;
                while (offset < data.length) {
                    // Remember where a possible marker starts so the outer loop can read it again.
                    int markerStart = offset;
                    // Entropy bytes are skipped until a real marker; stuffed 0xFF00, 0xFF01 and
                    // restart markers stay inside the scan.
                    if (unsigned(data[offset++]) != 0xFF) continue;
                    while (offset < data.length && unsigned(data[offset]) == 0xFF) offset++;
                    if (offset >= data.length) throw new IOException("JPEG扫描数据截断");
                    int scanMarker = unsigned(data[offset++]);
                    if (scanMarker == 0 || scanMarker == 1 || (scanMarker >= 0xD0 && scanMarker <= 0xD7))
                        continue;
                    offset = markerStart; ended = true; break;
                }
                if (!ended) throw new IOException("JPEG缺少结束标记");
            } else offset = segmentEnd;
        }
        // Running off the data without an end-of-image marker means the file is truncated.
        throw new IOException("JPEG照片截断");
    }

    /**
     * Start-of-frame markers are 0xC0–0xCF minus 0xC4, 0xC8 and 0xCC.
     */
    private static boolean isFrameMarker(int marker) {
        return marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC;
    }

    private static int unsigned(byte b) { return b & 0xFF; }
    private static int big16(byte[] data, int offset) {
        return unsigned(data[offset]) * 256 + unsigned(data[offset + 1]);
    }

    /**
     * Keeps at most limit bytes yet counts every byte written, so a 2,500,000-byte encode against
     * a 2,000,000 limit reports size 2,500,000 and bytes() returns null.
     */
    static final class CappedOutputStream extends OutputStream {
        private final byte[] buffer; private long count;
        CappedOutputStream(int limit) {
            if (limit <= 0) throw new IllegalArgumentException("limit");
            buffer = new byte[limit];
        }
        @Override public void write(int value) {
            if (count < buffer.length) buffer[(int) count] = (byte) value;
            count++;
        }
        @Override public void write(byte[] data, int offset, int length) {
            if (offset < 0 || length < 0 || offset > data.length - length) throw new IndexOutOfBoundsException();
            // Copies only the part that still fits; count is a long so overflowing writes cannot
            // wrap it.
            int copied = (int) Math.max(0L, Math.min(length, buffer.length - count));
            if (copied > 0) System.arraycopy(data, offset, buffer, (int) count, copied);
            count += length;
        }
        long size() { return count; }
        byte[] bytes() { return count > buffer.length ? null : Arrays.copyOf(buffer, (int) count); }
    }

    /**
     * isInterrupted leaves the interrupt flag set, so later checks and the caller still see it.
     */
    private static void checkInterrupted() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("照片压缩已取消");
    }
}
