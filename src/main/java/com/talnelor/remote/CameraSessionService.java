/*
 * Runs one user-started camera connection as an Android foreground service and shares its state
 * with an optional bound UI. Static helpers send action intents, and onStartCommand turns a
 * connect action into a foreground notification, a wake lock and one CameraController connect
 * call. Controller callbacks flow into handleState, which stores a session-annotated copy in
 * latest, tracks busy-then-idle phases to decide when connect, disconnect or preview requests have
 * finished, and ends foreground once the camera is gone. A UI registers through LocalBinder;
 * reconcilePreview then pauses or resumes the camera preview from listener presence, visibility
 * and manual pause.
 */
package com.talnelor.remote;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/** Foreground owner for one explicitly opened camera session. */
public final class CameraSessionService extends Service {
    public static final String ACTION_CONNECT = "com.talnelor.remote.action.SESSION_CONNECT";
    public static final String ACTION_CONNECT_USB =
            "com.talnelor.remote.action.SESSION_CONNECT_USB";
    public static final String ACTION_CONNECT_MEDIA =
            "com.talnelor.remote.action.SESSION_CONNECT_MEDIA";
    public static final String ACTION_CONNECT_USB_MEDIA =
            "com.talnelor.remote.action.SESSION_CONNECT_USB_MEDIA";
    public static final String ACTION_DISCONNECT =
            "com.talnelor.remote.action.SESSION_DISCONNECT";
    public static final String ACTION_STOP = "com.talnelor.remote.action.SESSION_STOP";
    public static final String EXTRA_HOST = "camera_host";
    public static final String EXTRA_SMARTPHONE_REMOTE = "smartphone_remote";
    public static final String EXTRA_USB_DEVICE = "usb_device_name";

    private static final String CHANNEL = "camera_session";
    private static final int NOTIFICATION = 1001;

    /**
     * The connect branch of onStartCommand calls startForeground before it asks the controller to
     * connect.
     */
    public static void startConnect(Context context, String host) {
        Intent intent = new Intent(context, CameraSessionService.class)
                .setAction(ACTION_CONNECT).putExtra(EXTRA_HOST, host);
        context.startForegroundService(intent);
    }

    public static void startConnectUsb(Context context, String deviceName) {
        Intent intent = new Intent(context, CameraSessionService.class)
                .setAction(ACTION_CONNECT_USB).putExtra(EXTRA_USB_DEVICE, deviceName);
        context.startForegroundService(intent);
    }

    public static void startConnectUsbMedia(Context context, String deviceName) {
        context.startForegroundService(new Intent(context, CameraSessionService.class)
                .setAction(ACTION_CONNECT_USB_MEDIA).putExtra(EXTRA_USB_DEVICE, deviceName));
    }

    public static void startConnectMedia(Context context, String host) {
        context.startForegroundService(new Intent(context, CameraSessionService.class)
                .setAction(ACTION_CONNECT_MEDIA).putExtra(EXTRA_HOST, host));
    }

    /**
     * Uses the plain Wi-Fi connect action. onStartCommand reads the flag only in the Wi-Fi,
     * non-media branch.
     */
    public static void startConnectSmartphoneRemote(Context context, String host) {
        context.startForegroundService(new Intent(context, CameraSessionService.class)
                .setAction(ACTION_CONNECT).putExtra(EXTRA_HOST, host)
                .putExtra(EXTRA_SMARTPHONE_REMOTE, true));
    }

    /**
     * Uses startService because a stop never enters foreground. onStartCommand sends it to
     * requestStop(false), a graceful disconnect, just like the notification's stop action.
     */
    public static void stopSession(Context context) {
        context.startService(new Intent(context, CameraSessionService.class)
                .setAction(ACTION_STOP));
    }

    /**
     * Each mutating method posts its work to the main looper, so listener, pause and visibility
     * changes happen one after another on the main thread.
     */
    public final class LocalBinder extends Binder {
        public CameraController getController() { return controller; }
        /**
         * Returns a copy so the caller cannot change the shared snapshot.
         */
        public JSONObject latestState() { return copy(latest); }

        public void attach(CameraController.Listener listener) {
            // Keeps the current manual pause setting. The two-argument form assumes the preview is
            // visible.
            attach(listener, manualPause);
        }

        public void attach(CameraController.Listener listener, boolean initialManualPause) {
            attach(listener, initialManualPause, true);
        }

        public void attach(CameraController.Listener listener, boolean initialManualPause,
                           boolean initialPreviewVisible) {
            if (listener == null) return;
            // Replaces any earlier listener and marks previewDirty so that reconcilePreview may
            // resume streaming. It pushes the current state and, if preview is still on, the
            // cached frame, so a newly attached screen shows an image at once.
            main.post(() -> {
                if (serviceDestroyed) return;
                byte[] frame;
                double fps;
                synchronized (listenerLock) {
                    uiListener = listener;
                    manualPause = initialManualPause;
                    previewVisible = initialPreviewVisible;
                }
                latest = withSession(latest);
                previewDirty = true;
                safeState(listener, copy(latest));
                synchronized (listenerLock) {
                    frame = latestFrame;
                    fps = latestFps;
                }
                if (frame != null && latest.optBoolean("preview")) {
                    safeFrame(listener, frame, fps);
                }
                reconcilePreview();
            });
        }

        /**
         * Only the listener that is attached now can detach. A late detach from an older screen,
         * made after a new one attached, changes nothing.
         */
        public void detach(CameraController.Listener listener) {
            main.post(() -> {
                synchronized (listenerLock) {
                    if (uiListener != listener) return;
                    uiListener = null;
                    latestFrame = null;
                }
                previewDirty = true;
                // With no listener the wanted preview state becomes off, so this usually pauses
                // streaming on the camera.
                reconcilePreview();
            });
        }

        public void setPreviewPaused(CameraController.Listener owner, boolean paused) {
            main.post(() -> {
                // Requests from a listener that is not the current one are ignored. The new
                // manual_preview_paused value is echoed back to the owner.
                if (uiListener != owner) return;
                manualPause = paused;
                latest = withSession(latest);
                safeState(owner, copy(latest));
                previewDirty = true;
                reconcilePreview();
            });
        }

        public void setPreviewVisible(CameraController.Listener owner, boolean visible) {
            main.post(() -> {
                // Does nothing when visibility has not changed, so repeated calls send no extra
                // preview commands.
                if (uiListener != owner || previewVisible == visible) return;
                previewVisible = visible;
                previewDirty = true;
                reconcilePreview();
            });
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Guards uiListener, latestFrame and latestFps, which both the controller's frame callback and
     * main-thread code read and write.
     */
    private final Object listenerLock = new Object();
    private final LocalBinder binder = new LocalBinder();

    private CameraController controller;
    private volatile CameraController.Listener uiListener;
    private byte[] latestFrame;
    private double latestFps;
    /**
     * Always replaced with a new object and never changed in place. Readers hand out copies.
     */
    private volatile JSONObject latest = new JSONObject();

    private PowerManager.WakeLock wakeLock;
    /**
     * foreground runs from startForeground to finishForeground, stopping covers a disconnect or
     * shutdown in progress, and terminal means the controller was shut down. previewDirty allows a
     * preview resume.
     */
    private boolean foreground, stopping, manualPause, serviceDestroyed, terminal, previewDirty;
    /**
     * Each busySeen flag makes completion wait until the controller has reported busy for that
     * action. An idle state sent before the action starts is then not taken as its end.
     */
    private boolean previewPending, previewBusySeen, connecting, connectBusySeen, stopBusySeen;
    private boolean previewVisible = true;
    /**
     * previewAction holds the active_action name expected for the pending preview request.
     */
    private String previewAction = "", notificationText = "";
    /**
     * Used for notification text while connecting, because the state's connection_type may not be
     * filled in yet.
     */
    private String requestedConnectionType = "wifi";

    @Override
    public void onCreate() {
        super.onCreate();
        // Creating a channel whose id already exists just updates it, so running this on every
        // onCreate causes no harm. Low importance keeps the ongoing notification silent.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL, "相机遥控连接", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("保持已由你开启的相机连接，可随时断开");
        channel.setShowBadge(false);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
        createController();
    }

    private void createController() {
        // The internal listener forwards state to handleState and forwards frames and thumbnails
        // to whichever UI listener is attached.
        controller = new CameraController(
                getApplicationContext(), new CameraController.Listener() {
            @Override public void onState(JSONObject state) { handleState(state); }
            @Override public void onFrame(byte[] jpeg, double fps) {
                CameraController.Listener listener;
                synchronized (listenerLock) {
                    listener = uiListener;
                    // With no UI or a destroyed service the frame is dropped and the cache is
                    // cleared, so no old image is kept.
                    if (listener == null || serviceDestroyed) {
                        latestFrame = null;
                        return;
                    }
                    latestFrame = jpeg;
                    latestFps = fps;
                }
                // The frame is delivered outside the lock so a slow UI callback does not block
                // main-thread code that needs listenerLock.
                safeFrame(listener, jpeg, fps);
            }
            @Override public void onThumbnail(
                    CameraMediaItem item, byte[] jpeg, String error) {
                CameraController.Listener listener = uiListener;
                if (listener != null && !serviceDestroyed) {
                    try { listener.onThumbnail(item, jpeg, error); }
                    catch (RuntimeException ignored) { }
                }
            }
        }, false);
        latest = withSession(controller.snapshotState());
    }

    @Override public IBinder onBind(Intent intent) { return binder; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or unknown action takes the last branch and stops the service when it is
        // not in foreground.
        String action = intent == null ? "" : intent.getAction();
        boolean usbMedia = ACTION_CONNECT_USB_MEDIA.equals(action);
        // The USB media action sets both usb and media, so it follows the USB branch and reaches
        // connectUsbMedia.
        boolean usb = ACTION_CONNECT_USB.equals(action) || usbMedia;
        boolean media = ACTION_CONNECT_MEDIA.equals(action) || usbMedia;
        if (ACTION_CONNECT.equals(action) || usb || media) {
            // A connect during a stop is rejected with an error state. A second connect while one
            // is pending is only logged.
            if (stopping) {
                sessionError("正在结束旧相机会话，请稍后连接");
                return START_NOT_STICKY;
            }
            if (connecting) {
                Log.i("ZVE10Remote", "Camera connect already pending; duplicate request ignored");
                return START_NOT_STICKY;
            }
            // A terminal session has released its controller; create a fresh one.
            if (terminal) { terminal = false; createController(); }
            try {
                requestedConnectionType = usb ? "usb" : "wifi";
                foreground = true;
                startForeground(
                        NOTIFICATION, notification(usb ? "正在连接 USB 相机" : "正在连接 Wi-Fi 相机"),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
                acquireWakeLock();
                // Resetting connectBusySeen ties completion to this attempt's own busy phase.
                connecting = true;
                connectBusySeen = false;
                if (usb) {
                    String deviceName = intent.getStringExtra(EXTRA_USB_DEVICE);
                    // Throwing sends a missing device into the catch below, the same path as a
                    // failed IPv4 check or connect call: report the error, then leave foreground.
                    if (deviceName == null || deviceName.isEmpty()) {
                        throw new IllegalArgumentException("未选择 USB 相机");
                    }
                    Log.i("ZVE10Remote", "Foreground USB camera session connecting");
                    if (usbMedia) controller.connectUsbMedia(deviceName);
                    else controller.connectUsb(deviceName);
                } else {
                    String host = intent.getStringExtra(EXTRA_HOST);
                    PtpIpTransport.validateIpv4(host);
                    Log.i("ZVE10Remote", "Foreground Wi-Fi camera session connecting");
                    if (media) controller.connectMedia(host);
                    else if (intent.getBooleanExtra(EXTRA_SMARTPHONE_REMOTE, false)) {
                        controller.connectSmartphoneRemote(host);
                    } else controller.connect(host);
                }
            } catch (RuntimeException error) {
                connecting = false;
                sessionError("后台相机会话启动失败：" + error.getMessage());
                finishForeground();
            }
        } else if (ACTION_STOP.equals(action) || ACTION_DISCONNECT.equals(action)) {
            // Both actions do a graceful disconnect that keeps the controller for reuse.
            requestStop(false);
        } else if (!foreground) {
            stopSelf();
        }
        // Do not auto-restore a camera session without a fresh user action.
        return START_NOT_STICKY;
    }

    private void handleState(JSONObject state) {
        if (serviceDestroyed || terminal) return;
        // Read before latest is replaced so a change from disconnected to connected can be seen.
        boolean wasConnected = latest.optBoolean("connected");
        latest = withSession(state);
        if ("media".equals(state.optString("connection_mode"))) {
            // Media mode has no live preview, so a cached frame would be stale.
            synchronized (listenerLock) { latestFrame = null; }
        }
        String activeAction = state.optString("active_action", "");
        if (connecting && state.optBoolean("busy") && "connect".equals(activeAction)) {
            connectBusySeen = true;
        }
        if (stopping && state.optBoolean("busy") && "disconnect".equals(activeAction)) {
            stopBusySeen = true;
        }
        if (previewPending && state.optBoolean("busy") && previewAction.equals(activeAction)) {
            previewBusySeen = true;
        }
        // A pending preview request ends once its busy phase is over and last_action matches it,
        // or an error appears, or the camera disconnects. Until then reconcilePreview sends
        // nothing more.
        if (previewPending && previewBusySeen && !state.optBoolean("busy")
            && (previewAction.equals(state.optString("last_action"))
                || !state.optString("error", "").isEmpty()
                || !state.optBoolean("connected"))) {
            previewPending = false;
        }
        // A fresh connection marks the preview dirty so it may be resumed to match the UI.
        if (!wasConnected && state.optBoolean("connected")) previewDirty = true;
        CameraController.Listener listener = uiListener;
        if (listener != null) safeState(listener, copy(latest));

        // A graceful stop ends here: busy with disconnect was seen, then idle, not connected, with
        // last_action disconnect.
        if (stopping && stopBusySeen && !state.optBoolean("busy")
            && !state.optBoolean("connected")
            && "disconnect".equals(state.optString("last_action"))) {
            stopping = false;
            finishForeground();
            return;
        }
        // Connect trace: busy with active_action connect sets connectBusySeen; the next idle state
        // clears connecting. If connected is still false, foreground ends.
        if (connecting && connectBusySeen && !state.optBoolean("busy")) {
            connecting = false;
            if (!state.optBoolean("connected")) {
                finishForeground();
                return;
            }
        }
        // A link lost while nothing is in progress also ends the foreground session.
        if (foreground && !connecting && !stopping && !state.optBoolean("connected")) {
            finishForeground();
            return;
        }
        String transportName = connecting
                ? requestedConnectionType : state.optString("connection_type");
        String transport = "usb".equals(transportName) ? "USB" : "Wi-Fi";
        JSONObject export = state.optJSONObject("media_export");
        String baseText = "media".equals(state.optString("connection_mode"))
                ? "相机文件已连接" : transport + " 相机已连接";
        // While an export runs the text shows progress: succeeded 3, total 10 and current_name
        // A.JPG give "…3/10 · A.JPG".
        if (export != null && export.optBoolean("running")) {
            baseText = "导出相机文件 " + export.optInt("succeeded") + "/" +
                    export.optInt("total") + " · " + export.optString("current_name");
        }
        if (foreground) {
            String text = stopping ? "正在断开相机"
                    : connecting
                    ? "正在连接 " + transport + " 相机"
                    : baseText + (uiListener == null ? " · 后台保持" : "");
            updateNotification(text);
        }
        reconcilePreview();
    }

    /** Converge service preview streaming around hidden activities/manual pause. */
    private void reconcilePreview() {
        // Nothing is done while stopping, terminal, out of foreground, disconnected, in media mode
        // or with a request already pending.
        if (serviceDestroyed || terminal || stopping || !foreground
            || !latest.optBoolean("connected") || previewPending
            || "media".equals(latest.optString("connection_mode"))) return;
        // Preview is wanted only when a UI is attached, visible and not manually paused.
        boolean want = uiListener != null && previewVisible && !manualPause;
        if (latest.optBoolean("preview") == want) {
            previewDirty = false;
            return;
        }
        // Waits while the camera is busy. A pause is sent whenever needed, but a resume only when
        // something marked the preview dirty, so the service never restarts a preview that was
        // stopped some other way.
        if (latest.optBoolean("busy") || (want && !previewDirty)) return;
        previewDirty = false;
        previewPending = true;
        previewBusySeen = false;
        previewAction = want ? "preview_resume" : "preview_pause";
        // pausePreview(true) pauses and false resumes. previewAction lets handleState spot the
        // matching busy phase.
        controller.pausePreview(!want);
    }

    /**
     * releaseController false asks for a graceful disconnect. True shuts the controller down and
     * makes the session terminal until the next connect.
     */
    private void requestStop(boolean releaseController) {
        if (serviceDestroyed) return;
        if (terminal) {
            // Once terminal, a further request only leaves foreground, and only when shutdown is
            // no longer in progress.
            if (!stopping) finishForeground();
            return;
        }
        // A repeated graceful stop is ignored, but a release request goes ahead even during a
        // disconnect.
        if (stopping && !releaseController) return;
        connecting = false;
        stopping = true;
        previewPending = false;
        updateNotification("正在断开相机");
        if (releaseController) {
            terminal = true;
            JSONObject closing = copy(latest);
            // Shows a busy closing state at once, because shutdown finishes asynchronously.
            try { closing.put("busy", true).put("message", "正在结束相机会话"); }
            catch (Exception ignored) { }
            latest = withSession(closing);
            CameraController.Listener listener = uiListener;
            if (listener != null) safeState(listener, copy(latest));
            // The shutdown callback is posted to the main thread. It forces the final snapshot to
            // disconnected, empty defaults before clearing stopping and leaving foreground.
            controller.shutdown(() -> main.post(() -> {
                if (serviceDestroyed) return;
                JSONObject finalState = controller.snapshotState();
                try {
                    finalState.put("connected", false).put("preview", false).put("busy", false)
                            .put("recording_owned", false).put("properties", new JSONArray())
                            .put("info", new JSONObject()).put("message", "相机会话已结束");
                } catch (Exception ignored) { }
                latest = withSession(finalState);
                stopping = false;
                synchronized (listenerLock) { latestFrame = null; }
                CameraController.Listener visibleListener = uiListener;
                if (visibleListener != null) safeState(visibleListener, copy(latest));
                finishForeground();
            }));
        } else {
            // handleState finishes this stop only after it sees the controller busy with
            // disconnect and then idle.
            stopBusySeen = false;
            controller.disconnect();
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i("ZVE10Remote", "Camera task removed; ending foreground session");
        // Removing the task releases the controller fully, not just disconnecting.
        requestStop(true);
        super.onTaskRemoved(rootIntent);
    }

    private void finishForeground() {
        // Releases the hotspot and wake lock and leaves foreground. stopSelf only ends the service
        // once no UI is still bound.
        CameraHotspotConnection.get(this).release();
        foreground = false;
        connecting = false;
        previewPending = false;
        releaseWakeLock();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        // Clearing the last text lets the next foreground session post its first notification.
        notificationText = "";
        synchronized (listenerLock) { latestFrame = null; }
        // Rebuilt so the session flags in the state show foreground as false.
        latest = withSession(latest);
        CameraController.Listener listener = uiListener;
        if (listener != null) safeState(listener, copy(latest));
    }

    private JSONObject withSession(JSONObject source) {
        // Lays the service's own flags over a copy of controller state, giving the same values
        // under two key names each.
        JSONObject state = copy(source);
        try {
            state.put("session_foreground", foreground)
                    .put("session_stopping", stopping)
                    .put("manual_preview_paused", manualPause)
                    .put("session_wake_lock", wakeLock != null && wakeLock.isHeld())
                    .put("background_session_active", foreground)
                    .put("background_session_closing", stopping)
                    .put("wake_lock_held", wakeLock != null && wakeLock.isHeld())
                    .put("background_session_terminal", terminal);
        } catch (Exception ignored) { }
        return state;
    }

    private void sessionError(String message) {
        JSONObject state = copy(latest);
        // busy follows stopping, so an error raised during a stop still shows the session as busy.
        try { state.put("error", message).put("busy", stopping); }
        catch (Exception ignored) { }
        latest = withSession(state);
        CameraController.Listener listener = uiListener;
        if (listener != null) safeState(listener, copy(latest));
    }

    private Notification notification(String text) {
        Intent opener = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Falls back to a MainActivity in the package when no launch intent is found.
        if (opener == null) {
            opener = new Intent().setClassName(this, getPackageName() + ".MainActivity");
        }
        opener.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Different request codes, 1 and 2, keep the open and stop PendingIntents apart.
        PendingIntent open = PendingIntent.getActivity(this, 1, opener,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 2,
                new Intent(this, CameraSessionService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_camera)
                .setContentTitle("ZVE遥控").setContentText(text).setContentIntent(open)
                .setOngoing(true).setOnlyAlertOnce(true).setCategory(Notification.CATEGORY_SERVICE)
                .addAction(new Notification.Action.Builder(null, "断开", stop).build())
                .build();
    }

    private void updateNotification(String text) {
        // Skips reposting when not in foreground, which would bring back a removed notification,
        // and when the text is unchanged.
        if (!foreground || text.equals(notificationText)) return;
        notificationText = text;
        getSystemService(NotificationManager.class).notify(
                NOTIFICATION, notification(text));
    }

    private void acquireWakeLock() {
        if (checkSelfPermission(Manifest.permission.WAKE_LOCK)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) return;
        PowerManager power = getSystemService(PowerManager.class);
        if (power == null) return;
        if (wakeLock == null) {
            wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "ZVE10Remote:CameraSession");
            // Not reference counted, so a single release frees the lock however many times it was
            // acquired. With no timeout it is held until releaseWakeLock.
            wakeLock.setReferenceCounted(false);
        }
        if (!wakeLock.isHeld()) wakeLock.acquire();
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    }

    @Override
    public void onDestroy() {
        // Set first so posted tasks and controller callbacks that run later return early.
        serviceDestroyed = true;
        foreground = false;
        synchronized (listenerLock) {
            uiListener = null;
            latestFrame = null;
        }
        if (controller != null) {
            // Shutdown is asynchronous, so the wake lock and hotspot are released only after it
            // finishes.
            controller.shutdown(() -> main.post(() -> { releaseWakeLock();
                CameraHotspotConnection.get(this).release(); }));
        } else {
            releaseWakeLock();
            CameraHotspotConnection.get(this).release();
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        Log.i("ZVE10Remote", "Camera session service destroyed");
        super.onDestroy();
    }

    private static JSONObject copy(JSONObject source) {
        // Deep copy by a JSON text round trip. If that fails the result is an empty object, not an
        // exception.
        try { return new JSONObject(source.toString()); }
        catch (Exception error) { return new JSONObject(); }
    }

    /**
     * UI callback errors are logged and swallowed so they cannot break the service's state
     * handling.
     */
    private static void safeState(CameraController.Listener listener, JSONObject state) {
        try { listener.onState(state); }
        catch (RuntimeException error) {
            Log.w("ZVE10Remote", "Camera UI state callback failed", error);
        }
    }

    private static void safeFrame(
            CameraController.Listener listener, byte[] jpeg, double fps) {
        try { listener.onFrame(jpeg, fps); }
        catch (RuntimeException error) {
            Log.w("ZVE10Remote", "Camera UI frame callback failed", error);
        }
    }
}
