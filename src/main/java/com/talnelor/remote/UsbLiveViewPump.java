/*
 * Reads USB live-view JPEG frames from the camera one request at a time on a scheduled executor,
 * passes each frame to a listener, and keeps counters for a diagnostics snapshot. start resets the
 * counters, increments generation and queues the first read. Each readFrame reads, records,
 * publishes, then schedules the next read itself, so each generation has at most one read queued
 * or running. Tasks carrying an older generation, or running after close or fail, return without
 * effect. Not-ready replies are retried every 5 ms until about five seconds of them accumulate or
 * the transport disconnects; other exceptions stop the pump through fail.
 */
package com.talnelor.remote;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.Objects;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.json.JSONObject;

/**
 * Sequential single-flight USB live-view reader: there is at most one outstanding request.
 */
public final class UsbLiveViewPump implements PreviewSource {
    private static final int FRAME_DELAY_MS = 1;
    private static final int RETRY_DELAY_MS = 5;

    private final SonyCamera camera;
    private final ScheduledExecutorService owner;
    /**
     * Arrival times of the last 120 frames, used for the frame-rate estimate.
     */
    private final ArrayDeque<Long> times = new ArrayDeque<>();
    /**
     * Last 60 six-element timing profiles, in the same order as the names in getStats.
     */
    private final ArrayDeque<long[]> samples = new ArrayDeque<>();
    private volatile boolean running;
    /**
     * Incremented by each start; every scheduled task carries the value it was queued under.
     */
    private volatile long generation;
    private volatile ScheduledFuture<?> pending;
    private LiveViewPump.Listener listener;
    private long receivedBytes;
    private long sequence;
    private long repeatedFrames;
    private int lastJpegBytes;
    private int lastNotReadyCode;
    /**
     * Time spent on consecutive not-ready attempts plus their retry delays; a successful frame
     * resets it.
     */
    private long notReadyBudgetNs;
    private long notReadyAttempts;
    private long scheduledAt;
    /**
     * CRC32 values are never negative, so the first frame is never counted as repeated.
     */
    private long previousChecksum = -1;
    private String error = "";

    public UsbLiveViewPump(SonyCamera camera, ScheduledExecutorService owner) {
        this.camera = Objects.requireNonNull(camera);
        this.owner = Objects.requireNonNull(owner);
    }

    @Override
    public synchronized void start(LiveViewPump.Listener listener) {
        if (running) {
            return;
        }
        this.listener = Objects.requireNonNull(listener);
        running = true;
        error = "";
        notReadyBudgetNs = 0;
        notReadyAttempts = 0;
        repeatedFrames = receivedBytes = sequence = 0;
        lastNotReadyCode = 0;
        previousChecksum = -1;
        times.clear();
        samples.clear();
        // Incrementing before scheduling makes any task left from an earlier run ignore itself.
        schedule(0, ++generation);
    }

    private synchronized void schedule(long delayMs, long run) {
        if (!running || run != generation) {
            return;
        }
        try {
            // Recorded so readFrame can report how late the executor started the task.
            scheduledAt = System.nanoTime() + delayMs * 1_000_000L;
            pending = owner.schedule(() -> readFrame(run), delayMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ignored) {
            // A rejecting executor ends the pump quietly: no error is set and the listener is not
            // told.
            running = false;
        }
    }

    private void readFrame(long run) {
        if (!running || run != generation) {
            return;
        }
        long startedAt = System.nanoTime();
        try {
            byte[] jpeg = camera.usbLiveView();
            // Checked again because close or a new start may happen during the blocking read.
            if (!running || run != generation) {
                return;
            }
            long now = System.nanoTime();
            long[] timings = camera.usbLiveViewTimings();
            // Slots: three camera timings, callback time (filled in after publishing), executor
            // delay, and read duration.
            long[] profile = new long[]{
                    timings[0], timings[1], timings[2], 0,
                    Math.max(0, startedAt - scheduledAt), now - startedAt};
            CRC32 repeatedCrc = new CRC32();
            repeatedCrc.update(jpeg);
            long frame;
            synchronized (this) {
                notReadyBudgetNs = 0;
                receivedBytes += jpeg.length;
                lastJpegBytes = jpeg.length;
                frame = ++sequence;
                times.addLast(now);
                while (times.size() > 120) {
                    times.removeFirst();
                }
                // Identical CRCs on consecutive frames are counted as repeated images.
                if (repeatedCrc.getValue() == previousChecksum) {
                    ++repeatedFrames;
                }
                previousChecksum = repeatedCrc.getValue();
            }
            long publishStarted = System.nanoTime();
            // Called outside the lock so a slow listener does not block getStats.
            listener.onFrame(jpeg, frame, now);
            synchronized (this) {
                profile[3] = System.nanoTime() - publishStarted;
                samples.addLast(profile);
                while (samples.size() > 60) {
                    samples.removeFirst();
                }
            }
            // The next read is queued only after this frame is published, which keeps one request
            // in flight.
            schedule(FRAME_DELAY_MS, run);
        } catch (SonyCamera.LiveViewNotReady notReady) {
            if (!running || run != generation) {
                return;
            }
            synchronized (this) {
                ++notReadyAttempts;
                lastNotReadyCode = notReady.response;
            }
            // For example, reads taking 20 ms each add 25 ms per attempt, giving roughly 200
            // attempts before the five-second limit.
            notReadyBudgetNs += (System.nanoTime() - startedAt) + RETRY_DELAY_MS * 1_000_000L;
            if (notReadyBudgetNs >= 5_000_000_000L || !camera.transport.isConnected()) {
                fail(notReady.getMessage());
            } else {
                schedule(RETRY_DELAY_MS, run);
            }
        } catch (Exception failure) {
            if (running && run == generation) {
                Log.w("ZVE10Remote", "USB preview stopped", failure);
                // Uses a fixed fallback text when the exception has no message.
                fail(failure.getMessage() == null ? "USB 取景读取失败" : failure.getMessage());
            }
        }
    }

    /**
     * Clearing running stops any queued task; generation stays unchanged until the next start.
     */
    private void fail(String message) {
        running = false;
        error = message;
        listener.onError(message);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public synchronized JSONObject getStats() {
        // The rate uses only frames from the last two seconds: 31 frames spanning exactly 1 s give
        // (31 - 1) / 1 s = 30 fps, rounded to two decimals.
        long now = System.nanoTime();
        double fps = 0;
        int frames = 0;
        long head = 0;
        long tail = 0;
        for (long time : times) {
            if (now - time <= 2_000_000_000L) {
                if (frames++ == 0) {
                    head = time;
                }
                tail = time;
            }
        }
        if (frames > 1 && tail > head) {
            fps = (frames - 1) * 1_000_000_000.0 / (tail - head);
        }
        JSONObject result = new JSONObject();
        try {
            result.put("running", running).put("capture_fps", Math.round(fps * 100) / 100.0)
                    .put("received_frames", sequence).put("received_bytes", receivedBytes)
                    .put("last_jpeg_bytes", lastJpegBytes).put("repeated_jpeg_frames", repeatedFrames)
                    .put("error", error);
            long[] totals = new long[6];
            for (long[] sample : samples) {
                for (int i = 0; i < totals.length; i++) {
                    totals[i] += sample[i];
                }
            }
            String[] names = {
                    "info_ms", "object_ms", "jpeg_check_ms", "callback_ms",
                    "owner_wait_ms", "read_ms"
            };
            for (int i = 0; i < names.length; i++) {
                // Averages over the stored samples, converted from nanoseconds to milliseconds;
                // zero before any frame has arrived.
                result.put(names[i], samples.isEmpty() ? 0 : totals[i] / (samples.size() * 1_000_000.0));
            }
            result.put("frame_delay_ms", FRAME_DELAY_MS).put("retry_delay_ms", RETRY_DELAY_MS)
                    .put("not_ready_attempts", notReadyAttempts)
                    .put("last_not_ready_code", lastNotReadyCode);
        } catch (Exception ignored) {
            // Returning the available summary is preferable to failing a diagnostics read.
        }
        return result;
    }

    @Override
    public void close() {
        // cancel(false) lets a read that is already running finish, and the cleared flag makes it
        // discard its result and schedule nothing.
        running = false;
        ScheduledFuture<?> future = pending;
        if (future != null) {
            future.cancel(false);
        }
    }
}
