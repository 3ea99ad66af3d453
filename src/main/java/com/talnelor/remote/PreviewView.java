/*
 * Streams camera-preview JPEGs into a view. submitFrame keeps only the newest frame, tagged with
 * the current epoch, and schedule drains it on one background thread. There it is decoded at a
 * reduced size, optionally histogrammed, and published through the volatile decodedFrame field
 * before an invalidate. onDraw lays the bitmap out through PreviewGeometry, lets SLogMonitor draw
 * it or falls back to a plain draw, then adds the focus marker and the histogram panel. It records
 * the layout and epoch so that taps can be mapped to image coordinates. Pausing, clearing and
 * closing increment the epoch so that every queued or in-flight frame from before is discarded.
 */
package com.talnelor.remote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

// Decodes the newest submitted JPEG on a single worker thread and draws it with
// the chosen rotation, fill mode, monitor transform, focus marker and histogram
// overlay. Oversized or undecodable frames are rejected.
public final class PreviewView extends View {
    /**
     * Checked in submitFrame before queueing; a larger frame sets the decode error and is dropped
     * without being decoded.
     */
    private static final int MAX_JPEG_BYTES = 16 * 1024 * 1024;
    /**
     * Upper bound on decoded pixels: decode doubles inSampleSize until the pixel count is at most
     * this. For example, 4000x3000 is 12M pixels, and a sample of 2 gives 2000x1500, exactly 3M,
     * which passes.
     */
    private static final long MAX_RENDER_PIXELS = 3_000_000L;
    /**
     * One worker thread runs every decode, histogram computation and clear/close cleanup in order,
     * so its writes to decodedFrame and histogramSnapshot never race each other. As a daemon
     * thread it does not keep the process alive.
     */
    private final ExecutorService renderer = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "ZVE10-Preview");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Holds at most one undecoded frame; each submit overwrites the previous one, so a slow
     * decoder skips frames instead of building a backlog.
     */
    private final AtomicReference<Frame> pending = new AtomicReference<>();
    /**
     * Generation counter, incremented by pause, clearFrame and close. Frames, decoded frames and
     * histogram snapshots carry the epoch they were submitted under, and any mismatch marks them
     * stale.
     */
    private final AtomicLong epoch = new AtomicLong();
    /**
     * True while a drain task is queued or running, so schedule posts at most one. It is reset in
     * the drain task's finally block, or when the executor rejects a task.
     */
    private final AtomicBoolean scheduled = new AtomicBoolean();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private volatile boolean paused = true;
    private volatile boolean surfaceReady;
    private volatile boolean closed;
    /**
     * An empty string means no error; getDecodeError reports the decode error first and the render
     * error only when there is no decode error.
     */
    private volatile String decodeError = "";
    private volatile String renderError = "";
    /**
     * Kept at 1 or more by onSizeChanged; decode reads them to pick the sample size.
     */
    private volatile int surfaceWidth = 1;
    private volatile int surfaceHeight = 1;
    private volatile int contentRotation;
    private volatile boolean fillMode;
    /**
     * Written only on the renderer thread (drain loop, clearFrame cleanup, close cleanup) and read
     * on the main thread in onDraw; volatile makes each newly assigned frame visible there.
     */
    private volatile DecodedFrame decodedFrame;
    /**
     * Layout of the last drawn frame of the current generation, or null whenever the image on
     * screen may not match it; onTouchEvent maps taps through it.
     */
    private volatile PreviewGeometry geometry;
    private volatile int monitorPreset;
    private volatile boolean monitorVideoExpanded;
    private volatile boolean monitorP3;
    private final SLogMonitor monitor = new SLogMonitor();
    /**
     * Epoch of the frame last drawn as current, or -1. hasFrame and onTouchEvent require it to
     * equal the live epoch, so taps are ignored until a frame of the present generation is
     * actually on screen.
     */
    private volatile long displayedEpoch = -1;
    private volatile boolean touchFocusEnabled;
    private OnFocusTapListener focusTapListener;
    /**
     * One of the FOCUS_ constants. focusRequestId ties results to the tap that started them, and
     * focusUntil is a System.nanoTime deadline after which drawFocus hides the marker.
     */
    private volatile int focusState;
    private volatile long focusRequestId;
    /**
     * Tap position as fractions of the drawn image (drawFocus multiplies them by the destination
     * size); the default is the centre.
     */
    private volatile float focusX = 0.5f;
    private volatile float focusY = 0.5f;
    private volatile long focusUntil;
    /**
     * Touch-gesture state, used only inside onTouchEvent.
     */
    private float downX;
    private float downY;
    private long downTime;
    private boolean touchMoved;
    private final int touchSlop;
    private volatile boolean histogramEnabled = true;
    /**
     * nanoTime of the last computeHistogram call, read and written on the renderer thread; used by
     * the drain loop for its 250 ms throttle.
     */
    private long lastHistogramAt;
    private volatile HistogramSnapshot histogramSnapshot;
    private final Paint overlay = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path histogramPath = new Path();
    private final Path clippingIconPath = new Path();
    private final float density = getResources().getDisplayMetrics().density;
    private volatile int histogramUiRotation;
    /**
     * Reusable pixel-row buffer for computeHistogram; it grows to the widest bitmap seen and never
     * shrinks.
     */
    private int[] sampleRow = new int[0];

    public PreviewView(Context context) {
        super(context);
        // Movement beyond this many pixels between down and up means the gesture is not a tap.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Ensures onDraw is called for this view.
        setWillNotDraw(false);
        setContentDescription("相机实时取景，完整显示画面");
    }

    /**
     * Enabling recomputes the histogram for the frame already shown instead of waiting for the
     * next one. The result is kept only if that frame is still current, so a newer frame or a
     * clear in the meantime wins. Disabling keeps the old snapshot, but onDraw stops drawing it.
     */
    public void setHistogramEnabled(boolean enabled) {
        if (histogramEnabled == enabled) return;
        histogramEnabled = enabled;
        postRenderer(() -> {
            DecodedFrame frame = decodedFrame;
            if (enabled && frame != null && !closed) {
                HistogramSnapshot snapshot = computeHistogram(frame);
                if (frame == decodedFrame && !closed) histogramSnapshot = snapshot;
            }
            draw();
        });
    }

    // Rotation of the histogram panel in clockwise degrees; only multiples of 90
    // are accepted.
    public void setHistogramUiRotation(int clockwiseDegrees) {
        // floorMod normalises negative and large values: -90 becomes 270 and 450 becomes 90. Then
        // anything like 45 is rejected.
        int normalized = Math.floorMod(clockwiseDegrees, 360);
        if (normalized % 90 != 0) {
            throw new IllegalArgumentException("Histogram orientation must be 0/90/180/270");
        }
        if (histogramUiRotation == normalized) return;
        histogramUiRotation = normalized;
        draw();
    }

    // Returns the histogram of the current frame, or null if none matches it.
    public PreviewHistogram.Stats getHistogramStats() {
        DecodedFrame frame = decodedFrame;
        HistogramSnapshot snapshot = histogramSnapshot;
        // The epoch check means the stats describe the frame on screen; a snapshot from an older
        // generation yields null.
        return !closed && frame != null && snapshot != null && frame.epoch == snapshot.epoch
                ? snapshot.stats : null;
    }

    // Clockwise rotation applied to the image when it is drawn.
    public void setContentRotation(int clockwiseDegrees) {
        int normalized = Math.floorMod(clockwiseDegrees, 360);
        if (normalized % 90 != 0) {
            throw new IllegalArgumentException("Preview orientation must be 0/90/180/270");
        }
        // Besides the redraw, decode reads the new rotation to choose target dimensions for later
        // frames.
        if (normalized == contentRotation) return;
        contentRotation = normalized;
        draw();
    }

    // Switches the image layout between fitting and filling the view.
    public void setFillMode(boolean enabled) {
        if (fillMode == enabled) return;
        fillMode = enabled;
        draw();
    }

    /**
     * Same as the three-argument form, with useP3 false.
     */
    public void setMonitor(int preset, boolean videoExpanded) {
        setMonitor(preset, videoExpanded, false);
    }

    public void setMonitor(int preset, boolean videoExpanded, boolean useP3) {
        // Presets outside 0 to 5 are rejected; preset 0 makes getMonitorError report nothing.
        if (preset < 0 || preset > 5) throw new IllegalArgumentException(
                "Unknown monitor preset");
        if (monitorPreset == preset && monitorVideoExpanded == videoExpanded
                && monitorP3 == useP3) return;
        monitorPreset = preset;
        monitorVideoExpanded = videoExpanded;
        monitorP3 = useP3;
        draw();
    }

    public String getMonitorError() {
        return monitorPreset == 0 ? "" : monitor.getError();
    }

    /**
     * Receives image-relative tap coordinates and returns a request id. A positive id starts the
     * pending marker; zero or less means no request was made.
     */
    public interface OnFocusTapListener { long onFocusTap(float x, float y); }

    private static final int FOCUS_NONE = 0;
    private static final int FOCUS_PENDING = 1;
    private static final int FOCUS_SUCCESS = 2;
    private static final int FOCUS_FAILED = 3;
    private static final int FOCUS_UNCONFIRMED = 4;

    /**
     * A decoded bitmap with the epoch of the JPEG it came from.
     */
    private static final class DecodedFrame {
        final Bitmap bitmap;
        final long epoch;
        DecodedFrame(Bitmap bitmap, long epoch) { this.bitmap = bitmap; this.epoch = epoch; }
    }

    // Histogram of the decoded frame with the given epoch.
    private static final class HistogramSnapshot {
        final PreviewHistogram.Stats stats;
        final long epoch;
        HistogramSnapshot(PreviewHistogram.Stats stats, long epoch) {
            this.stats = stats; this.epoch = epoch;
        }
    }

    public void setTouchFocusEnabled(boolean enabled) { touchFocusEnabled = enabled; }

    public void setOnFocusTapListener(OnFocusTapListener listener) {
        focusTapListener = listener;
    }

    /**
     * Ignored when no request is active or the id belongs to an earlier tap. The marker shows for
     * 2 s, and the delayed redraw at 2.1 s lets onDraw notice the expired deadline and remove it.
     */
    public void showFocusResult(long requestId, boolean success) {
        if (focusState == FOCUS_NONE || requestId != focusRequestId) return;
        focusState = success ? FOCUS_SUCCESS : FOCUS_FAILED;
        focusUntil = System.nanoTime() + 2_000_000_000L;
        draw();
        postDelayed(this::draw, 2100);
    }

    // Ends the pending focus request without a confirmed result.
    public void showFocusUnconfirmed(long requestId) {
        if (focusState == FOCUS_NONE || requestId != focusRequestId) return;
        focusState = FOCUS_UNCONFIRMED;
        focusUntil = System.nanoTime() + 2_000_000_000L;
        draw();
        postDelayed(this::draw, 2100);
    }

    /**
     * Returns false, leaving the gesture unconsumed, unless a current frame is on screen with a
     * layout and a listener. Otherwise every event is consumed, and only a qualifying ACTION_UP
     * triggers focus.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        if (!touchFocusEnabled || paused || closed || !hasFrame() || !surfaceReady
                || geometry == null || displayedEpoch != epoch.get()
                || focusTapListener == null) return false;
        // A second finger disqualifies the gesture as a tap.
        if (event.getPointerCount() > 1) { touchMoved = true; return true; }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX(); downY = event.getY(); downTime = event.getEventTime();
            touchMoved = false;
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            if (Math.abs(event.getX() - downX) > touchSlop
                    || Math.abs(event.getY() - downY) > touchSlop) touchMoved = true;
            return true;
        }
        // Events such as cancel are consumed without starting focus.
        if (event.getActionMasked() != MotionEvent.ACTION_UP) return true;
        // Reports the click so accessibility and click handling see it, even when the tap is then
        // rejected.
        performClick();
        PreviewGeometry currentGeometry = geometry;
        // A tap must stay within the slop and last at most 600 ms; the geometry is re-read because
        // it can be cleared between events.
        if (touchMoved || event.getEventTime() - downTime > 600 || currentGeometry == null) {
            return true;
        }
        // While a request is pending and its 8 s window is open, new taps are swallowed; after the
        // window a new tap may replace it.
        if (focusState == FOCUS_PENDING && System.nanoTime() < focusUntil) return true;
        float[] point = currentGeometry.fromView(event.getX(), event.getY());
        // fromView returns null for points outside the image.
        if (point == null) return true;
        long requestId = focusTapListener.onFocusTap(point[0], point[1]);
        if (requestId <= 0) return true;
        focusRequestId = requestId;
        focusX = point[0]; focusY = point[1];
        focusState = FOCUS_PENDING;
        // An 8 s pending window, with a redraw at 8.1 s so an unanswered marker disappears.
        focusUntil = System.nanoTime() + 8_000_000_000L;
        draw();
        postDelayed(this::draw, 8100);
        return true;
    }

    @Override public boolean performClick() {
        super.performClick();
        return true;
    }

    public void submitFrame(byte[] jpeg) {
        // Frames are silently dropped while paused or closed, and empty input is dropped too.
        if (closed || paused || jpeg == null || jpeg.length == 0) return;
        if (jpeg.length > MAX_JPEG_BYTES) {
            decodeError = "取景图像过大，请暂停后重试";
            return;
        }
        // Tagged with the epoch at submission, so a pause or clear before decoding makes it stale.
        pending.set(new Frame(jpeg, epoch.get()));
        schedule();
    }

    /**
     * Unpausing when already unpaused still calls schedule, restarting a drain for any waiting
     * frame. Pausing increments the epoch, which makes in-flight decodes stale and drops pending
     * frames and focus state. decodedFrame stays, so the last image remains drawn, but onDraw no
     * longer treats it as current.
     */
    public void setPaused(boolean value) {
        if (paused == value) {
            if (!value) schedule();
            return;
        }
        paused = value;
        if (value) {
            epoch.incrementAndGet();
            pending.set(null);
            geometry = null;
            focusState = FOCUS_NONE;
            focusRequestId = 0;
        } else {
            schedule();
        }
        draw();
    }

    public void clearFrame() {
        // Increments the epoch first so that queued frames become stale at once. The cleanup runs
        // on the renderer, after any drain already queued. Only data older than clearEpoch is
        // removed, so a frame submitted and accepted after the clear survives.
        long clearEpoch = epoch.incrementAndGet();
        decodeError = "";
        focusState = FOCUS_NONE;
        focusRequestId = 0;
        geometry = null;
        pending.set(null);
        postRenderer(() -> {
            DecodedFrame old = decodedFrame;
            if (old != null && old.epoch < clearEpoch) decodedFrame = null;
            HistogramSnapshot oldHistogram = histogramSnapshot;
            if (oldHistogram != null && oldHistogram.epoch < clearEpoch)
                histogramSnapshot = null;
            // The monitor is cleared on the main thread, and only if no newer frame has arrived by
            // then.
            main.post(() -> {
                DecodedFrame current = decodedFrame;
                if (!closed && (current == null || current.epoch < clearEpoch))
                    monitor.clearInput();
                draw();
            });
        });
        draw();
    }

    private void schedule() {
        // Returns without posting when a drain is already queued or running; that drain picks up
        // the newest pending frame itself.
        if (closed || paused || !surfaceReady || !scheduled.compareAndSet(false, true)) return;
        postRenderer(() -> {
            try {
                Frame frame;
                // Drains until no frame is pending or the view becomes unusable; each getAndSet
                // takes the newest frame.
                while (!closed && !paused && surfaceReady
                        && (frame = pending.getAndSet(null)) != null) {
                    // Stale frames are skipped before decoding.
                    if (frame.epoch != epoch.get()) continue;
                    Bitmap decoded = decode(frame.jpeg);
                    // A null result already recorded its error in decodeError.
                    if (decoded == null) continue;
                    // Re-check the state before the decoded frame becomes visible,
                    // so a pause, clear or close cannot accept a stale decode.
                    if (closed || paused || frame.epoch != epoch.get()) {
                        decoded.recycle();
                        continue;
                    }
                    DecodedFrame accepted = new DecodedFrame(decoded, frame.epoch);
                    HistogramSnapshot current = histogramSnapshot;
                    // Recompute for a new generation, otherwise at most every 250 ms.
                    HistogramSnapshot nextHistogram =
                            histogramEnabled && (current == null
                                    || current.epoch != frame.epoch
                                    || System.nanoTime() - lastHistogramAt >= 250_000_000L)
                            ? computeHistogram(accepted) : null;
                    // Checked again because computing the histogram takes time, during which a
                    // pause, clear or close may have happened.
                    if (closed || paused || frame.epoch != epoch.get()) {
                        decoded.recycle();
                        continue;
                    }
                    // A null result (throttled or disabled) keeps the previous snapshot; if its
                    // epoch differs, onDraw simply skips it.
                    if (nextHistogram != null) histogramSnapshot = nextHistogram;
                    decodedFrame = accepted;
                    decodeError = "";
                    draw();
                }
            } finally {
                // The flag is reset before pending is re-checked, so a frame submitted after the
                // loop found nothing, while schedule was still refusing, still gets a drain.
                scheduled.set(false);
                if (pending.get() != null && !closed && !paused && surfaceReady) schedule();
            }
        });
    }

    /**
     * True only when a frame of the live generation has actually been drawn, not merely decoded.
     */
    public boolean hasFrame() {
        DecodedFrame frame = decodedFrame;
        return !closed && !paused && surfaceReady && frame != null
                && frame.epoch == epoch.get() && displayedEpoch == frame.epoch;
    }

    public String getDecodeError() {
        return decodeError.isEmpty() ? renderError : decodeError;
    }

    /**
     * The first pass reads only the dimensions. Images with unknown size or wider or taller than
     * 8192 are rejected before any pixel memory is allocated.
     */
    private Bitmap decode(byte[] jpeg) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                    || bounds.outWidth > 8192 || bounds.outHeight > 8192) {
                decodeError = "取景图像无效，请暂停后重试";
                return null;
            }
            // For 90 or 270 degrees the bitmap's width runs along the view's height. For example,
            // a 1080x2400 view gives a 2400x1080 target.
            boolean quarterTurn = contentRotation % 180 != 0;
            int targetWidth = quarterTurn ? surfaceHeight : surfaceWidth;
            int targetHeight = quarterTurn ? surfaceWidth : surfaceHeight;
            int sample = 1;
            // Doubles the sample until the pixel count and both sides fit, each side within twice
            // the target. For example, a 6000x4000 JPEG into a 1080x1920 target: sample 2 gives 6M
            // pixels, which is too many, and sample 4 gives 1500x1000, which fits.
            while (bounds.outWidth / sample * (long) (bounds.outHeight / sample) > MAX_RENDER_PIXELS
                    || bounds.outWidth / sample > Math.max(1, targetWidth) * 2
                    || bounds.outHeight / sample > Math.max(1, targetHeight) * 2) {
                sample *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inSampleSize = sample;
            Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
            if (decoded == null) decodeError = "取景图像无法解码，请暂停后重试";
            return decoded;
        } catch (RuntimeException | OutOfMemoryError e) {
            decodeError = "取景图像无法解码，请暂停后重试";
            return null;
        }
    }

    private void postRenderer(Runnable task) {
        if (closed) return;
        // After close the executor rejects tasks; resetting scheduled keeps the flag from staying
        // set with no task to clear it.
        try { renderer.execute(task); } catch (RejectedExecutionException ignored) {
            scheduled.set(false);
        }
    }

    /**
     * Safe to call from the renderer thread; onDraw then runs on the main thread at the next
     * animation frame.
     */
    private void draw() { if (!closed) postInvalidateOnAnimation(); }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.BLACK);
        DecodedFrame frame = decodedFrame;
        // With nothing to draw, the geometry and displayed epoch are dropped so that taps are
        // refused.
        if (!surfaceReady || closed || frame == null) {
            geometry = null;
            displayedEpoch = -1;
            monitor.clearInput();
            return;
        }
        // A paused or stale frame is still drawn, keeping the last image visible, but its layout
        // is not published for taps.
        boolean current = !paused && frame.epoch == epoch.get();
        try {
            Bitmap bitmap = frame.bitmap;
            // A recycled bitmap is left out, and only the black background shows.
            if (bitmap.isRecycled()) {
                renderError = "";
                return;
            }
            PreviewGeometry layout = new PreviewGeometry(getWidth(), getHeight(),
                    bitmap.getWidth(), bitmap.getHeight(), contentRotation, fillMode,
                    52 * density);
            int save = canvas.save();
            try {
                // Centres and rotates the canvas so that the destination rectangle sits around the
                // origin in the bitmap's own orientation; focus fractions are applied in this
                // space.
                canvas.translate(layout.centerX, layout.centerY);
                canvas.rotate(layout.rotation);
                RectF destination = new RectF(-layout.width / 2f, -layout.height / 2f,
                        layout.width / 2f, layout.height / 2f);
                // SLogMonitor returns false when it did not draw, and the unprocessed bitmap is
                // drawn instead.
                if (!monitor.draw(canvas, bitmap, destination, monitorPreset,
                        monitorVideoExpanded, monitorP3))
                    canvas.drawBitmap(bitmap, null, destination, paint);
                drawFocus(canvas, destination);
            } finally {
                canvas.restoreToCount(save);
            }
            HistogramSnapshot histogram = histogramSnapshot;
            if (histogramEnabled && histogram != null && histogram.epoch == frame.epoch) {
                // For 90 or 270 degrees the on-screen width and height swap. The rectangle is
                // clipped to the canvas because fill mode can overflow the view.
                float visibleWidth = layout.rotation % 180 == 0 ? layout.width : layout.height;
                float visibleHeight = layout.rotation % 180 == 0 ? layout.height : layout.width;
                RectF visibleImage = new RectF(
                        Math.max(0, layout.centerX - visibleWidth / 2f),
                        Math.max(0, layout.centerY - visibleHeight / 2f),
                        Math.min(canvas.getWidth(), layout.centerX + visibleWidth / 2f),
                        Math.min(canvas.getHeight(), layout.centerY + visibleHeight / 2f));
                drawHistogram(canvas, visibleImage, histogram.stats);
            }
            geometry = current ? layout : null;
            displayedEpoch = current ? frame.epoch : -1;
            renderError = "";
        } catch (RuntimeException e) {
            geometry = null;
            displayedEpoch = -1;
            if (surfaceReady && !closed) renderError = "取景绘制未就绪，请暂停后重试";
        }
    }

    // Samples roughly 160 columns by 100 rows of the frame.
    private HistogramSnapshot computeHistogram(DecodedFrame frame) {
        // For example, 1920x1080 gives xStep 12 and yStep 10, so 108 rows are each read in full
        // and passed to the accumulator with a column step of 12.
        Bitmap bitmap = frame.bitmap;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (sampleRow.length < width) sampleRow = new int[width];
        PreviewHistogram.Accumulator accumulator = new PreviewHistogram.Accumulator();
        int xStep = Math.max(1, width / 160);
        int yStep = Math.max(1, height / 100);
        for (int y = 0; y < height; y += yStep) {
            bitmap.getPixels(sampleRow, 0, width, 0, y, width, 1);
            accumulator.addRow(sampleRow, width, xStep);
        }
        lastHistogramAt = System.nanoTime();
        return new HistogramSnapshot(accumulator.snapshot(), frame.epoch);
    }

    private void drawHistogram(Canvas canvas, RectF destination, PreviewHistogram.Stats stats) {
        // The panel's size is capped at 124x64 dp, and at 32% of the visible image's width and 22%
        // of its height. A null or too-small fit (under 48x28 dp) means no histogram is drawn.
        HistogramGeometry geometry = HistogramGeometry.fit(getWidth(), getHeight(),
                destination.left, destination.top, destination.right, destination.bottom,
                Math.min(124 * density, destination.width() * .32f),
                Math.min(64 * density, destination.height() * .22f),
                8 * density, 56 * density, histogramUiRotation);
        if (geometry == null || geometry.width < 48 * density
                || geometry.height < 28 * density) return;
        // Scales the 124x64 design grid to the fitted panel; for example, a 93x48 panel gives a
        // unit of 0.75.
        float unit = Math.min(geometry.width / 124f,
                geometry.height / 64f);
        float border = unit * .65f;
        int save = canvas.save();
        try {
            // The panel never spills outside the visible image.
            canvas.clipRect(destination);
            canvas.translate(geometry.centerX, geometry.centerY);
            canvas.rotate(geometry.rotation);
            RectF panel = new RectF(
                    -geometry.width / 2f + border / 2f,
                    -geometry.height / 2f + border / 2f,
                    geometry.width / 2f - border / 2f,
                    geometry.height / 2f - border / 2f);
            overlay.setStyle(Paint.Style.FILL);
            overlay.setColor(0x77000000);
            canvas.drawRoundRect(panel, unit * 4, unit * 4, overlay);
            overlay.setStyle(Paint.Style.STROKE);
            overlay.setStrokeWidth(border);
            overlay.setColor(0x99ffffff);
            canvas.drawRoundRect(panel, unit * 4, unit * 4, overlay);

            float iconSize = unit * 9;
            float iconY = panel.top + unit * 3;
            drawClippingTriangle(canvas, panel.left + unit * 3, iconY, iconSize,
                    stats.shadowClipped(), 0xff4c86ff);
            drawClippingTriangle(canvas, panel.right - unit * 3 - iconSize, iconY, iconSize,
                    stats.highlightClipped(), 0xffff5a4e);

            overlay.setStyle(Paint.Style.FILL);
            overlay.setColor(0xbfffffff);
            overlay.setTextAlign(Paint.Align.CENTER);
            overlay.setTextSize(unit * 8);
            canvas.drawText("JPEG 采样", 0, panel.top + unit * 11, overlay);

            float plotLeft = panel.left + unit * 4;
            float plotBottom = panel.bottom - unit * 3;
            float plotWidth = panel.width() - unit * 8;
            // Leaves 19 units above the baseline for the icons and the title.
            float plotHeight = panel.height() - unit * 19;
            overlay.setStyle(Paint.Style.STROKE);
            overlay.setStrokeWidth(border);
            overlay.setColor(0x77ffffff);
            canvas.drawLine(plotLeft, plotBottom, plotLeft + plotWidth, plotBottom, overlay);
            canvas.drawLine(plotLeft, plotBottom, plotLeft, plotBottom - plotHeight, overlay);

            // Starting at 1 avoids division by zero for an empty histogram; the tallest bin
            // reaches the full plot height.
            int max = 1;
            for (int i = 0; i < 256; i++) {
                max = Math.max(max, stats.bin(i));
            }
            histogramPath.rewind();
            histogramPath.moveTo(plotLeft, plotBottom);
            for (int i = 0; i < 256; i++) {
                // Bin 0 lies on the left axis and bin 255 on the right edge.
                float x = plotLeft + i * plotWidth / 255f;
                float y = plotBottom - stats.bin(i) * plotHeight / max;
                histogramPath.lineTo(x, y);
            }
            // Returns along the baseline so the curve closes into a filled area.
            histogramPath.lineTo(plotLeft + plotWidth, plotBottom);
            histogramPath.close();
            overlay.setStyle(Paint.Style.FILL);
            overlay.setColor(0xeaffffff);
            canvas.drawPath(histogramPath, overlay);
        } finally {
            canvas.restoreToCount(save);
            // Restores FILL, which drawFocus and drawClippingTriangle also leave set.
            overlay.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * An upward triangle inside a size-by-size square, filled with the given colour when clipped
     * and with a faint fill otherwise; the outline uses the stroke width already set on overlay.
     */
    private void drawClippingTriangle(Canvas canvas, float left, float top, float size,
        boolean clipped, int color) {
        clippingIconPath.rewind();
        clippingIconPath.moveTo(left + size / 2, top);
        clippingIconPath.lineTo(left + size, top + size);
        clippingIconPath.lineTo(left, top + size);
        clippingIconPath.close();
        overlay.setStyle(Paint.Style.FILL);
        overlay.setColor(clipped ? color : 0x33000000);
        canvas.drawPath(clippingIconPath, overlay);
        overlay.setStyle(Paint.Style.STROKE);
        overlay.setColor(clipped ? 0xffffffff : 0x77ffffff);
        canvas.drawPath(clippingIconPath, overlay);
    }

    /**
     * Runs inside the rotated canvas, so the tap fractions land on the same image point at any
     * rotation. The marker is at most 25 dp, or an eighth of the image's shorter side, and is
     * drawn as four corner brackets whose arms point inward.
     */
    private void drawFocus(Canvas canvas, RectF destination) {
        if (focusState == FOCUS_NONE || System.nanoTime() >= focusUntil) return;
        float x = destination.left + focusX * destination.width();
        float y = destination.top + focusY * destination.height();
        float size = Math.min(25 * density, Math.min(destination.width(), destination.height()) / 8f);
        float arm = size * .45f;
        overlay.setStyle(Paint.Style.STROKE);
        overlay.setStrokeWidth(density * 1.5f);
        // Green for success, red for failure, amber for unconfirmed, white while pending.
        overlay.setColor(focusState == FOCUS_SUCCESS ? 0xff6ee89b
                : focusState == FOCUS_FAILED ? 0xffff6868
                : focusState == FOCUS_UNCONFIRMED ? 0xffffc46b
                : 0xffffffff);
        canvas.save();
        // Keeps brackets near the image edge from drawing outside it.
        canvas.clipRect(destination);
        int[] xSigns = {-1, 1};
        for (int sx : xSigns) {
            int[] ySigns = {-1, 1};
            for (int sy : ySigns) {
                float cornerX = x + sx * size;
                float cornerY = y + sy * size;
                canvas.drawLine(cornerX, cornerY, cornerX - sx * arm, cornerY, overlay);
                canvas.drawLine(cornerX, cornerY, cornerX, cornerY - sy * arm, overlay);
            }
        }
        canvas.restore();
        overlay.setStyle(Paint.Style.FILL);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (closed) return;
        surfaceReady = true;
        draw();
        // Frames submitted while detached were stored but not scheduled, so decoding starts here.
        schedule();
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        surfaceWidth = Math.max(1, width);
        surfaceHeight = Math.max(1, height);
        // The old layout no longer maps taps correctly until the next draw; the new size also
        // changes sample sizes for later decodes.
        geometry = null;
        draw();
    }

    @Override protected void onDetachedFromWindow() {
        surfaceReady = false;
        geometry = null;
        displayedEpoch = -1;
        // Runs before the superclass call, so taps and hasFrame fail as soon as detaching begins.
        monitor.clearInput();
        super.onDetachedFromWindow();
    }

    public void close() {
        if (closed) return;
        // Setting paused and closed before incrementing the epoch makes the drain loop's checks
        // stop any decode in progress.
        paused = true;
        closed = true;
        epoch.incrementAndGet();
        geometry = null;
        focusState = FOCUS_NONE;
        focusRequestId = 0;
        pending.set(null);
        // The monitor is always cleared on the main thread, posting there if close runs elsewhere.
        if (Looper.myLooper() == Looper.getMainLooper()) monitor.clearInput();
        else main.post(monitor::clearInput);
        try {
            // The final renderer task releases the frame and histogram after any queued work.
            // shutdown lets it run and then rejects new tasks.
            renderer.execute(() -> {
                decodedFrame = null;
                histogramSnapshot = null;
            });
        } catch (RejectedExecutionException ignored) {}
        renderer.shutdown();
    }

    /**
     * A submitted JPEG with the epoch current at submission.
     */
    private static final class Frame { final byte[] jpeg; final long epoch;
        Frame(byte[] jpeg, long epoch) { this.jpeg = jpeg; this.epoch = epoch; } }
}
