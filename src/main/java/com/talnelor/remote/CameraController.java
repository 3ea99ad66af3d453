/*
 * Runs one camera session at a time and turns its status into a JSON state that UI listeners can
 * read. Connection requests, property commands, photo receiving, media listing and export, and
 * live view all run as tasks on the single `owner` thread. A one-second poll refreshes properties,
 * receives pending JPEGs, drops dead transports and rolls back licensed work once activation
 * lapses. All listener-visible state lives in one JSONObject guarded by `stateLock`: `put` writes
 * keys, and `publish` posts a deep copy to the main thread. Generation, epoch and request counters
 * let stale frames, thumbnails, previews and focus results be ignored after the session changes,
 * and `shutdown` finishes by running `disconnectInternal` on the worker before firing completion
 * callbacks.
 */
package com.talnelor.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public methods return at once and queue their work; results reach the caller only through the
 * listener and `snapshotState`.
 */
public final class CameraController {
    /**
     * Lets queued commands throw checked exceptions, which `perform` turns into the "error" state
     * key.
     */
    interface Action { void run() throws Exception; }

    /**
     * `onState` and `onThumbnail` are posted to the main looper. `onFrame` is called directly on
     * whatever thread the preview source delivers frames on.
     */
    public interface Listener {
        void onFrame(byte[] jpeg, double actualFps);
        void onState(JSONObject state);

        /**
         * Has an empty default so listeners that show no media list need not implement it. `jpeg`
         * is null when the thumbnail read failed, and `warning` then holds the error text.
         */
        default void onThumbnail(CameraMediaItem item, byte[] jpeg, String warning) {}
    }

    private static final String TAG = "ZVE10Remote";

    private final Context context;
    private final ActivationManager activation;
    private final SharedPreferences preferences;
    private final PendingJpegStore pendingJpegs;
    /**
     * Carries every state and thumbnail delivery to the main thread. `shutdown` clears its queue
     * so nothing is delivered after close.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Listener listener;
    private final boolean autoPreviewOnConnect;
    /**
     * The single worker thread. Actions, the poll, preview retries and USB live view all run here
     * one after another, which is why the plain non-volatile session fields are read and written
     * from its tasks without a lock.
     */
    private final ScheduledExecutorService owner = Executors.newSingleThreadScheduledExecutor(runnable ->
            new Thread(runnable, "camera-controls"));
    /**
     * Guards `state`, `shutdownFinished` and `shutdownCallbacks`. Any thread may call `put` and
     * `snapshot`, so every access to `state` goes through this lock.
     */
    private final Object stateLock = new Object();
    private final JSONObject state = new JSONObject();
    /**
     * Bumped on every preview start and stop. Frame callbacks, preview retries and touch focus
     * compare the value they captured with the current one and do nothing once they differ.
     */
    private final AtomicLong generation = new AtomicLong();
    /**
     * Holds the elapsed time of the last metrics publish from the frame callback. The
     * compare-and-set lets only one frame publish in each 800 ms window.
     */
    private final AtomicLong metricTime = new AtomicLong();
    /**
     * Allows one touch-focus request in flight. While it is set, `focusAt` returns 0 without
     * queueing.
     */
    private final AtomicBoolean focusInFlight = new AtomicBoolean();
    /**
     * Set on the caller thread when an export or retry is queued, and cleared in that task's
     * finally block. While set, it blocks connection switches, a second export and thumbnail
     * delivery.
     */
    private final AtomicBoolean mediaExportScheduled = new AtomicBoolean();
    private final MediaExportManager mediaExports;
    /**
     * Incremented to invalidate every thumbnail request queued before it. Requests capture the
     * value when they are made.
     */
    private final AtomicLong thumbnailEpoch = new AtomicLong();
    private final AtomicLong focusRequestSequence = new AtomicLong();
    private final List<Runnable> shutdownCallbacks = new ArrayList<>();
    private final ConnectivityManager connectivity;
    /**
     * Maps item id to item in listing order. It is rebuilt by each media refresh and cleared on
     * disconnect; exports and previews look up ids here.
     */
    private final Map<String, CameraMediaItem> mediaItems = new LinkedHashMap<>();
    /**
     * Polled by the media client's cancel predicate while listing. It is set when a session switch
     * or cancel happens and reset at the start of each refresh.
     */
    private final AtomicBoolean mediaListCancelled = new AtomicBoolean();
    /**
     * The id of the newest media preview request. A preview task that sees a higher value returns
     * without storing its result.
     */
    private final AtomicLong mediaPreviewRequest = new AtomicLong();
    private volatile CameraNetworkRoute selectedRoute;
    /**
     * Compared in `onLost` so that only losing the network this session uses ends it.
     */
    private volatile Network selectedNetwork;
    private volatile SonyCamera camera;
    private volatile SonyMediaClient media;
    private volatile PtpTransport transport;
    private volatile PtpTransport mediaTransport;
    private volatile PreviewSource pump;
    private volatile boolean closed;
    private boolean shutdownFinished;
    /**
     * An elapsedRealtime deadline. `poll` refreshes properties only once it has passed, which
     * gives a refresh every 2 s at most.
     */
    private long nextProperties;
    private long savedPhotoCount;
    private boolean jpegTransferEnabled;
    /**
     * Mirrors the "recording_recovery" preference. True means a recording this app started has not
     * been confirmed stopped, which fails new remote connections and blocks media sessions.
     */
    private boolean recoveryOwned;
    /**
     * The key under which the camera's original transfer settings are backed up: the IP address
     * for Wi-Fi, or `usbTransferIdentity` for USB.
     */
    private String transferHost = "";
    /**
     * End of the window, in elapsed time, during which USB preview metrics are written to disk. It
     * is 0 for Wi-Fi sessions.
     */
    private long usbMetricsUntil;
    private long lastUsbMetricsAt;
    /**
     * Holds "filename:size" of a pending non-JPEG file found at the head of the camera's queue.
     * While it is non-empty, automatic receiving and the property-based `can_transfer` flag are
     * suppressed. It is cleared by a successful download or by enabling or disabling transfer.
     */
    private String blockedTransferFile = "";

    private final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
            // Only marks Wi-Fi as available. Nothing here clears it; the next `updateWifiInfo` in
            // `poll` recomputes the value.
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                queue(() -> {
                    put("wifi_available", true);
                    publish();
                });
            }
        }

        @Override
        public void onLost(Network network) {
            // Closes the transport right on the callback thread, so a worker blocked in a camera
            // call fails quickly. The queued task then checks the network again, because a newer
            // session may have been selected meanwhile.
            if (network.equals(selectedNetwork)) {
                PtpTransport active = transport;
                if (active != null) active.close();
            }
            queue(() -> {
                if (network.equals(selectedNetwork)) {
                    disconnectInternal();
                    put("error", "相机 Wi-Fi 网络已断开，请重新连接");
                    publish();
                }
            });
        }
    };

    private final BroadcastReceiver usbDetachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ignored, Intent intent) {
            // Other broadcasts, other devices, and Wi-Fi sessions are ignored. Only a device whose
            // name equals the active USB transport's host ends the session.
            if (!UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) return;
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
            PtpTransport active = transport;
            if (device == null || active == null || !active.isUsb() || !device.getDeviceName().equals(active.getHost())) return;
            active.close();
            queue(() -> {
                // Compares by identity so that a newer transport opened after the detach is not
                // torn down.
                if (transport == active) {
                    disconnectInternal();
                    put("error", "USB 相机已拔出，请重新连接");
                    publish();
                }
            });
        }
    };

    /**
     * Starts live view automatically after each remote connection.
     */
    public CameraController(Context context, Listener listener) {
        this(context, listener, true);
    }

    /**
     * Seeds every state key so the first snapshot is complete, then restores recovery ownership
     * from preferences, registers for Wi-Fi and USB-detach events, and starts the poll. With a
     * fixed delay, each poll begins 1 s after the previous one ends.
     */
    public CameraController(Context context, Listener listener, boolean autoPreviewOnConnect) {
        this.context = context.getApplicationContext();
        activation = ActivationManager.get(this.context);
        this.listener = listener;
        this.autoPreviewOnConnect = autoPreviewOnConnect;
        preferences = this.context.getSharedPreferences("zve10_remote", Context.MODE_PRIVATE);
        pendingJpegs = new PendingJpegStore(this.context);
        mediaExports = new MediaExportManager(this.context);
        // The export manager may call this from its own thread; `put` is locked and `publish`
        // copies the state, so that is allowed.
        mediaExports.setListener(manifest -> {
            put("media_export", manifest);
            publish();
        });
        recoveryOwned = preferences.getBoolean("recording_recovery", false);
        connectivity = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        put("connected", false); put("busy", false); put("preview", false);
        put("properties", new JSONArray()); put("info", new JSONObject());
        put("error", ""); put("active_action", "");
        put("message", "连接同一 Wi-Fi，或让相机连接本机热点");
        put("frame_count", 0); put("preview_fps", 0.0); put("recording_owned", false);
        put("connection_mode", ""); put("connection_service", "");
        put("media_items", new JSONArray()); put("media_listing", false); put("media_error", "");
        put("media_warnings", new JSONArray()); put("media_preview", JSONObject.NULL);
        put("media_export", mediaExports.snapshot());
        put("touch_focus_supported", false); put("touch_focus_status", "idle");
        put("touch_focus_reason", "连接相机后检查点击对焦能力");
        put("jpeg_transfer_enabled", false); put("transfer_busy", false);
        put("transfer_status", "idle"); put("transfer_stage", "尚未开启");
        put("transfer_message", "开启后，APP 拍摄的 JPEG 将自动保存为 2 MB 以内");
        put("transfer_saved_count", 0); put("transfer_filename", "");
        put("last_photo_uri", preferences.getString("last_jpeg_uri", ""));
        // If network callbacks cannot be registered, the failure is reported in state and
        // construction continues without Wi-Fi loss detection.
        try {
            connectivity.registerNetworkCallback(new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(), callback);
        } catch (RuntimeException networkUnavailable) {
            put("error", "无法观察 Wi-Fi 网络状态");
        }
        // The detach broadcast comes from the system, so the receiver is registered as exported.
        this.context.registerReceiver(usbDetachReceiver,
                new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED), Context.RECEIVER_EXPORTED);
        // The first Wi-Fi check runs on the worker, like every later one, instead of on the
        // constructing thread.
        queue(() -> { updateWifiInfo(); publish(); });
        owner.scheduleWithFixedDelay(this::poll, 1, 1, TimeUnit.SECONDS);
    }

    /**
     * Stores null as JSONObject.NULL, because org.json's put with a null value removes the key and
     * listeners expect every key to stay present.
     */
    private void put(String key, Object value) {
        synchronized (stateLock) {
            try { state.put(key, value == null ? JSONObject.NULL : value); }
            catch (JSONException ignored) { }
        }
    }

    private boolean connected() {
        synchronized (stateLock) { return state.optBoolean("connected"); }
    }

    /**
     * Copies through a string so that nested arrays and objects are not shared. The copy can then
     * be read on the main thread while the worker keeps writing. A failed parse yields an empty
     * object.
     */
    private JSONObject snapshot() {
        synchronized (stateLock) {
            try { return new JSONObject(state.toString()); }
            catch (JSONException exception) { return new JSONObject(); }
        }
    }

    public JSONObject snapshotState() { return snapshot(); }

    private void publish() {
        if (closed) return;
        JSONObject copy = snapshot();
        // Checks `closed` again on the main thread, because shutdown can happen between posting
        // and running.
        main.post(() -> { if (!closed) listener.onState(copy); });
    }

    private void queue(Runnable command) {
        if (closed) return;
        // Once the executor is shut down, commands are dropped without a trace.
        try { owner.execute(command); } catch (RejectedExecutionException ignored) { }
    }

    /**
     * Runs an action on the worker with "busy" and "active_action" set, and clears the previous
     * error first. A SecurityException is shown only while the license is valid. Any other failure
     * while unlicensed counts as a lapse, except for session-management actions. For example, a
     * failed "set" while unlicensed calls `suspendUnlicensedWork` and shows no error, but a failed
     * "connect" shows its message.
     */
    private void perform(String name, Action action) {
        queue(() -> {
            if (closed) return;
            put("busy", true); put("active_action", name); put("error", ""); publish();
            try {
                action.run();
                put("last_action", name);
            } catch (SecurityException unavailable) {
                if (activated()) {
                    put("error", errorMessage(unavailable));
                } else suspendUnlicensedWork();
            } catch (Exception exception) {
                if (!activated() && !("connect".equals(name) || "disconnect".equals(name)
                        || "discover".equals(name) || name.startsWith("preview_"))) {
                    suspendUnlicensedWork();
                } else {
                    Log.w(TAG, "Camera action failed: " + name, exception);
                    put("error", errorMessage(exception));
                    // Only a dead transport ends the session. A command that fails on a live
                    // connection leaves it up.
                    if (transport != null && !transport.isConnected()) disconnectInternal();
                }
            } finally {
                // This runs even when the action returns early or throws, so "busy" cannot stay
                // stuck.
                put("active_action", ""); put("busy", false); publish();
            }
        });
    }

    private boolean activated() { return activation.isActivated(); }

    private void requireActivated() { activation.requireActivated(); }

    /**
     * `poll` calls this every second; it returns at once while activated. Otherwise it cancels
     * media work without closing the transfer transport and clears every licensed capability flag.
     */
    private void suspendUnlicensedWork() {
        if (activated()) return;
        cancelMediaWork(false);
        // Captured before clearing, so the camera's settings are restored only when this session
        // had changed them.
        boolean transferOptimized = jpegTransferEnabled;
        jpegTransferEnabled = false;
        put("jpeg_transfer_enabled", false);
        put("can_transfer", false);
        put("transfer_busy", false);
        put("transfer_can_enable", false);
        put("touch_focus_supported", false);
        put("touch_focus_status", "idle");
        put("transfer_status", "idle");
        put("media_listing", false);
        // When the license lapses mid-session, restore the camera's temporary transfer settings.
        if (transferOptimized && camera != null) {
            camera.restoreJpegTransferSettings();
            persistTransferBackup();
        }
    }

    // Only session-cleanup commands pass without a valid license; every other command requires one.
    private PtpTransport licensedMediaTransport(PtpTransport delegate) {
        return new PtpTransport() {
            // The cleanup set is operation 4099 with any parameters, or operation 37394 with
            // exactly the parameters 2, 0, 1. Every other operation, and 37394 with any other
            // parameters, first goes through `requireActivated`.
            private void check(int operation, long[] params) {
                boolean cleanup = operation == 4099
                        || (operation == 37394
                        && params.length == 3 && params[0] == 2 && params[1] == 0 && params[2] == 1);
                if (!cleanup) requireActivated();
            }
            @Override public void connect() throws IOException { requireActivated(); delegate.connect(); }
            @Override public PtpTransport.Reply call(char type, int operation, long[] params, byte[] data)
                    throws IOException {
                check(operation, params); return delegate.call(type, operation, params, data);
            }
            @Override public PtpTransport.Reply callWithin(char type, int operation, long[] params,
                                                           byte[] data, long deadline) throws IOException {
                check(operation, params); return delegate.callWithin(type, operation, params, data, deadline);
            }
            @Override public boolean isConnected() { return delegate.isConnected(); }
            @Override public String getHost() { return delegate.getHost(); }
            @Override public String getEventError() { return delegate.getEventError(); }
            @Override public org.json.JSONArray pollEvents() throws Exception {
                requireActivated(); return delegate.pollEvents();
            }
            @Override public boolean isUsb() { return delegate.isUsb(); }
            @Override public void close() { delegate.close(); }
        };
    }

    private static String errorMessage(Exception exception) {
        String message = exception.getMessage();
        // Replaces a null or blank exception message with a generic prompt, so the error key is
        // never empty after a failure.
        return message == null || message.trim().isEmpty() ? "操作失败，请检查网络与相机状态" : message;
    }

    /**
     * Joins the local address of every available route with " / ". If enumerating routes throws
     * IOException, Wi-Fi is reported as unavailable with no address.
     */
    private void updateWifiInfo() {
        try {
            List<CameraNetworkRoute> routes = CameraNetworkRoute.available(context);
            put("wifi_available", !routes.isEmpty());
            List<String> addresses = new ArrayList<>();
            for (CameraNetworkRoute route : routes) addresses.add(route.localAddress.getHostAddress());
            put("wifi_ip", String.join(" / ", addresses));
        } catch (IOException exception) {
            put("wifi_available", false); put("wifi_ip", "");
        }
    }

    /**
     * Returns a persistent GUID as 16 big-endian bytes, most significant half first. It is
     * generated once and stored. A stored value that does not parse throws instead of being
     * replaced, so the saved identity is never silently changed.
     */
    private byte[] identity() {
        String saved = preferences.getString("client_guid", null);
        UUID guid;
        try {
            guid = saved == null ? UUID.randomUUID() : UUID.fromString(saved);
        } catch (IllegalArgumentException invalid) {
            throw new IllegalStateException("配对身份数据无效，请重新安装或恢复应用数据");
        }
        // The new GUID is saved only after it exists; `apply` writes it to disk asynchronously.
        if (saved == null) preferences.edit().putString("client_guid", guid.toString()).apply();
        return ByteBuffer.allocate(16).putLong(guid.getMostSignificantBits())
                .putLong(guid.getLeastSignificantBits()).array();
    }

    /**
     * Connects a remote session over Wi-Fi. `prepareConnectionSwitch` runs on the caller thread so
     * listing and previews stop even while the worker is busy. A lock it finds is turned into a
     * failure inside the task, so the error flows through `perform`.
     */
    public void connect(String hostInput) {
        boolean exportLocked = prepareConnectionSwitch();
        perform("connect", () -> {
            if (exportLocked) throw new IOException("正在导出文件，不能切换连接；请等待完成或明确取消");
            String host = hostInput == null ? "" : hostInput.trim();
            PtpIpTransport.validateIpv4(host);
            // The same host with a live non-smartphone session only refreshes, which keeps the
            // running preview. The smartphone service is excluded so that this call switches away
            // from it.
            if (connected() && camera != null
                    && !"smartphone".equals(snapshot().optString("connection_service"))
                    && transport != null && transport.isConnected()
                    && host.equals(transport.getHost())) {
                refresh();
                put("message", "已刷新现有连接");
                return;
            }
            // Checked before anything is torn down, so a recording or a running export keeps the
            // current session.
            requireSwitchAllowed();
            disconnectInternal();
            updateWifiInfo();
            // Saved before pairing so the typed address is remembered even when the connection
            // fails.
            preferences.edit().putString("camera_ip", host).apply();

            // Chooses the network that reaches this host. The route's socket factory and the
            // preview's connections both go through it.
            selectedRoute = CameraNetworkRoute.select(context, host);
            selectedNetwork = selectedRoute.network;
            put("network_description", selectedRoute.label);
            Log.i(TAG, "Connecting " + host + " via " + selectedRoute.label
                    + " (" + selectedRoute.interfaceName + ")");
            put("message", "正在配对；请在相机确认 ZVE10 Android Remote");
            publish();

            // `identity` can throw here as well, and the catch below handles that like any other
            // failure.
            try {
                transport = new PtpIpTransport(host, selectedRoute.socketFactory(),
                        identity(), "ZVE10 Android Remote");
                camera = new SonyCamera(transport, this::activated);
                JSONObject connectionInfo = camera.connect();
                preferences.edit().putString("camera_ip", host).apply();
                put("discovered_ip", host);
                put("message", "Wi-Fi 遥控已连接");
                finishConnection(connectionInfo, host, host, "wifi");
            } catch (Exception exception) {
                // Any failure after a partial setup tears everything down so no half-open
                // transport remains, then rethrows so `perform` reports it.
                disconnectInternal();
                throw exception;
            }
        });
    }

    /**
     * The checks run in a fixed order: the device is attached, it has the camera interface, and
     * permission has been granted. Each one fails with its own message.
     */
    public void connectUsb(String deviceName) {
        boolean exportLocked = prepareConnectionSwitch();
        perform("connect", () -> {
            if (exportLocked) throw new IOException("正在导出文件，不能切换连接；请等待完成或明确取消");
            UsbManager manager = context.getSystemService(UsbManager.class);
            UsbDevice device = manager == null ? null : manager.getDeviceList().get(deviceName);
            if (device == null) throw new IOException("未找到 USB 相机，请检查 OTG 数据线与相机电脑遥控 USB 设置");
            if (!PtpUsbTransport.isCameraDevice(device)) {
                throw new IOException("当前 USB 接口不是 Sony 电脑遥控，请把电脑遥控连接方式设为 USB");
            }
            if (!manager.hasPermission(device)) throw new IOException("尚未获得 USB 相机访问权限，请在连接页允许访问");
            // Refreshes instead of reconnecting only when the live USB remote session is on this
            // same device name.
            if (connected() && camera != null && transport != null && transport.isUsb()
                    && transport.isConnected() && deviceName.equals(transport.getHost())) {
                refresh();
                put("message", "已刷新 USB 连接");
                return;
            }
            requireSwitchAllowed();
            disconnectInternal();
            put("network_description", "USB 直连 · ZV-E10");
            put("message", "正在建立 USB 电脑遥控会话");
            publish();
            try {
                transport = new PtpUsbTransport(manager, device);
                camera = new SonyCamera(transport, this::activated);
                JSONObject connectionInfo = camera.connect();
                put("message", "USB 遥控已连接");
                // The display host is "USB"; the transfer key is the hashed identity so a backup
                // survives a change of device name.
                finishConnection(connectionInfo, "USB", usbTransferIdentity(device), "usb");
            } catch (Exception failure) {
                disconnectInternal();
                throw failure;
            }
        });
    }

    // Device names can change between connections; a hash of vendor, product and serial gives
    // a stable key for the transfer backup.
    private String usbTransferIdentity(UsbDevice device) {
        try {
            String serial = device.getSerialNumber();
            if (serial == null || serial.isEmpty()) return "usb:" + device.getDeviceName();
            String stable = device.getVendorId() + ":" + device.getProductId() + ":" + serial;
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    stable.getBytes(StandardCharsets.UTF_8));
            StringBuilder key = new StringBuilder("usb:");
            // `& 0xFF` prints negative bytes as two digits, so -1 becomes "ff" and not a
            // sign-extended value.
            for (byte value : digest) key.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
            return key.toString();
        } catch (Exception ignored) {
            return "usb:" + device.getDeviceName();
        }
    }

    /**
     * Completes every remote connection. The backup is adopted before anything can change transfer
     * settings, and recovery is checked before the session is marked connected. Only then come the
     * refresh, transfer enable or restore, and preview. An exception here makes the caller
     * disconnect.
     */
    private void finishConnection(JSONObject connectionInfo, String displayHost,
                                  String transferKey, String connectionType) throws Exception {
        transferHost = transferKey;
        adoptTransferBackup();
        // USB sessions write preview metrics during their first 60 s; Wi-Fi sessions set 0 and
        // never write.
        usbMetricsUntil = "usb".equals(connectionType)
                ? SystemClock.elapsedRealtime() + 60_000L : 0;
        lastUsbMetricsAt = 0;
        String service = connectionInfo.optString("connection_service", "pc_remote");
        JSONObject cameraInfo = connectionInfo.getJSONObject("camera");
        // `getInt` throws if "protocol_version" is missing, which fails the whole connection.
        cameraInfo.put("address", displayHost)
                .put("connection_type", connectionType)
                .put("connection_service", service)
                .put("protocol_version", connectionInfo.getInt("protocol_version"));
        // First tries to stop a recording left by an earlier session. If it is still owned
        // afterwards, the connection fails and the caller tears it down.
        if (recoveryOwned) {
            camera.recoverOwnedRecording();
            recoveryOwned = camera.isRecordingOwned();
            preferences.edit().putBoolean("recording_recovery", recoveryOwned).apply();
            if (recoveryOwned) throw new IOException("上次录像仍未确认停止，请检查相机");
        }
        put("info", cameraInfo);
        put("connected", true);
        put("connection_type", connectionType);
        put("connection_mode", "remote");
        put("connection_service", service);
        refresh();
        Log.i(TAG, "Connected via " + connectionType + ", " + connectionInfo.getJSONObject("camera").optString("model")
                + ", protocol=" + connectionInfo.getInt("protocol_version")
                + ", properties=" + snapshot().optJSONArray("properties").length());
        // Transfer is re-enabled only if it was requested earlier and the license is valid. A
        // failure here is recorded but does not fail the connection.
        if (activated() && preferences.getBoolean("jpeg_transfer_requested", false)) {
            try {
                enableJpegTransfer();
            } catch (Exception transferFailure) {
                if (activated()) {
                    put("transfer_status", "error");
                    put("transfer_message", errorMessage(transferFailure));
                    put("error", errorMessage(transferFailure));
                } else suspendUnlicensedWork();
            }
        } else if (camera.getJpegTransferOriginalSettings().length() > 0) {
            // Transfer settings left modified by an earlier session are restored on the next connection.
            JSONObject restore = camera.restoreJpegTransferSettings();
            persistTransferBackup();
            if (!restore.optBoolean("restored")) {
                put("transfer_message", "上次传输设置尚未全部还原，请在 JPEG 传输中重试关闭");
            }
        }
        // A preview failure is shown as an error, but the session stays connected.
        if (autoPreviewOnConnect) {
            try {
                startPreview();
            } catch (Exception failure) {
                put("error", errorMessage(failure));
                put("preview", false);
            }
        }
    }

    /**
     * `cancelMediaWork(true)` runs on the caller thread and closes a Wi-Fi media transport, so a
     * read blocked on the worker returns and this queued disconnect can run.
     */
    public void disconnect() {
        cancelMediaWork(true);
        perform("disconnect", () -> {
            disconnectInternal();
            put("message", "已断开相机");
        });
    }

    /**
     * Returns silently while unlicensed. The task checks activation again because the license can
     * lapse before the task runs.
     */
    public void connectUsbMedia(String deviceName) {
        if (!activated()) return;
        boolean exportLocked = prepareConnectionSwitch();
        perform("connect", () -> {
            requireActivated();
            if (exportLocked) throw new IOException("正在导出文件，不能切换连接；请等待完成或明确取消");
            UsbManager manager = context.getSystemService(UsbManager.class);
            UsbDevice device = manager == null ? null : manager.getDeviceList().get(deviceName);
            if (device == null) throw new IOException("未找到 USB 相机，请检查 OTG 数据线并将相机 USB 连接设为 MTP");
            if (!PtpUsbTransport.isCameraDevice(device)) {
                throw new IOException("相机未提供 USB PTP/MTP 接口，请关闭电脑遥控并选择 MTP");
            }
            if (!manager.hasPermission(device)) throw new IOException("尚未获得 USB 相机访问权限，请允许访问后重试");
            // The same device already in media mode only re-lists its files.
            if (connected() && media != null && transport != null && transport.isUsb()
                    && transport.isConnected() && deviceName.equals(transport.getHost())) {
                refreshMediaInternal();
                put("message", "已刷新 USB 相机文件");
                return;
            }
            requireSwitchAllowed();
            // A recording awaiting stop confirmation blocks media sessions; only a remote
            // connection can clear it.
            if (recoveryOwned) {
                throw new IOException("上次录像停止尚未确认，请先连接遥控会话处理录像");
            }
            disconnectInternal();
            put("network_description", "USB MTP · ZV-E10");
            put("message", "正在读取 USB 相机存储卡；相机需关闭电脑遥控并选择 MTP");
            publish();
            try {
                // One USB transport serves as both `transport` and `mediaTransport`, and the media
                // client gets the licensed wrapper around it.
                PtpUsbTransport usbTransport = new PtpUsbTransport(manager, device);
                transport = usbTransport;
                mediaTransport = usbTransport;
                media = new SonyMediaClient(licensedMediaTransport(usbTransport));
                JSONObject mediaInfo = media.connect().getJSONObject("camera");
                mediaInfo.put("address", "USB").put("usb_device_name", deviceName)
                        .put("connection_type", "usb").put("connection_service", "usb_media");
                put("info", mediaInfo); put("connection_type", "usb");
                put("connection_mode", "media"); put("connection_service", "usb_media");
                put("connected", true); put("media_error", "");
                refreshMediaInternal();
            } catch (Exception failure) {
                disconnectInternal();
                // The media error is set only while licensed, so an unlicensed failure shows no
                // file-view error.
                if (activated()) put("media_error", errorMessage(failure));
                throw failure;
            }
        });
    }

    /**
     * Opens a Wi-Fi file session. Like the USB variant, it refuses during export or recording
     * recovery, and it remembers the host under "media_camera_ip".
     */
    public void connectMedia(String hostInput) {
        if (!activated()) return;
        boolean exportLocked = prepareConnectionSwitch();
        perform("connect", () -> {
            requireActivated();
            if (exportLocked) throw new IOException("正在导出文件，不能切换功能会话；请等待完成或明确取消");
            String host = hostInput == null ? "" : hostInput.trim();
            PtpIpTransport.validateIpv4(host);
            // Reconnecting to the same camera refreshes the file list in place.
            if (connected() && media != null && transport != null && transport.isConnected() && host.equals(transport.getHost())) {
                refreshMediaInternal();
                put("message", "已刷新相机文件");
                return;
            }
            requireSwitchAllowed();
            if (recoveryOwned) {
                throw new IOException("上次录像停止尚未确认，请先连接遥控会话处理录像");
            }
            disconnectInternal();
            updateWifiInfo();
            selectedRoute = CameraNetworkRoute.select(context, host);
            selectedNetwork = selectedRoute.network;
            put("network_description", selectedRoute.label);
            put("message", "正在建立文件查看会话；需要连接相机智能手机模式的 DIRECT Wi-Fi");
            publish();
            try {
                PtpIpTransport ipTransport = new PtpIpTransport(host, selectedRoute.socketFactory(),
                        identity(), "ZVE10 Android Remote");
                // Both fields point at the same transport: `transport` serves connection checks
                // and `mediaTransport` serves export and cancel.
                transport = ipTransport; mediaTransport = ipTransport;
                media = new SonyMediaClient(licensedMediaTransport(ipTransport));
                JSONObject mediaInfo = media.connect().getJSONObject("camera");
                mediaInfo.put("address", host).put("connection_type", "wifi")
                        .put("connection_service", "smartphone");
                put("info", mediaInfo); put("connection_type", "wifi");
                put("connection_mode", "media"); put("connection_service", "smartphone");
                put("connected", true); put("media_error", "");
                preferences.edit().putString("media_camera_ip", host).apply();
                refreshMediaInternal();
            } catch (Exception failure) {
                disconnectInternal();
                if (activated()) put("media_error", errorMessage(failure));
                throw failure;
            }
        });
    }

    /**
     * Opens a remote session through the smartphone service. The refresh shortcut here requires
     * service "smartphone", while `connect` excludes it, so the same host switches service instead
     * of just refreshing.
     */
    public void connectSmartphoneRemote(String hostInput) {
        boolean exportLocked = prepareConnectionSwitch();
        perform("connect", () -> {
            if (exportLocked) throw new IOException("正在导出文件，不能切换功能会话；请等待完成或明确取消");
            String host = hostInput == null ? "" : hostInput.trim();
            PtpIpTransport.validateIpv4(host);
            if (connected() && camera != null
                    && "smartphone".equals(snapshot().optString("connection_service"))
                    && transport != null && transport.isConnected()
                    && host.equals(transport.getHost())) {
                refresh();
                put("message", "已刷新智能手机遥控连接");
                return;
            }
            requireSwitchAllowed();
            disconnectInternal();
            updateWifiInfo();
            selectedRoute = CameraNetworkRoute.select(context, host);
            selectedNetwork = selectedRoute.network;
            put("network_description", selectedRoute.label);
            put("message", "正在建立智能手机遥控会话；手机保持连接相机 DIRECT Wi-Fi");
            publish();
            try {
                transport = new PtpIpTransport(host, selectedRoute.socketFactory(),
                        identity(), "ZVE10 Android Remote");
                camera = new SonyCamera(transport, this::activated);
                // Uses the camera's smartphone remote handshake instead of the one `connect` uses;
                // everything after it is shared through `finishConnection`.
                JSONObject connectionInfo = camera.connectSmartphoneRemote();
                preferences.edit().putString("media_camera_ip", host).apply();
                put("message", "智能手机遥控已连接；文件查看仍需切换内部功能会话");
                finishConnection(connectionInfo, host, host, "wifi");
            } catch (Exception failure) {
                disconnectInternal();
                throw failure;
            }
        });
    }

    /**
     * Runs on the caller thread. It is locked while an export is queued or running; otherwise it
     * stops listing and supersedes previews at once. The flag only signals; the queued task throws
     * on it.
     */
    private boolean prepareConnectionSwitch() {
        boolean locked = mediaExportScheduled.get() || mediaExports.snapshot().optBoolean("running");
        if (locked) {
            put("error", "正在导出文件，不能切换连接；请等待完成或明确取消");
            publish();
        } else {
            // Stop file listing and previews before switching sessions.
            mediaListCancelled.set(true);
            mediaPreviewRequest.incrementAndGet();
        }
        return locked;
    }

    /**
     * Runs on the worker before teardown. It refuses during an export or an owned recording. The
     * camera's property list must contain code 53789 with a current value of exactly 0. A missing
     * current value reads as -1 and also refuses, as does a list without that code.
     */
    private void requireSwitchAllowed() throws Exception {
        if (mediaExports.snapshot().optBoolean("running")) {
            throw new IOException("正在导出文件，不能切换功能会话");
        }
        SonyCamera active = camera;
        if (active == null) return;
        if (active.isRecordingOwned()) {
            throw new IOException("正在录像，不能切换连接；请先明确停止录像");
        }
        JSONArray properties = active.getProperties();
        for (int index = 0; index < properties.length(); index++) {
            JSONObject property = properties.getJSONObject(index);
            if (property.optInt("code") == 53789) {
                if (property.optLong("current", -1) != 0) {
                    throw new IOException("相机未确认录像已停止，不能切换连接");
                }
                return;
            }
        }
        throw new IOException("无法确认录像状态，未切换现有会话");
    }

    /**
     * Requires a license and a live media session; a remote session without a media client fails
     * here.
     */
    private void requireMedia() throws IOException {
        requireActivated();
        if (!connected() || media == null || transport == null || !transport.isConnected()) {
            throw new IOException("请先在查看页连接 USB MTP，或连接相机的 DIRECT Wi-Fi 文件服务");
        }
    }

    /**
     * Thumbnails are cancelled on the caller thread, so queued thumbnail tasks drop out before the
     * list is rebuilt.
     */
    public void refreshMedia() {
        if (!activated()) return;
        cancelMediaThumbnails();
        perform("media_refresh", () -> {
            requireMedia();
            refreshMediaInternal();
        });
    }

    /**
     * Clears the list first, so listeners see an empty list with "media_listing" set while
     * reading. The client checks the cancel predicate while listing, and it stops on close, lapse,
     * cancel or a session change.
     */
    private void refreshMediaInternal() throws Exception {
        requireMedia();
        SonyMediaClient client = media;
        // Reset here because `prepareConnectionSwitch` and `cancelMediaWork` leave it set.
        mediaListCancelled.set(false);
        mediaPreviewRequest.incrementAndGet();
        mediaItems.clear();
        put("media_items", new JSONArray());
        put("media_warnings", new JSONArray());
        put("media_preview", JSONObject.NULL);
        put("media_error", "");
        put("media_listing", true);
        put("media_listed_count", 0);
        publish();
        // An array so the lambda can update it. It starts at 0, so the first progress callback
        // always publishes, and later ones publish only when 250 ms or more have passed since the
        // last publish.
        final long[] lastProgress = {0};
        try {
            List<CameraMediaItem> items = client.listFiles(
                    () -> closed || !activated() || mediaListCancelled.get() || media != client,
                    count -> {
                        long now = SystemClock.elapsedRealtime();
                        if (now - lastProgress[0] >= 250) {
                            lastProgress[0] = now;
                            put("media_listed_count", count);
                            publish();
                        }
                    });
            JSONArray array = new JSONArray();
            for (CameraMediaItem item : items) {
                mediaItems.put(item.id, item);
                array.put(item.toJson());
            }
            // Items whose metadata could not be read are reported as warnings, and the listing
            // still succeeds.
            JSONArray warnings = client.warnings();
            put("media_items", array);
            put("media_warnings", warnings);
            put("media_listed_count", items.size());
            put("message", "读取到 " + items.size() + " 个相机文件"
                    + (warnings.length() > 0 ? "，另有 " + warnings.length() + " 项元数据无法读取，请查看文件警告" : ""));
        } catch (Exception failure) {
            if (activated()) put("media_error", errorMessage(failure));
            throw failure;
        } finally {
            // Listing is marked finished even on failure or cancel, so the UI cannot stay in the
            // listing state.
            put("media_listing", false);
            publish();
        }
    }

    /**
     * The request id and client are captured on the caller thread. The task checks the request id
     * before and after the read, and the client after the read as well, so a newer selection or a
     * new session discards this result. The preview is stored in state as Base64 JPEG.
     */
    public void loadMediaPreview(String itemId) {
        if (!activated()) return;
        long request = mediaPreviewRequest.incrementAndGet();
        SonyMediaClient client = media;
        perform("media_preview", () -> {
            if (request != mediaPreviewRequest.get()) return;
            requireMedia();
            if (client == null || client != media) throw new IOException("文件会话已变化，请重新选择");
            CameraMediaItem item = mediaItems.get(itemId);
            if (item == null) throw new IOException("文件列表已变化，请刷新后选择");
            put("media_preview", JSONObject.NULL);
            put("media_error", "");
            try {
                byte[] preview = client.thumbnail(item);
                // Returns without error when superseded, so a stale selection never overwrites a
                // newer preview.
                if (closed || !activated() || request != mediaPreviewRequest.get() || client != media) return;
                put("media_preview", new JSONObject()
                        .put("id", item.id).put("name", item.name)
                        .put("mime", "image/jpeg")
                        .put("data", Base64.encodeToString(preview, Base64.NO_WRAP)));
            } catch (Exception failure) {
                if (activated()) put("media_error", errorMessage(failure));
                throw failure;
            }
        });
    }

    /**
     * The compare-and-set admits one export at a time; extra calls return silently. The id list is
     * copied on the caller thread. Duplicates are removed in order, and a single unknown id fails
     * the whole request.
     */
    public void exportMedia(List<String> itemIds) {
        if (closed || !activated() || !mediaExportScheduled.compareAndSet(false, true)) return;
        cancelMediaThumbnails();
        List<String> requestedIds = itemIds == null ? Collections.<String>emptyList() : new ArrayList<>(itemIds);
        SonyMediaClient client = media;
        perform("media_export", () -> {
            try {
                requireMedia();
                if (client == null || client != media) {
                    throw new IOException("文件会话已变化，请重新选择");
                }
                LinkedHashSet<String> uniqueIds = new LinkedHashSet<>(requestedIds);
                List<CameraMediaItem> selected = new ArrayList<>();
                for (String id : uniqueIds) {
                    CameraMediaItem item = mediaItems.get(id);
                    if (item == null) throw new IOException("所选文件已变化，请刷新后重新选择");
                    selected.add(item);
                }
                if (selected.isEmpty()) throw new IOException("请先选择需要导出的文件");
                put("media_error", "");
                // The lines after this run once `runNew` returns, which is why the closing message
                // says the task has ended.
                mediaExports.runNew(selected, (item, offset, maximum) ->
                        readMediaExportChunk(client, item, offset, maximum));
                put("media_export", mediaExports.snapshot());
                put("message", "文件导出任务已结束，请查看每个文件的结果");
            } finally {
                // Cleared in finally, so a failed export cannot keep session switches and
                // thumbnails blocked.
                mediaExportScheduled.set(false);
            }
        });
    }

    /**
     * Re-runs failed export items against the current media client, under the same single-export
     * guard as `exportMedia`.
     */
    public void retryMediaFailures() {
        if (closed || !activated() || !mediaExportScheduled.compareAndSet(false, true)) return;
        cancelMediaThumbnails();
        SonyMediaClient client = media;
        perform("media_export_retry", () -> {
            try {
                requireMedia();
                if (client == null || client != media) {
                    throw new IOException("文件会话已变化，请重新连接并刷新");
                }
                put("media_error", "");
                mediaExports.retryFailed((item, offset, maximum) ->
                        readMediaExportChunk(client, item, offset, maximum));
                put("media_export", mediaExports.snapshot());
            } finally {
                mediaExportScheduled.set(false);
            }
        });
    }

    public boolean mediaExportPending() { return mediaExportScheduled.get(); }

    public void cancelMediaThumbnails() { thumbnailEpoch.incrementAndGet(); }

    /**
     * Checks the epoch, client and export state before the read, after it, and again on the main
     * thread, so a refresh, switch or export in between drops the thumbnail. A read failure on a
     * dead transport ends the session. On a live one, the item is delivered with a null image and
     * a warning.
     */
    public void requestMediaThumbnail(String itemId) {
        if (!activated()) return;
        SonyMediaClient client = media;
        long epoch = thumbnailEpoch.get();
        queue(() -> {
            if (closed || !activated() || epoch != thumbnailEpoch.get() || client == null
                    || media != client || !connected() || mediaExportScheduled.get()) {
                return;
            }
            CameraMediaItem item = mediaItems.get(itemId);
            if (item == null) return;
            byte[] thumbnail = null;
            String warning = "";
            try { thumbnail = client.thumbnail(item, false); }
            catch (Exception failure) {
                if (!activated()) return;
                if (transport == null || !transport.isConnected()) {
                    disconnectInternal();
                    put("media_error", errorMessage(failure));
                    publish();
                    return;
                }
                warning = errorMessage(failure);
            }
            if (closed || !activated() || epoch != thumbnailEpoch.get() || client != media
                    || mediaExportScheduled.get()) {
                return;
            }
            final byte[] deliveredThumbnail = thumbnail;
            final String deliveredWarning = warning;
            main.post(() -> {
                if (!closed && activated() && epoch == thumbnailEpoch.get() && client == media
                        && connected()) {
                    try {
                        listener.onThumbnail(item, deliveredThumbnail, deliveredWarning);
                    } catch (RuntimeException ignored) {
                    }
                }
            });
        });
    }

    // A broken read session is reported as unavailable instead of being silently reconnected.
    private byte[] readMediaExportChunk(SonyMediaClient client, CameraMediaItem item,
                                        long offset, int maximumBytes) throws Exception {
        // Reports a lost session as SourceUnavailableException but rethrows other read errors as
        // they are. `mediaTransport` is read again after a failure, because a disconnect may have
        // cleared it meanwhile.
        requireActivated();
        PtpTransport active = mediaTransport;
        if (!closed && media == client && active != null && active.isConnected()) {
            try {
                return client.readChunk(item, offset, maximumBytes);
            } catch (Exception failure) {
                active = mediaTransport;
                if (closed || media != client || active == null || !active.isConnected()) {
                    throw new MediaExportManager.SourceUnavailableException(
                            "文件会话已断开，请重新连接后重试失败项", failure);
                }
                throw failure;
            }
        }
        throw new MediaExportManager.SourceUnavailableException(
                "文件会话已断开，请重新连接后重试失败项", null);
    }

    /**
     * Captures the transport on the caller thread. The queued disconnect runs only while that same
     * transport is still active, so a newer session survives. USB transports, which
     * `cancelMediaWork` never closes, end here.
     */
    public void cancelMediaExport() {
        PtpTransport taskTransport = mediaTransport;
        cancelMediaWork(true);
        // Drop the cancelled session so a blocked read cannot keep the export running.
        queue(() -> {
            if (taskTransport != null && mediaTransport == taskTransport) {
                disconnectInternal();
                put("message", "已取消文件导出，请重新连接文件查看后继续");
                publish();
            }
        });
    }

    /**
     * Invalidates thumbnails, export, listing and preview. The transport is closed only on request
     * and only for non-USB sessions.
     */
    private void cancelMediaWork(boolean closeActiveTransfer) {
        cancelMediaThumbnails();
        mediaExports.cancel();
        mediaListCancelled.set(true);
        mediaPreviewRequest.incrementAndGet();
        PtpTransport active = mediaTransport;
        if (closeActiveTransfer && active != null && !active.isUsb()) active.close();
    }

    /**
     * Refuses while any session is connected. Exactly one camera must answer: zero or several
     * results each fail with their own message.
     */
    public void discover(String preferredHost) {
        perform("discover", () -> {
            if (connected()) throw new IOException("请先断开现有会话再查找相机");
            updateWifiInfo();
            put("message", "正在 Wi-Fi / 本机热点查找 ZV-E10");
            publish();
            List<JSONObject> found = CameraDiscovery.discover(context, preferredHost);
            if (found.isEmpty()) {
                throw new IOException("未发现相机，请确认相机连接本机热点或同一 Wi-Fi，并打开电脑遥控 Wi-Fi 访问点；也可手填 IP");
            }
            if (found.size() > 1) throw new IOException("发现多台 ZV-E10，请手动填写所需相机的 IP");
            String discoveredHost = found.get(0).getString("ip");
            preferences.edit().putString("camera_ip", discoveredHost).apply();
            put("discovered_ip", discoveredHost); put("message", "找到 ZV-E10：" + discoveredHost);
        });
    }

    /**
     * "refresh" and "record_stop" run without a license so a recording can always be stopped.
     * Other actions return silently while unlicensed. Every successful action ends with a property
     * refresh.
     */
    public void execute(String action, int property, long value) {
        boolean allowWhenLocked = "refresh".equals(action) || "record_stop".equals(action);
        if (!allowWhenLocked && !activated()) return;
        perform(action, () -> {
            if (!allowWhenLocked) requireActivated();
            if (!connected() || camera == null) throw new IOException("请先连接相机");
            switch (action) {
                case "set":
                    camera.setProperty(property, value);
                    put("message", "参数已修改并回读确认"); break;
                case "autofocus":
                    JSONObject focus = camera.autofocus();
                    put("message", focus.optBoolean("focused") ? "相机已确认合焦"
                            : focus.optString("message", "未确认合焦")); break;
                case "capture":
                    JSONObject capture = camera.capture();
                    put("message", capture.optString("message", "快门操作已确认"));
                    // A confirmed shutter release opens a receive window that uses the release
                    // details.
                    if (capture.optBoolean("triggered")) receivePendingPhotos(false, capture);
                    break;
                case "record_start":
                    // Recovery is marked before starting, so the flag survives if the process dies
                    // mid-start. The finally block then stores the real ownership even when the
                    // start throws.
                    preferences.edit().putBoolean("recording_recovery", true).apply();
                    try {
                        camera.startRecording();
                        put("message", "相机已确认开始录像");
                    } finally {
                        recoveryOwned = camera.isRecordingOwned();
                        preferences.edit().putBoolean("recording_recovery", recoveryOwned).apply();
                    }
                    break;
                case "record_stop":
                    put("message", camera.stopRecording().optString("message", "相机已确认停止录像"));
                    recoveryOwned = camera.isRecordingOwned();
                    preferences.edit().putBoolean("recording_recovery", recoveryOwned).apply();
                    break;
                case "download_photo":
                    receivePendingPhotos(true);
                    break;
                case "transfer_enable": enableJpegTransfer(); break;
                case "transfer_disable": disableJpegTransfer(); break;
                case "refresh": put("message", "参数已刷新"); break;
                default: throw new IOException("未知操作");
            }
            refresh();
        });
    }

    /**
     * Adopts the saved original settings only when they were stored for this same transfer key; a
     * backup from another host or USB device is left unused.
     */
    private void adoptTransferBackup() throws Exception {
        if (!transferHost.equals(preferences.getString("jpeg_transfer_backup_host", ""))) return;
        String backup = preferences.getString("jpeg_transfer_backup", "");
        if (!backup.isEmpty()) camera.adoptJpegTransferOriginalSettings(new JSONObject(backup));
    }

    /**
     * Stores the camera object's record of original settings, or removes both keys once nothing is
     * modified. `commit` writes synchronously, so the backup is on disk before the next camera
     * step.
     */
    private void persistTransferBackup() {
        if (camera == null) return;
        try {
            JSONObject backup = camera.getJpegTransferOriginalSettings();
            SharedPreferences.Editor editor = preferences.edit();
            if (backup.length() == 0) {
                editor.remove("jpeg_transfer_backup").remove("jpeg_transfer_backup_host");
            } else {
                editor.putString("jpeg_transfer_backup", backup.toString())
                        .putString("jpeg_transfer_backup_host", transferHost);
            }
            editor.commit();
            put("transfer_settings_modified", backup.length() > 0);
        } catch (JSONException failure) {
            put("transfer_message", "无法记录传输设置还原信息");
        }
    }

    /**
     * The backup is saved after preparation on success and on failure, so settings the camera
     * object recorded as changed can still be restored later.
     */
    private void enableJpegTransfer() throws Exception {
        requireActivated();
        put("transfer_stage", "优化相机 JPEG 传输");
        put("transfer_busy", true); publish();
        try {
            JSONObject result = camera.prepareJpegTransfer();
            persistTransferBackup();
            jpegTransferEnabled = result.optBoolean("enabled");
            // The saved request follows the actual result, so a preparation that reports not
            // enabled is not retried on the next connection.
            preferences.edit().putBoolean("jpeg_transfer_requested", jpegTransferEnabled).apply();
            put("jpeg_transfer_enabled", jpegTransferEnabled);
            put("transfer_camera_resized", result.optBoolean("camera_resize_enabled",
                    result.optBoolean("resized_by_camera")));
            put("transfer_status", "ready"); put("transfer_stage", "等待 APP 拍摄");
            put("transfer_message", result.optBoolean("resized_by_camera")
                    ? "相机发送小尺寸 JPEG；手机检查并保证保存不超过 2 MB"
                    : "相机发送 JPEG；手机压缩到 2 MB 以内保存");
            put("message", "相机 JPEG 传输已优化，原始照片仍保存到相机卡内");
            blockedTransferFile = "";
        } catch (Exception failure) {
            persistTransferBackup();
            if (activated()) {
                put("transfer_status", "error"); put("transfer_message", errorMessage(failure));
            }
            throw failure;
        } finally { put("transfer_busy", false); }
    }

    /**
     * Transfer is turned off before the restore, so even a failed restore leaves automatic
     * receiving off. The remaining errors are then shown and the call fails.
     */
    private void disableJpegTransfer() throws Exception {
        jpegTransferEnabled = false;
        // A user-requested disable is a full opt-out, including the next automatic connection.
        preferences.edit().putBoolean("jpeg_transfer_requested", false).apply();
        put("jpeg_transfer_enabled", false);
        put("transfer_stage", "还原传输设置"); publish();
        JSONObject restore = camera.restoreJpegTransferSettings();
        persistTransferBackup();
        blockedTransferFile = "";
        if (!restore.optBoolean("restored")) {
            put("transfer_status", "error");
            put("transfer_message", "JPEG 优化已停用，部分设置尚未还原："
                    + restore.optJSONArray("errors"));
            throw new IOException("JPEG 优化已停用，传输设置还原未全部确认");
        }
        put("transfer_status", "idle"); put("transfer_stage", "相机传输设置已还原");
        put("transfer_message", "已还原临时传输设置，拍后仍接收相机当前 JPEG");
        put("message", "相机传输设置已还原，拍后 JPEG 接收保持");
    }

    /**
     * Returns the request id, or 0 when closed, unlicensed or already busy. The camera, pump and
     * generation are captured on the caller thread, and the task refuses if any of them changed or
     * the preview stopped. A confirmed focus gives "success", focus status 3 or 7 gives "error",
     * and anything else gives "unconfirmed".
     */
    public long focusAt(float previewX, float previewY) {
        if (closed || !activated() || !focusInFlight.compareAndSet(false, true)) return 0;
        long requestId = focusRequestSequence.incrementAndGet();
        long originGeneration = generation.get();
        SonyCamera originCamera = camera;
        PreviewSource originPump = pump;
        perform("touch_focus", () -> {
            try {
                put("touch_focus_request_id", requestId);
                put("touch_focus_x", previewX);
                put("touch_focus_y", previewY);
                put("touch_focus_status", "busy");
                publish();
                requireActivated();
                if (!connected() || originCamera == null || camera != originCamera
                        || originGeneration != generation.get()
                        || originPump == null || originPump != pump || !originPump.isRunning()) {
                    throw new IOException("取景状态已变化，请在恢复画面后重新点选");
                }
                JSONObject focus = camera.focusAt(previewX, previewY);
                boolean focused = focus.optBoolean("focused");
                int status = focus.optInt("focus_status", -1);
                put("touch_focus_status", focused ? "success"
                        : (status == 3 || status == 7 ? "error" : "unconfirmed"));
                put("message", focus.optString("message", "相机尚未确认合焦"));
                Log.i(TAG, "Touch focus #" + requestId + ": " + focus.toString());
                refresh();
            } catch (Exception failure) {
                put("touch_focus_status", "error");
                throw failure;
            } finally {
                // Cleared in finally, so a refused or failed request allows the next tap.
                focusInFlight.set(false);
            }
        });
        return requestId;
    }

    private void receivePendingPhotos(boolean explicitUserRequest) throws Exception {
        receivePendingPhotos(explicitUserRequest, null);
    }

    /**
     * Saves cached photos first, then polls the camera. `polled` counts downloads only, so waiting
     * does not use up the limit of 16 files. With no window, request or earlier save, up to five
     * 180 ms waits (about 0.9 s) happen before giving up. The increment sits last in the condition
     * so it counts only in that case.
     */
    private void receivePendingPhotos(boolean explicitUserRequest, JSONObject release) throws Exception {
        requireActivated();
        put("transfer_busy", true);
        int savedThisCall = 0;
        try {
            // Save photos cached by an earlier attempt before polling the camera again.
            for (PendingJpegStore.Item cached : pendingJpegs.list()) {
                saveReceivedJpeg(cached);
                savedThisCall++;
            }

            // Only a shutter release from this app opens a receive window; other calls just
            // scan photos that are already pending.
            CaptureReceiveWindow receiveWindow = release == null ? null
                    : new CaptureReceiveWindow(
                    System.nanoTime(),
                    release.optInt("self_timer_seconds", 0),
                    release.optBoolean("bracket_self_timer_unknown"),
                    release.optInt("frame_count", 1),
                    release.optBoolean("requires_hold"));
            if (receiveWindow != null) {
                put("transfer_status", "waiting");
                put("transfer_stage", "等待相机照片");
                put("transfer_message", release.optInt("self_timer_seconds", 0) > 0
                        ? "等待相机自拍计时结束后接收 JPEG" : "等待相机生成 JPEG");
                publish();
            }

            int emptyObservations = 0;
            for (int polled = 0; polled < 16 && !closed; ) {
                requireActivated();
                JSONObject pending = camera.getPendingPhotoInfo();
                // Inside an open window the loop keeps waiting in 150 ms steps while the window
                // says to wait; only then do the exit rules below apply.
                if (!pending.optBoolean("pending")) {
                    if (receiveWindow != null
                            && receiveWindow.shouldWait(System.nanoTime())) {
                        Thread.sleep(150);
                        continue;
                    }
                    if (receiveWindow != null || savedThisCall != 0 || explicitUserRequest
                            || emptyObservations++ >= 5) break;
                    // Give the camera a moment to publish a pending file.
                    Thread.sleep(180);
                    continue;
                }
                String pendingIdentity = pending.optString("filename")
                        + ":" + pending.optLong("size");
                // A non-JPEG at the head is never downloaded. Its identity is recorded, which
                // stops automatic receiving until a download succeeds or transfer is switched.
                if (!pending.optBoolean("is_jpeg")) {
                    blockedTransferFile = pendingIdentity;
                    throw new IOException("待传队列首项不是 JPEG，本应用不会下载 RAW；"
                            + "请重新开启遥控会话后拍摄 JPEG");
                }
                put("transfer_status", "receiving");
                put("transfer_stage", "接收 JPEG");
                put("transfer_filename", pending.optString("filename"));
                put("transfer_message", "正在接收拍摄照片");
                publish();
                // Capacity is checked before the download, and the photo is cached before it is
                // saved. A failed compress or save leaves the file for the next call's flush loop.
                pendingJpegs.checkCapacity(pending.optLong("size"));
                SonyCamera.Photo received = camera.downloadPendingJpeg(pending);
                PendingJpegStore.Item cached = pendingJpegs.add(received.info, received.data);
                saveReceivedJpeg(cached);
                savedThisCall++;
                polled++;
                blockedTransferFile = "";
                if (receiveWindow != null) {
                    receiveWindow.received(System.nanoTime());
                }
            }
            // An explicit request that saved nothing fails. After a window, a waiting status is
            // left instead of an error.
            if (savedThisCall <= 0) {
                if (explicitUserRequest) {
                    throw new IOException("没有待传 JPEG；请先开启拍后自动接收，再通过 APP 拍摄");
                }
                if (receiveWindow != null) {
                    put("transfer_status", "waiting");
                    put("transfer_message", "本次等待未收到 JPEG；可在相机完成拍摄后重试接收");
                }
            } else {
                put("message", "已保存 " + savedThisCall + " 张 2 MB 以内的 JPEG 到手机相册");
            }
        } catch (Exception exception) {
            if (activated()) {
                put("transfer_status", "error");
                put("transfer_stage", "传输未完成");
                put("transfer_message", errorMessage(exception));
            }
            throw exception;
        } finally { put("transfer_busy", false); }
    }

    /**
     * Compresses a cached photo and publishes it to the gallery. Activation is checked again after
     * compression, and a shutdown in between throws and keeps the cache for a later retry. A
     * failed completion marker is only logged because the photo is already saved.
     */
    private void saveReceivedJpeg(PendingJpegStore.Item cached) throws Exception {
        requireActivated();
        byte[] received = cached.read();
        put("transfer_original_bytes", received.length);
        put("transfer_filename", cached.info.optString("filename"));
        put("transfer_status", "compressing"); put("transfer_stage", "检查与压缩 JPEG");
        publish();
        JpegCompressor.Result compressed = JpegCompressor.compress(received);
        requireActivated();
        if (closed) {
            throw new InterruptedIOException("接收文件已缓存，请下次重试保存");
        }

        put("transfer_status", "saving"); put("transfer_stage", "保存到手机相册"); publish();
        Uri photoUri = savePhoto(cached.info, compressed);
        savedPhotoCount++;
        put("transfer_saved_count", savedPhotoCount);
        put("transfer_saved_bytes", compressed.data.length);
        put("transfer_saved_width", compressed.width);
        put("transfer_saved_height", compressed.height);
        put("transfer_recompressed", compressed.recompressed);
        put("last_photo_uri", photoUri.toString());
        preferences.edit().putString("last_jpeg_uri", photoUri.toString()).apply();
        if (!pendingJpegs.complete(cached, photoUri.toString())) {
            Log.w(TAG, "Photo published; private cache completion marker failed");
        }
        put("transfer_status", "saved"); put("transfer_stage", "JPEG 已保存");
        // Uses decimal megabytes: 1,850,000 bytes shows as 1.85 MB.
        put("transfer_message", String.format(Locale.ROOT,
                "已保存 JPEG %.2f MB · DCIM/ZVE10Remote", compressed.data.length / 1_000_000.0));
        Log.i(TAG, "JPEG saved: " + cached.info.optString("filename")
                + ", received=" + received.length + ", saved=" + compressed.data.length
                + ", dimensions=" + compressed.width + "x" + compressed.height
                + ", uri=" + photoUri + ", recompressed=" + compressed.recompressed);
        publish();
    }

    private Uri savePhoto(JSONObject photoInfo, JpegCompressor.Result compressed)
            throws IOException {
        requireActivated();
        return JpegPhotoStore.save(context, photoInfo, compressed);
    }

    /**
     * Reloads properties and capability flags from the camera. Each licensed capability is also
     * gated on activation. `can_transfer` is true when cached photos exist, or when property
     * 53781's current value has bit 0x8000 set and no file is blocked. For example, 0x8001 sets it
     * and 0x0001 does not.
     */
    private void refresh() throws Exception {
        put("properties", camera.getProperties());
        put("recording_owned", camera.isRecordingOwned());
        JSONObject focusSupport = camera.touchFocusSupport();
        put("touch_focus_supported", activated() && focusSupport.optBoolean("supported"));
        put("touch_focus_reason", focusSupport.optString("reason", "当前不支持点击对焦"));
        JSONObject transferSupport = camera.jpegTransferSupport();
        put("jpeg_transfer_supported", transferSupport.optBoolean("supported"));
        put("transfer_can_enable", activated() && transferSupport.optBoolean("supported") && !jpegTransferEnabled);
        put("transfer_support_reason", transferSupport.optString("reason", ""));
        put("transfer_settings_modified", transferSupport.optBoolean("modified"));
        put("can_transfer", false);
        if (activated() && pendingJpegs.hasPending()) {
            put("can_transfer", true);
        }
        // Reads the properties back from the state just written instead of calling the camera
        // again.
        JSONArray properties = snapshot().optJSONArray("properties");
        if (properties != null) {
            for (int i = 0; i < properties.length(); i++) {
                JSONObject property = properties.getJSONObject(i);
                if (activated() && property.optInt("code") == 53781
                        && (property.optLong("current") & 0x8000L) != 0
                        && blockedTransferFile.isEmpty()) {
                    put("can_transfer", true);
                }
            }
        }
    }

    private void startPreview() throws Exception { startPreview(0); }

    /**
     * Stops any old pump first, which bumps the generation, and then takes a new token. USB uses a
     * pump running on the worker executor. Wi-Fi opens the camera's live-view URL through the
     * selected route, and fails at once if that route is gone.
     */
    private void startPreview(int autoAttempt) throws Exception {
        stopPreview();
        SonyCamera originCamera = camera;
        CameraNetworkRoute originRoute = selectedRoute;
        // USB sessions have no IP route.
        boolean usb = transport != null && transport.isUsb();
        if (!usb && originRoute == null) throw new IOException("相机网络路径已断开，请重新连接");
        final long token = generation.incrementAndGet();
        final PreviewSource createdPump = usb
                ? new UsbLiveViewPump(originCamera, owner)
                : new LiveViewPump(new URL(originCamera.liveViewUrl()),
                        transport.getHost(), originRoute::openConnection);
        Log.i(TAG, "Starting live view via " + (usb ? "USB" : originRoute.label));
        pump = createdPump; put("preview", true); put("preview_fps", 0.0);
        put("preview_starting", true);
        put("message", "正在启动实时取景…");
        createdPump.start(new LiveViewPump.Listener() {
            @Override public void onFrame(byte[] jpeg, long index, long capturedAtNanos) {
                // Frames from a replaced or stopped pump are dropped before they reach the
                // listener.
                if (closed || generation.get() != token || pump != createdPump) return;
                if (index == 1) {
                    Log.i(TAG, "First live-view frame received, " + jpeg.length + " bytes");
                    put("preview_starting", false);
                    put("message", "实时取景已就绪");
                }
                double fps = createdPump.getStats().optDouble("capture_fps", 0);
                listener.onFrame(jpeg, fps);
                // Throttle state updates instead of posting the full state on every frame.
                long now = SystemClock.elapsedRealtime();
                long last = metricTime.get();
                // For example, frames arriving 300, 600 and 850 ms after the last publish lead to
                // one publish at 850 ms. The compare-and-set stops two threads from both
                // publishing for the same window.
                if (now - last >= 800 && metricTime.compareAndSet(last, now)) {
                    put("preview_fps", fps); put("frame_count", index); publish();
                    // During the first minute of a USB session, write preview metrics every 5 s.
                    if (usb) {
                        if (now < usbMetricsUntil && now - lastUsbMetricsAt >= 5_000) {
                            lastUsbMetricsAt = now;
                            writeUsbMetrics(createdPump.getStats());
                        }
                    }
                }
            }

            @Override public void onError(String error) {
                // Errors are handled on the worker and ignored when this pump is no longer
                // current.
                queue(() -> {
                    if (pump != createdPump || generation.get() != token) return;

                    // While no frame has arrived yet, retry startup up to three times with
                    // increasing delay; other failures are reported normally.
                    boolean startupRetryable = !usb
                            && createdPump.getStats().optLong("received_frames", 0) == 0;
                    if (startupRetryable && autoAttempt < 3 && !closed && camera == originCamera
                            && transport != null && transport.isConnected()) {
                        // Gives 500, 1000 and then 2000 ms for attempts 0, 1 and 2; at attempt 3
                        // the error is reported.
                        long delay = 500L << autoAttempt;
                        Log.i(TAG, "Live-view startup retry " + (autoAttempt + 1)
                                + "/3 after " + delay + "ms: " + error);
                        put("preview", true);
                        put("preview_starting", true);
                        put("preview_fps", 0.0);
                        put("message", "正在等待相机取景就绪（" + (autoAttempt + 1) + "/3）");
                        publish();
                        try {
                            owner.schedule(() -> {
                                // The check runs again when the timer fires, because the session
                                // or pump may have changed during the delay.
                                if (closed || pump != createdPump || generation.get() != token
                                        || camera != originCamera || !connected()
                                        || transport == null || !transport.isConnected()) return;
                                try {
                                    startPreview(autoAttempt + 1);
                                    publish();
                                } catch (Exception failure) {
                                    put("preview", false); put("preview_starting", false);
                                    put("error", errorMessage(failure));
                                    if (transport != null && !transport.isConnected()) disconnectInternal();
                                    publish();
                                }
                            }, delay, TimeUnit.MILLISECONDS);
                        } catch (RejectedExecutionException ignored) {
                        }
                        return;
                    }

                    Log.w(TAG, "Live view ended: " + error);
                    put("preview", false); put("preview_starting", false); put("preview_fps", 0.0);
                    put("error", error); publish();
                });
            }
        });
    }

    /** Best-effort diagnostics for USB live view. */
    private void writeUsbMetrics(JSONObject stats) {
        try {
            PtpTransport active = transport;
            if (active instanceof PtpUsbTransport) {
                stats.put("bulk_packet_bytes", ((PtpUsbTransport) active).bulkPacketSize());
            }
            stats.put("elapsed_ms", SystemClock.elapsedRealtime());
            JSONArray properties = snapshot().optJSONArray("properties");
            if (properties != null) {
                for (int index = 0; index < properties.length(); index++) {
                    JSONObject property = properties.optJSONObject(index);
                    if (property != null && property.optInt("code") == 53866) {
                        stats.put("liveview_quality", property);
                        break;
                    }
                }
            }
            try (FileOutputStream output = new FileOutputStream(
                    new File(context.getFilesDir(), "usb-preview-metrics.json"))) {
                output.write(stats.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
            // Diagnostics must not affect the live stream.
        }
    }

    /**
     * Acts only in remote sessions, not in media mode. Resume starts a pump only when none is
     * running.
     */
    public void pausePreview(boolean pause) {
        perform(pause ? "preview_pause" : "preview_resume", () -> {
            if (connected() && media == null) {
                if (pause) stopPreview();
                else if (pump == null || !pump.isRunning()) startPreview();
            }
        });
    }

    /**
     * The generation is bumped before the pump closes, so frames already in flight from it are
     * dropped.
     */
    private void stopPreview() {
        generation.incrementAndGet();
        PreviewSource old = pump; pump = null;
        if (old != null) old.close();
        put("preview", false); put("preview_starting", false); put("preview_fps", 0.0);
    }

    /**
     * Stops the preview and media work, closes the media client, then closes the camera while
     * saving the transfer backup and recovery state, and last closes the transport. It null-checks
     * each step, so it can run with nothing connected. It leaves "message" and "error" to callers,
     * apart from the camera's first close error.
     */
    private void disconnectInternal() {
        stopPreview();
        cancelMediaWork(false);
        SonyMediaClient mediaClient = media;
        media = null; mediaTransport = null;
        if (mediaClient != null) mediaClient.close();
        mediaItems.clear();
        put("media_items", new JSONArray()); put("media_listing", false); put("media_preview", JSONObject.NULL);
        if (camera != null) {
            boolean ownedRecording = camera.isRecordingOwned();
            JSONObject result = camera.close();
            persistTransferBackup();
            // The recovery preference is rewritten only when this session owned a recording;
            // otherwise it is left as it was.
            if (ownedRecording) {
                recoveryOwned = camera.isRecordingOwned();
                preferences.edit().putBoolean("recording_recovery", recoveryOwned).apply();
            }
            JSONArray errors = result.optJSONArray("errors");
            if (errors != null && errors.length() > 0) put("error", errors.optString(0));
        }
        if (transport != null) transport.close();
        camera = null; transport = null; selectedNetwork = null; selectedRoute = null;
        jpegTransferEnabled = false;
        put("jpeg_transfer_enabled", false); put("can_transfer", false);
        put("connected", false); put("properties", new JSONArray()); put("info", new JSONObject());
        put("connection_type", ""); put("connection_mode", ""); put("connection_service", "");
        put("recording_owned", false); put("frame_count", 0);
        put("touch_focus_supported", false); put("touch_focus_status", "idle");
        put("touch_focus_request_id", 0);
        put("touch_focus_reason", "请先连接相机");
    }

    /**
     * Runs on the worker every second. A dead media transport ends the session with a message for
     * USB or for Wi-Fi. Otherwise a remote session refreshes at most every 2 s and receives
     * pending photos while transfer is enabled. The state is published on every tick.
     */
    private void poll() {
        if (closed) return;
        suspendUnlicensedWork();
        updateWifiInfo();
        if (media != null && transport != null && !transport.isConnected()) {
            boolean usb = transport.isUsb();
            disconnectInternal();
            put("media_error", usb ? "USB 文件会话已断开，请检查数据线与 MTP 设置后重新连接"
                    : "文件会话已断开，请重新连接相机 DIRECT Wi-Fi");
            publish();
            return;
        }
        if (connected() && camera != null && SystemClock.elapsedRealtime() >= nextProperties) {
            try {
                refresh();
                // Automatic receiving only runs while JPEG transfer is enabled in this session.
                if (activated() && jpegTransferEnabled && blockedTransferFile.isEmpty()) {
                    boolean hasPending;
                    // Reads the flag that the `refresh` above just computed.
                    synchronized (stateLock) { hasPending = state.optBoolean("can_transfer"); }
                    if (hasPending) {
                        put("busy", true); publish();
                        try {
                            receivePendingPhotos(false);
                            refresh();
                        } finally { put("busy", false); }
                    }
                }
            } catch (SecurityException unavailable) {
                suspendUnlicensedWork();
            } catch (Exception exception) {
                put("error", errorMessage(exception));
                // Only a dead transport should tear down the preview. PTP can reject an optional
                // property while the session remains healthy.
                if (transport != null && !transport.isConnected()) disconnectInternal();
            }
            // Set after success and after failure, so a failing refresh is retried 2 s later.
            nextProperties = SystemClock.elapsedRealtime() + 2_000L;
        }
        publish();
    }

    public void shutdown() { shutdown(null); }

    /**
     * Safe to call more than once. A call during a shutdown in progress only queues its
     * completion, and a call after the finish runs the completion at once. Callbacks are
     * unregistered, the worker is told to disconnect, and the executor is shut down, which stops
     * the periodic poll.
     */
    public void shutdown(Runnable completion) {
        cancelMediaWork(true);
        boolean complete;
        synchronized (stateLock) {
            complete = shutdownFinished;
            if (!complete && completion != null) shutdownCallbacks.add(completion);
            // Closed but not finished means another call already started the shutdown; the
            // completion just added runs when that one finishes.
            if (!complete && closed) return;
            if (!complete) closed = true;
        }
        if (complete) {
            if (completion != null) completion.run();
            return;
        }

        try { connectivity.unregisterNetworkCallback(callback); }
        catch (RuntimeException ignored) { }
        try { context.unregisterReceiver(usbDetachReceiver); }
        catch (RuntimeException ignored) { }

        // Close the transport right away when nothing is connected, or when a worker is busy and
        // no recording needs recovery, so a blocked camera call cannot continue in the background.
        boolean ownedByWorker;
        synchronized (stateLock) {
            ownedByWorker = state.optBoolean("busy");
        }
        if (!connected() || (ownedByWorker && !preferences.getBoolean("recording_recovery", false))) {
            PtpTransport immediate = transport;
            // A USB transport serving a media session is left for `disconnectInternal` on the
            // worker instead of being closed here.
            if (immediate != null && !(immediate.isUsb() && immediate == mediaTransport)) immediate.close();
        }

        try {
            owner.execute(() -> {
                try { disconnectInternal(); }
                finally { completeShutdown(); }
            });
        } catch (RejectedExecutionException executorClosed) {
            // If the worker is already gone, nothing can disconnect, so completion is signalled at
            // once.
            completeShutdown();
        }

        owner.shutdown(); main.removeCallbacksAndMessages(null);
    }

    /**
     * Copies the callbacks under the lock and runs them outside it, so a callback that calls
     * `shutdown` sees it as finished instead of deadlocking. A failing callback does not stop the
     * rest.
     */
    private void completeShutdown() {
        List<Runnable> callbacks;
        synchronized (stateLock) {
            shutdownFinished = true;
            callbacks = new ArrayList<>(shutdownCallbacks);
            shutdownCallbacks.clear();
        }
        for (Runnable callback : callbacks) {
            try { callback.run(); } catch (RuntimeException ignored) { }
        }
    }
}
