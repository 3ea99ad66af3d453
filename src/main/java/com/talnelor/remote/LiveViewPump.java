/*
 * Reads a live-view stream over one HTTP connection on a daemon thread and keeps the newest JPEG
 * for pollers and a listener. Each packet is an 8-byte header holding an offset and a length. The
 * reader skips to the offset, reads that many bytes, trims them to the JPEG end marker and stores
 * the result as the latest Frame. start and close bracket one run. The volatile running flag is
 * checked inside every read, and the monitor guards the sequence counter, byte total and timing
 * queue that getStats reads.
 */
package com.talnelor.remote;

import android.net.Network;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Objects;

import org.json.JSONObject;

/** Continuously reads JPEG packets in a daemon thread. */
public final class LiveViewPump implements PreviewSource {
    /**
     * Limits the header's length value and also offset plus length, which bounds both the buffer
     * per packet and the byte count added per frame.
     */
    private static final int MAX_FRAME = 8 * 1024 * 1024;
    private static final int MAX_METADATA = 64 * 1024;

    /**
     * One delivered image. Sequence numbers count up from 1 across runs of the same pump, because
     * start never resets them.
     */
    public static final class Frame {
        public final byte[] data;
        public final long sequence;
        public final long receivedAtNs;

        Frame(byte[] data, long sequence, long receivedAtNs) {
            this.data = data;
            this.sequence = sequence;
            this.receivedAtNs = receivedAtNs;
        }
    }

    /**
     * Both callbacks run on the reader thread. onError is called at most once per run, and only
     * for a failure that happens while the run is still active.
     */
    public interface Listener { void onFrame(byte[] data, long sequence, long receivedAtNs); void onError(String message); }

    public interface ConnectionFactory { HttpURLConnection open(URL url) throws IOException; }

    private final URL url;
    private final ConnectionFactory factory;
    private volatile boolean running;
    private volatile Thread reader;
    private volatile HttpURLConnection connection;
    private volatile InputStream input;
    /**
     * Guarded by the monitor. Makes close start at most one cancel thread per run, and start
     * resets it.
     */
    private boolean cancellationRequested;
    private volatile Frame latest;
    private long sequence;
    private long receivedBytes;
    private volatile String error = "";
    /**
     * Receive times of the most recent frames, capped at 120 entries, used for the frame rate.
     */
    private final ArrayDeque<Long> times = new ArrayDeque<>();

    /** Opens connections on the given camera Wi-Fi network without any proxy. */
    public LiveViewPump(Network cameraNetwork, URL url, String cameraHost) throws IOException {
        // The network is null-checked only when a connection is opened, so a missing network is
        // reported through onError on the reader thread, not here.
        this(url, cameraHost, endpoint -> (HttpURLConnection) Objects
                .requireNonNull(cameraNetwork, "缺少相机 Wi-Fi 网络")
                .openConnection(endpoint, Proxy.NO_PROXY));
    }

    public LiveViewPump(Network cameraNetwork, String url, String cameraHost) throws IOException {
        this(cameraNetwork, new URL(url), cameraHost);
    }

    /** Connections are created through the supplied factory. */
    public LiveViewPump(URL url, String cameraHost, ConnectionFactory factory) throws IOException {
        PtpIpTransport.validateIpv4(cameraHost);
        // Only plain http to exactly the camera host is accepted, with no user info or fragment
        // and a non-empty path. Port 0 is rejected, while -1, meaning no port in the URL, passes.
        if (!"http".equals(url.getProtocol()) || !cameraHost.equals(url.getHost())
                || url.getUserInfo() != null || url.getRef() != null
                || url.getPath().isEmpty() || url.getPort() == 0) {
            throw new IOException("实时画面 URL 与当前相机不匹配");
        }
        this.url = url;
        this.factory = Objects.requireNonNull(factory);
    }

    @Override public synchronized void start(Listener listener) {
        Objects.requireNonNull(listener);
        // A second start during a run does nothing.
        if (running) return;
        // close waits only 500 ms for the reader, so an old thread may still be running; starting
        // another would let two readers share the fields.
        if (reader != null && reader.isAlive()) throw new IllegalStateException("上次画面读取尚未退出");
        running = true;
        error = "";
        latest = null;
        times.clear();
        cancellationRequested = false;
        reader = new Thread(() -> readLoop(listener), "sony-http-liveview");
        reader.setDaemon(true);
        reader.start();
    }

    private void readLoop(Listener listener) {
        HttpURLConnection localConnection = null;
        InputStream localInput = null;
        try {
            localConnection = factory.open(url);
            // The connection is published before connecting so that close can disconnect it while
            // the connect or response wait is still blocked.
            connection = localConnection;
            localConnection.setConnectTimeout(3_000);
            localConnection.setReadTimeout(5_000);
            // A redirect is not followed. It arrives as a non-200 status and fails the run.
            localConnection.setInstanceFollowRedirects(false);
            localConnection.setUseCaches(false);
            localConnection.setRequestProperty("Accept", "image/jpeg");
            // close may already have run while the connection was being opened.
            if (!running) return;
            int status = localConnection.getResponseCode();
            if (status != 200) throw new IOException("相机实时画面 HTTP 响应不是 200（状态 " + status + "）");
            String contentType = localConnection.getContentType();
            // Parameters are ignored, so "image/jpeg; q=1" passes.
            if (contentType == null || !contentType.split(";", 2)[0].trim().equalsIgnoreCase("image/jpeg")) {
                throw new IOException("实时画面类型不是 image/jpeg");
            }
            localInput = localConnection.getInputStream();
            input = localInput;
            while (running) {
                // Header, skipped metadata and payload share one 5-second deadline per packet.
                long deadline = System.nanoTime() + 5_000_000_000L;
                byte[] header = exact(localInput, 8, deadline);
                long offset = PtpIpTransport.u32(header, 0);
                long length = PtpIpTransport.u32(header, 4);
                // The smallest valid packet has offset 8, an empty metadata gap, and a 4-byte
                // payload, the minimum a JPEG start marker plus end marker can take.
                if (offset < 8 || offset > MAX_METADATA || length < 4 || length > MAX_FRAME
                        || offset + length > MAX_FRAME) {
                    throw new IOException("实时画面偏移或大小越界");
                }
                // The offset counts from the start of the packet, so the 8 header bytes already
                // read are subtracted and the gap is thrown away.
                exact(localInput, (int) offset - 8, deadline);
                byte[] jpeg = trimJpeg(exact(localInput, (int) length, deadline));
                long receivedAt = System.nanoTime();
                Frame value;
                synchronized (this) {
                    // A frame that finishes reading after close is dropped.
                    if (!running) break;
                    value = new Frame(jpeg, ++sequence, receivedAt);
                    latest = value;
                    receivedBytes += offset + length;
                    times.addLast(receivedAt);
                    while (times.size() > 120) times.removeFirst();
                }
                // Called outside the lock so a slow listener does not block getStats or close.
                listener.onFrame(value.data, value.sequence, value.receivedAtNs);
            }
        } catch (Exception e) {
            // After close, the disconnect makes reads fail; those expected errors are not
            // reported.
            if (running) {
                error = e instanceof IOException ? e.getMessage() : "实时画面读取失败";
                latest = null;
                try { listener.onError(error); } catch (RuntimeException ignored) {}
            }
        } finally {
            // Runs on every exit, so isRunning turns false when the stream ends or fails, not only
            // after close.
            running = false;
            latest = null;
            input = null;
            connection = null;
            try {
                if (localConnection != null) localConnection.disconnect();
            } catch (RuntimeException ignored) {
            } finally {
                try {
                    if (localInput != null) localInput.close();
                } catch (IOException | RuntimeException ignored) {}
            }
        }
    }

    /**
     * Reads exactly count bytes in chunks of at most 64 KiB. It checks the stop flag and the
     * packet deadline around every read, so a stop or a stream that is too slow ends the read
     * between chunks. A single blocking read is still bounded by the 5-second read timeout.
     */
    private byte[] exact(InputStream stream, int count, long deadline) throws IOException {
        byte[] value = new byte[count];
        int offset = 0;
        while (offset < count) {
            if (!running) throw new InterruptedIOException("实时画面已暂停");
            if (System.nanoTime() >= deadline) throw new SocketTimeoutException("整帧实时画面读取超时");
            int read = stream.read(value, offset,
                    Math.min(65536, count - offset));
            if (read < 0) throw new EOFException("实时画面截断或连接断开");
            if (read == 0) continue;
            offset += read;
            if (System.nanoTime() > deadline) throw new SocketTimeoutException("整帧实时画面读取超时");
        }
        return value;
    }

    /**
     * Returns null unless the stored frame is newer than the caller's last seen sequence. A caller
     * that passes 41 gets frame 42, then null once it passes 42.
     */
    public Frame latestFrame(long afterSequence) {
        Frame frame = latest;
        return frame != null && frame.sequence > afterSequence ? frame : null;
    }

    @Override public synchronized JSONObject getStats() {
        long now = System.nanoTime();
        long first = 0;
        long last = 0;
        int n = 0;
        for (long time : times) {
            if (now - time <= 2_000_000_000L) {
                if (n++ == 0) first = time;
                last = time;
            }
        }
        // Rate from frames received in the last 2 seconds: 31 frames with 1.0 s between the first
        // and last give 30 / 1.0 = 30 fps. Fewer than two frames give 0.
        double fps = n > 1 && last > first ? (n - 1) * 1_000_000_000d / (last - first) : 0;
        JSONObject value = new JSONObject();
        Frame frame = latest;
        try {
            value.put("running", running)
                    .put("capture_fps", Math.round(fps * 100) / 100.0)
                    .put("received_frames", sequence)
                    .put("received_bytes", receivedBytes)
                    .put("sequence", sequence)
                    .put("error", error)
                    .put("frame_age_ms", frame == null
                            ? JSONObject.NULL : Math.max(0, (now - frame.receivedAtNs) / 1_000_000.0));
        } catch (Exception ignored) {}
        return value;
    }

    @Override public boolean isRunning() { return running; }
    public String getError() { return error; }

    @Override public void close() {
        Thread threadToJoin;
        HttpURLConnection connectionToCancel;
        InputStream inputToCancel;
        boolean startCancellation;
        synchronized (this) {
            running = false;
            latest = null;
            threadToJoin = reader;
            connectionToCancel = connection;
            inputToCancel = input;
            // Only the first close of a run tears down the connection. start clears the flag for
            // the next run.
            startCancellation = !cancellationRequested;
            cancellationRequested = true;
        }
        if (startCancellation && (connectionToCancel != null || inputToCancel != null)) {
            // Disconnect and close run on their own daemon thread so the caller does not wait on
            // network teardown.
            Thread canceller = new Thread(() -> {
                try {
                    if (connectionToCancel != null) connectionToCancel.disconnect();
                } catch (RuntimeException ignored) {
                } finally {
                    try {
                        if (inputToCancel != null) inputToCancel.close();
                    } catch (IOException | RuntimeException ignored) {}
                }
            }, "sony-http-cancel");
            canceller.setDaemon(true);
            canceller.start();
        }
        // Skips the join when close is called from the reader thread itself, such as from a
        // listener callback, since a thread cannot wait for itself.
        if (threadToJoin != null && threadToJoin != Thread.currentThread()) {
            try {
                threadToJoin.join(500);
            } catch (InterruptedException e) {
                // Keeps the interrupt for the caller to see.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Returns the JPEG up to its end-of-image marker, dropping any trailing bytes. */
    public static byte[] trimJpeg(byte[] value) throws IOException {
        // The data must begin with the start-of-image marker, FF D8.
        if (value.length < 4 || (value[0] & 0xff) != 0xFF || (value[1] & 0xff) != 0xD8) {
            throw new IOException("缺少 JPEG 起始标记");
        }
        int offset = 2;
        boolean inEntropy = false;
        // Outside image data every position must be a marker. After a start-of-scan segment, image
        // data bytes are skipped up to the next FF. Repeated FF fill bytes are skipped before
        // reading a marker code.
        while (offset < value.length) {
            if (inEntropy) {
                while (offset < value.length && (value[offset] & 0xff) != 0xFF) offset++;
                if (offset == value.length) break;
            } else if ((value[offset] & 0xff) != 0xFF) {
                throw new IOException("无效 JPEG 标记");
            }
            while (offset < value.length && (value[offset] & 0xff) == 0xFF) offset++;
            if (offset >= value.length) break;
            int marker = value[offset++] & 0xff;
            // Inside image data, FF 00 is an escaped data byte and D0 to D7 are restart markers,
            // so both stay in the image data.
            if (inEntropy && (marker == 0 || (marker >= 0xD0 && marker <= 0xD7))) continue;
            inEntropy = false;
            if (marker == 0xD9) {
                // The result keeps the end marker. For FF D8 FF D9 00 00 the marker ends at index
                // 4, so the first four bytes are returned. The array is copied only when trailing
                // bytes exist.
                return offset == value.length ? value : Arrays.copyOf(value, offset);
            }
            if (marker == 0xD8 || marker == 0) throw new IOException("JPEG 嵌套标记无效");
            // Marker 01 has no length field.
            if (marker == 0x01) continue;
            if (offset + 2 > value.length) break;
            int length = ((value[offset] & 0xff) << 8) | (value[offset + 1] & 0xff);
            // The two-byte length counts itself, so 2 is the smallest valid value, and the segment
            // must fit in the data.
            if (length < 2 || length > value.length - offset) throw new IOException("JPEG 段长度越界");
            offset += length;
            inEntropy = marker == 0xDA;
        }
        // Also reached when the data ends inside image data or in the middle of a marker.
        throw new IOException("JPEG 缺少主图像结束标记");
    }
}
