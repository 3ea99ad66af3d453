/*
 * Runs a foreground service that, once enabled, connects over Bluetooth LE to a bonded camera
 * chosen by address. It walks a fixed GATT setup chain: connect, MTU request, service discovery,
 * configuration read, then optional lock and enable writes. After that it writes an encoded
 * position, time and zone packet from fresh, accurate phone fixes, at most once every ten seconds.
 * Static entry points store the chosen device and the enabled flag in shared preferences and reach
 * the running instance through the volatile `live` reference. All GATT, location and timer work
 * runs on one worker HandlerThread. A generation counter makes callbacks, retries and timeouts
 * from earlier sessions stale, and the single `operation` slot with its timeout allows only one
 * outstanding GATT request; status is merged into one shared JSON object that only the `live`
 * instance may update.
 */
package com.talnelor.remote;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance is expected to be current at a time; `live` names it, and the static status
 * object outlives it so `snapshot` still answers after the service is gone.
 */
public final class SonyLocationService extends Service {
    private static final String CHANNEL = "sony_location_link";
    private static final String PREFS = "sony_location_link";
    private static final String ACTION_START = "com.talnelor.remote.LOCATION_LINK_START";
    private static final String ACTION_STOP = "com.talnelor.remote.LOCATION_LINK_STOP";
    private static final String EXTRA_START_EPOCH = "location_start_epoch";
    private static final int NOTIFICATION_ID = 1002;
    /**
     * Serves both as the minimum gap between two packet writes and as the period of the send tick.
     */
    private static final long INTERVAL_MS = 10_000;
    /**
     * The connect timeout is longer than the other timeouts because connectGatt is called with
     * autoConnect, which can wait until the camera comes in range.
     */
    private static final long CONNECT_TIMEOUT_MS = 30_000;
    private static final long OP_TIMEOUT_MS = 12_000;
    /**
     * 120 s expressed in nanoseconds, because fix ages are differences of elapsed-realtime
     * nanosecond stamps.
     */
    private static final long MAX_FIX_AGE_NS = 120_000_000_000L;
    private static final float MAX_ACCURACY_M = 200f;
    /**
     * Guards `latest` and every assignment of `live`, so a status write and the check of which
     * instance is current happen together.
     */
    private static final Object SNAPSHOT_LOCK = new Object();
    private static JSONObject latest = idle();
    private static volatile SonyLocationService live;
    /**
     * Each start intent carries a fresh value from this counter, and task removal also takes one.
     * A start that was queued before the removal therefore carries a value no larger than
     * `taskRemovalEpoch` and is ignored. Example: a start takes 5, the task is removed and takes
     * 6, so the queued intent with 5 is dropped, while the next start takes 7 and runs.
     */
    private static final AtomicLong startEpoch = new AtomicLong();
    private static volatile long taskRemovalEpoch;

    /**
     * Names the single GATT request now awaiting its callback; NONE means a new request may be
     * submitted.
     */
    private enum Operation { NONE, CONNECT, MTU, DISCOVER, CONFIG, LOCK, ENABLE, SEND }

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Bumped on every teardown, device change and new connection attempt; callbacks, retries and
     * timeouts capture the value they were created with and do nothing once it has moved on.
     */
    private final AtomicLong generation = new AtomicLong();
    private SharedPreferences preferences;
    private LocationManager locationManager;
    private BluetoothAdapter adapter;
    private HandlerThread thread;
    private Handler worker;
    private volatile boolean destroyed;
    private volatile boolean foreground;
    private volatile boolean stopping;
    private volatile boolean restartRequested;
    /**
     * Highest start id seen; copied into `stopStartId` when a stop begins, so that stopSelfResult
     * only ends the service if no later start arrived.
     */
    private volatile int lastStartId;
    private volatile int stopStartId;
    /**
     * Address of the device the current GATT session belongs to; compared with the stored
     * selection to detect a device change.
     */
    private volatile String activeAddress = "";
    private BluetoothGatt gatt;
    /**
     * These four characteristics are set during discovery and cleared in closeGatt; only write and
     * config are required.
     */
    private BluetoothGattCharacteristic write;
    private BluetoothGattCharacteristic config;
    private BluetoothGattCharacteristic lockCharacteristic;
    private BluetoothGattCharacteristic enableCharacteristic;
    private LocationListener locationListener;
    private boolean receiverRegistered;
    private Runnable retry;
    private Runnable operationTimeout;
    /**
     * Increments on each arm, so a timeout created for an earlier request cannot fire against a
     * later request of the same kind.
     */
    private long operationSerial;
    private Operation operation = Operation.NONE;
    /**
     * True only after the whole setup chain has succeeded; location updates and the send tick both
     * depend on it.
     */
    private boolean ready;
    private boolean includeOffsets;
    /**
     * Exponent for the reconnect backoff; reset by begin and by a completed setup.
     */
    private int retryStep;
    private int sentCount;
    /**
     * Elapsed-realtime milliseconds when the last packet was built; 0 means nothing has been sent
     * in this device's session yet.
     */
    private long lastWriteElapsed;
    private int pendingPacketBytes;
    private Location fix;
    private boolean receivingLocations;

    /**
     * validAddress runs before anything is stored, so a malformed address throws
     * IllegalArgumentException and leaves the saved selection untouched.
     */
    public static void start(Context context, String address, String name) {
        ActivationManager.get(context).requireActivated();
        String safeAddress = validAddress(address);
        prefs(context).edit()
                .putString("device_address", safeAddress)
                .putString("device_name", safeName(name))
                .putBoolean("enabled", true)
                .apply();
        requestStart(context);
    }

    /**
     * With no running instance there is nothing to tear down, so only the shared status is
     * rewritten to show the link as off.
     */
    public static void stop(Context context) {
        prefs(context).edit().putBoolean("enabled", false).apply();
        SonyLocationService current = live;
        if (current != null) current.finishSession("位置同步已关闭");
        else update("running", false, "busy", false, "bluetooth_connected", false,
                "location_available", false, "accuracy_m", JSONObject.NULL,
                "message", "位置同步已关闭", "error", "");
    }

    /**
     * Stores a new selection without changing the enabled flag. A running, enabled instance
     * reconnects through begin, and when the address differs, the generation bump first makes
     * callbacks still in flight for the old device stale.
     */
    public static void configureDevice(Context context, String address, String name) {
        ActivationManager.get(context).requireActivated();
        String safeAddress = validAddress(address);
        prefs(context).edit()
                .putString("device_address", safeAddress)
                .putString("device_name", safeName(name))
                .apply();
        SonyLocationService current = live;
        if (current != null && !current.stopping && prefs(context).getBoolean("enabled", false)) {
            if (!safeAddress.equals(current.activeAddress)) current.generation.incrementAndGet();
            current.post(current::begin);
        }
    }

    /**
     * Without activation any running session is ended; otherwise a visible, foreground instance is
     * reused and, failing that, a new start is requested.
     */
    public static void resumeIfEnabled(Context context) {
        if (!ActivationManager.get(context).isActivated()) {
            SonyLocationService current = live;
            if (current != null) current.stopUnlicensedSession();
            return;
        }
        if (!prefs(context).getBoolean("enabled", false)) return;
        SonyLocationService current = live;
        if (current != null && !current.stopping && !current.destroyed && current.foreground) {
            current.post(current::resumeVisible);
        } else {
            requestStart(context);
        }
    }

    /**
     * The shared object is copied by serializing and re-parsing it, so callers cannot change
     * `latest`. The enabled flag and device name are then read from preferences, so they show
     * stored values even when no service exists.
     */
    public static JSONObject snapshot(Context context) {
        JSONObject copy;
        synchronized (SNAPSHOT_LOCK) {
            try { copy = new JSONObject(latest.toString()); }
            catch (JSONException e) { copy = idle(); }
        }
        SharedPreferences p = prefs(context);
        put(copy, "enabled", p.getBoolean("enabled", false));
        put(copy, "device_name", p.getString("device_name", ""));
        return copy;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    /**
     * Checks each precondition before asking for a foreground start; at each failure it only
     * records a status message and returns.
     */
    private static void requestStart(Context context) {
        if (!ActivationManager.get(context).isActivated()) return;
        SonyLocationService current = live;
        boolean alive = current != null && !current.destroyed && current.foreground;
        String missing = prerequisite(context);
        if (!missing.isEmpty()) {
            update("running", alive, "busy", false, "location_available", false,
                    "message", "等待位置同步条件", "error", missing);
            // A running instance must learn that a condition was lost, so it tears its connection
            // down in environment.
            if (alive) current.post(current::environment);
            return;
        }
        String address = prefs(context).getString("device_address", "");
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            update("running", alive, "busy", false, "message", "请先选择关联相机", "error", "");
            return;
        }
        try {
            Intent service = new Intent(context, SonyLocationService.class)
                    .setAction(ACTION_START).putExtra(EXTRA_START_EPOCH,
                            startEpoch.incrementAndGet());
            // startForegroundService can throw when the platform does not allow a foreground start
            // at this moment; the catch turns that into a status message.
            context.startForegroundService(service);
        } catch (RuntimeException e) {
            update("running", alive, "busy", false, "message", "位置同步未启动", "error",
                    "请在 APP 前台开启位置同步，并检查定位与附近设备权限");
        }
    }

    /**
     * checkBluetoothAddress only accepts upper-case colon form, so " aa:bb:cc:dd:ee:ff " is
     * trimmed and upper-cased to "AA:BB:CC:DD:EE:FF" before the check.
     */
    private static String validAddress(String address) {
        String candidate = address == null ? "" : address.trim().toUpperCase(Locale.ROOT);
        if (!BluetoothAdapter.checkBluetoothAddress(candidate)) {
            throw new IllegalArgumentException("请选择已配对的相机设备");
        }
        return candidate;
    }

    /**
     * Control characters are removed and the result is cut to 80 characters; a null or blank name
     * becomes the default camera label.
     */
    private static String safeName(String name) {
        String safe = name == null ? "" : name.replaceAll("[\\p{Cntrl}]", "").trim();
        return safe.isEmpty() ? "Sony 相机" : safe.substring(0, Math.min(80, safe.length()));
    }

    private static boolean permitted(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns the message for the first unmet condition, checked in order: nearby-devices
     * permission, then fine or coarse location permission, then the system location switch. An
     * empty string means all are met.
     */
    private static String prerequisite(Context context) {
        if (!permitted(context, Manifest.permission.BLUETOOTH_CONNECT)) return "需要附近设备权限";
        if (!permitted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                && !permitted(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return "需要使用期间的位置权限";
        }
        LocationManager manager = context.getSystemService(LocationManager.class);
        if (manager == null || !manager.isLocationEnabled()) return "手机定位服务未开启";
        return "";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = prefs(this);
        locationManager = getSystemService(LocationManager.class);
        BluetoothManager bluetooth = getSystemService(BluetoothManager.class);
        adapter = bluetooth == null ? null : bluetooth.getAdapter();
        thread = new HandlerThread("sony-location-link");
        thread.start();
        worker = new Handler(thread.getLooper());
        // From here publish calls by this instance are accepted, because publish compares against
        // `live`.
        synchronized (SNAPSHOT_LOCK) { live = this; }
        publish("running", false, "busy", false, "bluetooth_connected", false,
                "location_available", false, "accuracy_m", JSONObject.NULL,
                "last_sent_ms", 0, "sent_count", 0, "time_area_supported", false);
        NotificationChannel channel = new NotificationChannel(CHANNEL, "相机位置关联",
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("已由你开启的位置、时间与时区同步");
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.setShowBadge(false);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
        IntentFilter environment = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        environment.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        // The receiver watches the Bluetooth adapter state and location provider changes, so the
        // session can drop or resume as they change.
        registerReceiver(environmentChanged, environment, RECEIVER_EXPORTED);
        receiverRegistered = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Start ids can be delivered out of order across threads, so only the largest one is kept.
        lastStartId = Math.max(lastStartId, startId);
        String action = intent == null ? "" : intent.getAction();
        // Sent by the notification's stop action; it clears the stored flag as well, so a later
        // resume does not restart the session.
        if (ACTION_STOP.equals(action)) {
            preferences.edit().putBoolean("enabled", false).apply();
            finishSession("位置同步已关闭");
            return START_NOT_STICKY;
        }
        if (ACTION_START.equals(action)) {
            long requestEpoch = intent.getLongExtra(EXTRA_START_EPOCH, 0L);
            // Starts requested before the last task removal are ignored. If a stop is already
            // running, the id is still folded into `stopStartId` so its final stopSelfResult
            // covers it.
            if (requestEpoch <= taskRemovalEpoch) {
                if (stopping) stopStartId = Math.max(stopStartId, startId);
                if (!foreground) stopSelfResult(startId);
                return START_NOT_STICKY;
            }
            // The checks below repeat the caller's checks because conditions can change between
            // requesting the start and delivering the intent.
            if (destroyed) return START_NOT_STICKY;
            if (!ActivationManager.get(this).isActivated()) {
                stopUnlicensedSession();
                return START_NOT_STICKY;
            }
            if (!preferences.getBoolean("enabled", false)) {
                finishSession("位置同步未开启");
                return START_NOT_STICKY;
            }
            String missing = prerequisite(this);
            if (!missing.isEmpty()) {
                publish("error", missing);
                finishSession("位置同步未启动");
                return START_NOT_STICKY;
            }
            try {
                // After startForegroundService the service has to enter the foreground even when
                // it is about to stop, so this runs before the stopping branch.
                ensureForeground();
                if (stopping) {
                    restartRequested = true;
                    // Going through the worker and then the main thread queues finishForeground
                    // behind the teardown already posted by finishSession. There it sees
                    // `restartRequested` and starts again instead of stopping.
                    worker.post(() -> main.post(this::finishForeground));
                } else {
                    publish("running", true, "message", "正在关联相机", "error", "");
                    post(this::begin);
                }
            } catch (RuntimeException e) {
                publish("error", "无法启动位置同步服务；请在 APP 前台检查授权后重试");
                finishSession("位置同步未启动");
            }
            return START_NOT_STICKY;
        }
        // Intents with no known action, including a null intent, only stop the service when it is
        // not in the foreground.
        if (!foreground) stopSelfResult(startId);
        return START_NOT_STICKY;
    }

    /**
     * Both foreground types are declared because the service holds a device connection and uses
     * location. Each call also restarts the one-second activation check.
     */
    private void ensureForeground() {
        if (foreground) {
            worker.removeCallbacks(activationTick);
            worker.postDelayed(activationTick, 1_000);
            return;
        }
        startForeground(NOTIFICATION_ID, notification(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
                        | ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        foreground = true;
        worker.removeCallbacks(activationTick);
        worker.postDelayed(activationTick, 1_000);
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    /**
     * The content intent reopens the app, falling back to the MainActivity class name when there
     * is no launch intent. The action button sends ACTION_STOP back to this service.
     */
    private Notification notification() {
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch == null) launch = new Intent().setClassName(this, getPackageName() + ".MainActivity");
        launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent open = PendingIntent.getActivity(this, 4201, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 4202,
                new Intent(this, SonyLocationService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("ZVE遥控 · 位置关联")
                .setContentText("位置、时间与时区同步已开启")
                .setContentIntent(open)
                .setOngoing(true).setOnlyAlertOnce(true)
                .addAction(new Notification.Action.Builder(null, "停止同步", stop).build())
                .build();
    }

    /**
     * Tasks are dropped once the service is destroyed or has no worker, so late callbacks never
     * reach a quitting looper.
     */
    private void post(Runnable task) {
        Handler target = worker;
        if (target != null && !destroyed) target.post(task);
    }

    /**
     * Besides answering, this ends the session as a side effect when activation has been lost, so
     * every caller that checks it also enforces activation.
     */
    private boolean active() {
        if (stopping || destroyed || !foreground || !preferences.getBoolean("enabled", false)) {
            return false;
        }
        if (!ActivationManager.get(this).isActivated()) {
            stopUnlicensedSession();
            return false;
        }
        return true;
    }

    private void stopUnlicensedSession() {
        publish("error", "");
        finishSession("位置同步已关闭");
    }

    /**
     * Polls activation once a second while active; the check in active() ends the session, and the
     * tick then stops rescheduling itself.
     */
    private final Runnable activationTick = new Runnable() {
        @Override public void run() {
            if (active()) worker.postDelayed(this, 1_000);
        }
    };

    /**
     * Drives sends while the link is ready; it stops by itself once the session is inactive or not
     * ready, and scheduleTick rearms it.
     */
    private final Runnable tick = () -> {
        if (active() && ready) {
            maybeSend();
            scheduleTick();
        }
    };

    /**
     * Broadcasts arrive on the main thread; the work is handed to the worker, where all session
     * state is touched.
     */
    private final BroadcastReceiver environmentChanged = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)
                    || LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
                post(SonyLocationService.this::environment);
            }
        }
    };

    /**
     * A SecurityException from the adapter is treated as Bluetooth being off.
     */
    private boolean bluetoothOn() {
        try { return adapter != null && adapter.isEnabled(); }
        catch (SecurityException e) { return false; }
    }

    /**
     * Reconnects only when the stored selection differs from the current session; otherwise it
     * just rechecks the environment.
     */
    private void resumeVisible() {
        if (!active()) return;
        if (!preferences.getString("device_address", "").equals(activeAddress)) {
            begin();
        } else {
            environment();
        }
    }

    /**
     * When a condition fails or Bluetooth is off, the session is torn down and the generation is
     * bumped, so pending retries and callbacks become stale. When the link is ready, location
     * updates are restarted so newly enabled providers are picked up. When no GATT exists it
     * connects; a setup still in progress is left alone.
     */
    private void environment() {
        if (!active()) return;
        String missing = prerequisite(this);
        if (!missing.isEmpty() || !bluetoothOn()) {
            cancelRetry();
            generation.incrementAndGet();
            closeGatt();
            publish("busy", false, "bluetooth_connected", false, "location_available", false,
                    "accuracy_m", JSONObject.NULL, "message", "等待位置同步条件",
                    "error", missing.isEmpty() ? "手机蓝牙未开启" : missing);
            return;
        }
        publish("running", true);
        if (ready) {
            publish("error", "");
            stopLocations();
            startLocations();
            maybeSend();
        } else if (gatt == null) {
            connect();
        }
    }

    /**
     * Leaves an existing session for the same device alone; otherwise tears down and reconnects.
     * Send counters are reset only when the device actually changed.
     */
    private void begin() {
        if (!active()) return;
        String selected = preferences.getString("device_address", "");
        if (selected.equals(activeAddress) && gatt != null) return;
        boolean deviceChanged = !selected.equals(activeAddress);
        cancelRetry();
        generation.incrementAndGet();
        closeGatt();
        activeAddress = selected;
        retryStep = 0;
        if (deviceChanged) {
            sentCount = 0;
            lastWriteElapsed = 0;
            publish("last_sent_ms", 0, "sent_count", 0);
        }
        connect();
    }

    /**
     * Only devices in the system bond list are used. A new generation is taken as this attempt's
     * session, and all GATT callbacks run on the worker handler passed to connectGatt.
     */
    private void connect() {
        if (!active() || gatt != null) return;
        String missing = prerequisite(this);
        if (!missing.isEmpty() || !bluetoothOn()) {
            publish("busy", false, "message", "等待位置同步条件",
                    "error", missing.isEmpty() ? "手机蓝牙未开启" : missing);
            return;
        }
        try {
            BluetoothDevice target = null;
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            if (bonded != null) {
                for (BluetoothDevice device : bonded) {
                    if (activeAddress.equals(device.getAddress())) { target = device; break; }
                }
            }
            if (target == null) {
                publish("busy", false, "error", "关联相机尚未在系统配对列表中；请在系统蓝牙设置完成配对",
                        "message", "等待已配对相机");
                return;
            }
            long session = generation.incrementAndGet();
            publish("busy", true, "bluetooth_connected", false, "message", "正在连接关联相机", "error", "");
            gatt = target.connectGatt(getApplicationContext(), true, callback(session), BluetoothDevice.TRANSPORT_LE,
                    BluetoothDevice.PHY_LE_1M_MASK, worker);
            if (gatt == null) throw new IllegalStateException("No GATT client");
            // With autoConnect the connect call can wait indefinitely, so the 30 s timeout hands
            // control to fault and its backoff.
            arm(Operation.CONNECT, CONNECT_TIMEOUT_MS, session);
        } catch (SecurityException e) {
            // A lost permission does not schedule a retry; the session waits until environment or
            // a resume finds the permission again.
            fault("附近设备权限已失效", false);
        } catch (RuntimeException e) {
            fault("蓝牙连接未能启动", true);
        }
    }

    /**
     * Every callback captures `session`, posts to the worker and checks current() first, so events
     * from an older or closed GATT are ignored.
     */
    private BluetoothGattCallback callback(long session) {
        return new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt source, int status, int state) {
                post(() -> {
                    if (!current(source, session)) return;
                    if (status == BluetoothGatt.GATT_SUCCESS
                            && state == BluetoothProfile.STATE_CONNECTED) {
                        // A connected event outside the connect step, such as one repeated after
                        // setup, does not restart the chain.
                        if (operation != Operation.CONNECT) return;
                        complete();
                        publish("bluetooth_connected", true, "busy", true, "message",
                                "正在准备位置同步", "error", "");
                        try {
                            arm(Operation.MTU, OP_TIMEOUT_MS, session);
                            // A false return means the request never started, and no callback will
                            // follow.
                            if (!source.requestMtu(247)) fault("相机 BLE MTU 请求未开始", true);
                        } catch (SecurityException e) {
                            fault("附近设备权限已失效", false);
                        } catch (RuntimeException e) {
                            fault("相机 BLE MTU 请求失败", true);
                        }
                        return;
                    }
                    // A disconnect, or any non-success status, at any stage ends the session and
                    // schedules a reconnect.
                    if (state == BluetoothProfile.STATE_DISCONNECTED
                            || status != BluetoothGatt.GATT_SUCCESS) {
                        fault("相机蓝牙未连接；等待再次可用", true);
                    }
                });
            }

            @Override public void onMtuChanged(BluetoothGatt source, int mtu, int status) {
                post(() -> {
                    if (!current(source, session) || operation != Operation.MTU) return;
                    complete();
                    // The chain continues only when the negotiated MTU is at least 98, and
                    // otherwise the session is torn down.
                    if (status != BluetoothGatt.GATT_SUCCESS || mtu < 98) {
                        fault("相机 BLE MTU 不足，未拆分或发送位置数据", true);
                        return;
                    }
                    Log.i("ZVE10Location", "GATT MTU=" + mtu);
                    try {
                        arm(Operation.DISCOVER, OP_TIMEOUT_MS, session);
                        if (!source.discoverServices()) fault("相机蓝牙服务读取未开始", true);
                    } catch (SecurityException e) { fault("附近设备权限已失效", false); }
                    catch (RuntimeException e) { fault("相机蓝牙服务读取失败", true); }
                });
            }

            @Override public void onServicesDiscovered(BluetoothGatt source, int status) {
                post(() -> {
                    if (!current(source, session) || operation != Operation.DISCOVER) return;
                    complete();
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        fault("无法读取相机位置链接服务", true);
                        return;
                    }
                    BluetoothGattService service = source.getService(SonyLocationPacket.LOCATION_SERVICE);
                    if (service == null) {
                        fault("所选设备未提供 Sony 位置链接服务", true);
                        return;
                    }
                    write = service.getCharacteristic(SonyLocationPacket.LOCATION_WRITE);
                    config = service.getCharacteristic(SonyLocationPacket.LOCATION_CONFIG);
                    lockCharacteristic = service.getCharacteristic(SonyLocationPacket.LOCATION_LOCK);
                    enableCharacteristic = service.getCharacteristic(SonyLocationPacket.LOCATION_ENABLE);
                    StringBuilder actual = new StringBuilder();
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        actual.append(characteristic.getUuid()).append(':')
                                .append(characteristic.getProperties()).append(' ');
                    }
                    Log.i("ZVE10Location", "Location service characteristics: " + actual);
                    // The write characteristic needs acknowledged-write support and config needs
                    // read support; the lock and enable characteristics are optional.
                    if (write == null || config == null
                            || (write.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0
                            || (config.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
                        fault("相机位置写入/配置能力不完整", true);
                        return;
                    }
                    try {
                        arm(Operation.CONFIG, OP_TIMEOUT_MS, session);
                        if (!source.readCharacteristic(config)) fault("相机位置配置读取未开始", true);
                    } catch (SecurityException e) { fault("附近设备权限已失效", false); }
                    catch (RuntimeException e) { fault("相机位置配置读取失败", true); }
                });
            }

            // Newer platforms pass the value directly while older ones use the deprecated overload
            // that reads getValue; both copy the bytes before passing them to the worker.
            @Override
            public void onCharacteristicRead(BluetoothGatt source,
                    BluetoothGattCharacteristic characteristic, byte[] value, int status) {
                byte[] bytes = value == null ? null : value.clone();
                post(() -> configuration(source, session, characteristic.getUuid(), bytes, status));
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onCharacteristicRead(BluetoothGatt source,
                    BluetoothGattCharacteristic characteristic, int status) {
                byte[] value = characteristic.getValue();
                byte[] bytes = value == null ? null : value.clone();
                post(() -> configuration(source, session, characteristic.getUuid(), bytes, status));
            }

            // A write completion counts only if its characteristic matches the outstanding
            // operation. The steps then chain LOCK to enable, ENABLE to prepared, and SEND to the
            // counters and the next tick.
            @Override public void onCharacteristicWrite(BluetoothGatt source,
                    BluetoothGattCharacteristic characteristic, int status) {
                post(() -> {
                    if (!current(source, session)) return;
                    UUID uuid = characteristic.getUuid();
                    Operation current = operation;
                    boolean expected = (current == Operation.LOCK
                                && uuid.equals(SonyLocationPacket.LOCATION_LOCK))
                            || (current == Operation.ENABLE
                                && uuid.equals(SonyLocationPacket.LOCATION_ENABLE))
                            || (current == Operation.SEND
                                && uuid.equals(SonyLocationPacket.LOCATION_WRITE));
                    if (!expected) return;
                    complete();
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        fault("相机未确认位置链接写入", true);
                        return;
                    }
                    if (current == Operation.LOCK) enable(session);
                    else if (current == Operation.ENABLE) prepared();
                    else {
                        sentCount++;
                        publish("busy", false, "last_sent_ms", System.currentTimeMillis(),
                                "sent_count", sentCount, "message", "位置同步运行中", "error", "");
                        Log.i("ZVE10Location", "Location packet accepted; bytes="
                                + pendingPacketBytes + ", count=" + sentCount);
                        scheduleTick();
                    }
                });
            }
        };
    }

    private boolean selectedMatches() {
        return activeAddress.equals(preferences.getString("device_address", ""));
    }

    /**
     * A callback is current only if the service is active, the selection still matches, its
     * session is the latest generation and its GATT is the one held now.
     */
    private boolean current(BluetoothGatt source, long session) {
        return active() && selectedMatches() && session == generation.get() && gatt == source;
    }

    /**
     * requiresOffsets decides whether packets carry time-zone data and throws
     * IllegalArgumentException for a configuration it cannot read. Such a configuration fails the
     * session instead of guessing.
     */
    private void configuration(BluetoothGatt source, long session, UUID uuid,
            byte[] value, int status) {
        if (!current(source, session) || operation != Operation.CONFIG
                || !uuid.equals(SonyLocationPacket.LOCATION_CONFIG)) return;
        complete();
        if (status != BluetoothGatt.GATT_SUCCESS) {
            fault("相机位置配置 DD21 读取失败，未发送位置", true);
            return;
        }
        try {
            includeOffsets = SonyLocationPacket.requiresOffsets(value);
        } catch (IllegalArgumentException e) {
            fault("相机位置配置 DD21 不完整，未猜测时区能力", true);
            return;
        }
        publish("time_area_supported", includeOffsets);
        Log.i("ZVE10Location", "DD21 bytes=" + value.length
                + " time-area=" + includeOffsets);
        if (lockCharacteristic != null) writeControl(lockCharacteristic, Operation.LOCK, session);
        else enable(session);
    }

    /**
     * Without an enable characteristic the link counts as prepared right away.
     */
    private void enable(long session) {
        if (enableCharacteristic != null) {
            writeControl(enableCharacteristic, Operation.ENABLE, session);
        } else {
            prepared();
        }
    }

    /**
     * Each control write sends the single byte 1 as an acknowledged write, and its completion
     * advances the chain.
     */
    private void writeControl(BluetoothGattCharacteristic characteristic, Operation next,
            long session) {
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0) {
            fault("相机位置链接开关不可按响应方式写入", true);
            return;
        }
        submit(characteristic, new byte[] {1}, next, session);
    }

    /**
     * Refuses while another request is outstanding. The timeout is armed before the write, so a
     * request accepted without a callback still ends in fault.
     */
    private void submit(BluetoothGattCharacteristic characteristic, byte[] payload,
            Operation next, long session) {
        if (!active() || !selectedMatches() || gatt == null || session != generation.get()
                || operation != Operation.NONE) return;
        try {
            arm(next, OP_TIMEOUT_MS, session);
            if (next == Operation.SEND) pendingPacketBytes = payload.length;
            int requested = gatt.writeCharacteristic(characteristic, payload,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            // This overload returns a status code instead of a boolean, and anything other than
            // SUCCESS means no callback will come.
            if (requested != BluetoothStatusCodes.SUCCESS) {
                fault("蓝牙写入请求未被系统接受", true);
            }
        } catch (SecurityException e) { fault("附近设备权限已失效", false); }
        catch (RuntimeException e) { fault("蓝牙写入请求失败", true); }
    }

    /**
     * Reached only after the whole setup chain; it starts location updates and the ten-second send
     * tick.
     */
    private void prepared() {
        if (!active()) return;
        ready = true;
        retryStep = 0;
        publish("running", true, "busy", false, "bluetooth_connected", true,
                "message", "等待有效手机定位", "error", "");
        startLocations();
        scheduleTick();
    }

    /**
     * The fused provider is preferred; otherwise both GPS and network are requested if enabled.
     * Updates come every 5 s on the worker, and the freshest usable last-known fix from any
     * enabled provider seeds the first send.
     */
    private void startLocations() {
        if (!active() || !ready || receivingLocations) return;
        String missing = prerequisite(this);
        if (!missing.isEmpty()) {
            publish("location_available", false, "error", missing);
            return;
        }
        List<String> providers = new ArrayList<>();
        try {
            if (locationManager.hasProvider(LocationManager.FUSED_PROVIDER)
                    && locationManager.isProviderEnabled(LocationManager.FUSED_PROVIDER)) {
                providers.add(LocationManager.FUSED_PROVIDER);
            } else {
                for (String candidate : new String[] {LocationManager.GPS_PROVIDER,
                        LocationManager.NETWORK_PROVIDER}) {
                    if (locationManager.hasProvider(candidate)
                            && locationManager.isProviderEnabled(candidate)) providers.add(candidate);
                }
            }
            if (providers.isEmpty()) {
                publish("location_available", false, "error", "没有可用的系统定位提供者");
                return;
            }
            // Delivery already runs on the worker through the executor; the extra post also drops
            // fixes once the service is destroyed.
            locationListener = location -> post(() -> acceptLocation(location));
            LocationRequest request = new LocationRequest.Builder(5_000)
                    .setQuality(LocationRequest.QUALITY_HIGH_ACCURACY)
                    .setMinUpdateIntervalMillis(5_000)
                    .build();
            for (String provider : providers) {
                locationManager.requestLocationUpdates(provider, request,
                        task -> worker.post(task), locationListener);
            }
            // Set before the cached fix is handed on, because acceptLocation ignores fixes while
            // this flag is false.
            receivingLocations = true;
            Location cached = null;
            long now = SystemClock.elapsedRealtimeNanos();
            for (String provider : locationManager.getProviders(true)) {
                try {
                    Location candidate = locationManager.getLastKnownLocation(provider);
                    if (usableFix(candidate, now)
                            && (cached == null || candidate.getElapsedRealtimeNanos()
                            > cached.getElapsedRealtimeNanos())) cached = candidate;
                } catch (RuntimeException ignored) {}
            }
            if (cached != null) acceptLocation(cached);
        } catch (SecurityException e) {
            stopLocations();
            publish("location_available", false, "error", "位置权限已失效");
        } catch (RuntimeException e) {
            stopLocations();
            publish("location_available", false, "error", "系统定位暂不可用");
        }
    }

    /**
     * An unusable fix also clears the stored one, so no stale position can be sent; its accuracy
     * is still shown when it is a finite, non-negative number.
     */
    private void acceptLocation(Location location) {
        if (!active() || !ready || !receivingLocations || location == null) return;
        float accuracy = location.hasAccuracy() ? location.getAccuracy() : Float.NaN;
        long now = SystemClock.elapsedRealtimeNanos();
        if (!usableFix(location, now)) {
            fix = null;
            publish("location_available", false, "accuracy_m",
                    Float.isFinite(accuracy) && accuracy >= 0 ? (double) accuracy : JSONObject.NULL,
                    "message", "等待新鲜且精度合格的定位");
            return;
        }
        fix = new Location(location);
        // usableFix has already confirmed the accuracy is finite, which JSONObject requires for
        // doubles.
        publish("location_available", true, "accuracy_m", (double) accuracy, "error", "");
        maybeSend();
    }

    /**
     * Needs an accuracy, a positive timestamp, an age of 0 to 120 s, accuracy of at most 200 m and
     * in-range coordinates. Example: a fix 130 s old fails because 130e9 > 120e9 ns, while a 50 m
     * fix taken 10 s ago passes.
     */
    private static boolean usableFix(Location location, long now) {
        if (location == null || !location.hasAccuracy() || location.getElapsedRealtimeNanos() <= 0) {
            return false;
        }
        long age = now - location.getElapsedRealtimeNanos();
        float accuracy = location.getAccuracy();
        return age >= 0 && age <= MAX_FIX_AGE_NS && Float.isFinite(accuracy)
                && accuracy >= 0 && accuracy <= MAX_ACCURACY_M
                && Double.isFinite(location.getLatitude())
                && location.getLatitude() >= -90 && location.getLatitude() <= 90
                && Double.isFinite(location.getLongitude())
                && location.getLongitude() >= -180 && location.getLongitude() <= 180;
    }

    /**
     * The fix age is checked again because the stored fix may have aged since it was accepted.
     * Sends are spaced by INTERVAL_MS: with the last write at 100000 ms and now 105000 ms, 5000 <
     * 10000, so it waits for the next tick.
     */
    private void maybeSend() {
        if (!active() || !selectedMatches() || !ready || gatt == null
                || operation != Operation.NONE) return;
        String missing = prerequisite(this);
        if (!missing.isEmpty()) {
            stopLocations();
            publish("location_available", false, "error", missing);
            return;
        }
        Location candidate = fix;
        long fixAge = candidate == null ? Long.MAX_VALUE
                : SystemClock.elapsedRealtimeNanos() - candidate.getElapsedRealtimeNanos();
        if (candidate == null || fixAge < 0 || fixAge > MAX_FIX_AGE_NS) {
            publish("location_available", false, "message", "等待有效手机定位");
            return;
        }
        long elapsed = SystemClock.elapsedRealtime();
        if (lastWriteElapsed != 0 && elapsed - lastWriteElapsed < INTERVAL_MS) return;
        try {
            byte[] packet = SonyLocationPacket.encode(candidate.getLatitude(), candidate.getLongitude(),
                    Instant.now(), ZoneId.systemDefault(), includeOffsets);
            // Recorded when the packet is built, so a failed or refused write also waits a full
            // interval before the next attempt.
            lastWriteElapsed = elapsed;
            publish("busy", true);
            submit(write, packet, Operation.SEND, generation.get());
        } catch (RuntimeException e) {
            publish("busy", false, "location_available", false, "error", "手机定位或时区数据暂不可用，未发送");
        }
    }

    /**
     * Removing first keeps a single pending tick even when both a write completion and prepared
     * schedule one.
     */
    private void scheduleTick() {
        worker.removeCallbacks(tick);
        if (active() && ready) worker.postDelayed(tick, INTERVAL_MS);
    }

    /**
     * Also clears the held fix and the shown accuracy, so a restart of updates begins from no
     * position.
     */
    private void stopLocations() {
        if (locationManager != null && locationListener != null) {
            try { locationManager.removeUpdates(locationListener); }
            catch (RuntimeException ignored) {}
        }
        locationListener = null;
        receivingLocations = false;
        fix = null;
        publish("location_available", false, "accuracy_m", JSONObject.NULL);
    }

    /**
     * Replaces any earlier timeout. The timeout fires only while the same session, serial and
     * operation are still current.
     */
    private void arm(Operation next, long timeout, long session) {
        complete();
        operation = next;
        long serial = ++operationSerial;
        operationTimeout = () -> {
            if (active() && generation.get() == session && operationSerial == serial
                    && operation == next) fault("相机蓝牙操作超时，等待重试", true);
        };
        worker.postDelayed(operationTimeout, timeout);
    }

    private void complete() {
        if (operationTimeout != null) worker.removeCallbacks(operationTimeout);
        operationTimeout = null;
        operation = Operation.NONE;
    }

    /**
     * Tears down first, then schedules a reconnect only when asked and all conditions hold.
     * Backoff is min(60 s, 10 s << min(3, step)): step 0 gives 10 s, 1 gives 20 s, 2 gives 40 s,
     * and 3 or more gives 80 s capped to 60 s.
     */
    private void fault(String error, boolean reconnect) {
        generation.incrementAndGet();
        closeGatt();
        publish("busy", false, "bluetooth_connected", false, "message", "位置同步等待中",
                "error", error);
        if (!reconnect || !active() || !bluetoothOn() || !prerequisite(this).isEmpty()) return;
        cancelRetry();
        long delay = Math.min(60_000, 10_000L << Math.min(3, retryStep++));
        // Read after closeGatt's generation bump, so any later teardown or device change makes
        // this retry a no-op.
        long session = generation.get();
        retry = () -> {
            retry = null;
            if (active() && session == generation.get()) connect();
        };
        worker.postDelayed(retry, delay);
    }

    private void cancelRetry() {
        if (retry != null) worker.removeCallbacks(retry);
        retry = null;
    }

    /**
     * complete runs first so no timeout fires during teardown. `gatt` is cleared before disconnect
     * and close, so callbacks from the old client fail the current() check.
     */
    private void closeGatt() {
        complete();
        worker.removeCallbacks(tick);
        stopLocations();
        ready = false;
        includeOffsets = false;
        enableCharacteristic = null;
        lockCharacteristic = null;
        config = null;
        write = null;
        BluetoothGatt old = gatt;
        gatt = null;
        if (old != null) {
            try { old.disconnect(); } catch (RuntimeException ignored) {}
            try { old.close(); } catch (RuntimeException ignored) {}
        }
        publish("bluetooth_connected", false, "time_area_supported", false);
    }

    /**
     * Safe to call from any thread and more than once; only the first call tears down. Every call
     * still cancels a pending restart and raises `stopStartId` to the latest start id.
     */
    private void finishSession(String message) {
        restartRequested = false;
        stopStartId = lastStartId;
        if (stopping) return;
        stopping = true;
        generation.incrementAndGet();
        Handler target = worker;
        if (target != null) target.post(() -> {
            target.removeCallbacks(activationTick);
            cancelRetry();
            closeGatt();
            publish("running", false, "busy", false, "message", message);
            main.post(this::finishForeground);
        });
        else finishForeground();
    }

    /**
     * Returns when a restart has already cleared `stopping` or this destroyed instance is no
     * longer live. A restart requested during the stop resumes if all conditions still hold.
     * Otherwise the service leaves the foreground, and stopSelfResult ends it only if no newer
     * start id has arrived.
     */
    private void finishForeground() {
        if ((destroyed && live != this) || !stopping) return;
        if (restartRequested && ActivationManager.get(this).isActivated()
                && preferences.getBoolean("enabled", false) && prerequisite(this).isEmpty()) {
            restartRequested = false;
            stopping = false;
            try {
                ensureForeground();
                publish("running", true, "message", "正在关联相机", "error", "");
                post(this::begin);
                return;
            } catch (RuntimeException e) {
                // Restoring the flag lets the normal stop path below run.
                stopping = true;
                publish("error", "请在 APP 前台重新开启位置同步");
            }
        }
        foreground = false;
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelfResult(stopStartId);
    }

    /**
     * Taking a new epoch makes every start intent issued before this moment stale.
     */
    @Override public void onTaskRemoved(Intent rootIntent) {
        taskRemovalEpoch = startEpoch.incrementAndGet();
        finishSession("本次位置同步已结束，再次打开 APP 后可恢复");
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The flags are set first so tasks and callbacks still queued find the service inactive.
     * Pending main-thread work, including finishForeground, is dropped.
     */
    @Override public void onDestroy() {
        destroyed = true;
        stopping = true;
        foreground = false;
        generation.incrementAndGet();
        main.removeCallbacksAndMessages(null);
        synchronized (SNAPSHOT_LOCK) {
            if (live == this) {
                // Written with update instead of publish, because publish is ignored once `live`
                // no longer points here.
                update("running", false, "busy", false, "bluetooth_connected", false,
                        "location_available", false, "accuracy_m", JSONObject.NULL);
                live = null;
            }
        }
        if (receiverRegistered) {
            try { unregisterReceiver(environmentChanged); } catch (RuntimeException ignored) {}
            receiverRegistered = false;
        }
        Handler target = worker;
        if (target != null) target.post(() -> {
            target.removeCallbacks(activationTick);
            cancelRetry();
            closeGatt();
            publish("running", false, "busy", false);
            // quitSafely lets messages already due finish before the looper ends.
            thread.quitSafely();
        });
        else publish("running", false, "busy", false);
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    /**
     * Only the instance registered in `live` may write, so late work from an old instance cannot
     * overwrite a newer instance's status.
     */
    private void publish(Object... keys) {
        synchronized (SNAPSHOT_LOCK) { if (live == this) update(keys); }
    }

    private static JSONObject idle() {
        JSONObject state = new JSONObject();
        put(state, "enabled", false);
        put(state, "running", false);
        put(state, "busy", false);
        put(state, "device_name", "");
        put(state, "bluetooth_connected", false);
        put(state, "location_available", false);
        put(state, "accuracy_m", JSONObject.NULL);
        put(state, "last_sent_ms", 0);
        put(state, "sent_count", 0);
        put(state, "message", "位置同步未开启");
        put(state, "error", "");
        put(state, "time_area_supported", false);
        return state;
    }

    /**
     * Arguments alternate name and value: update("busy", true, "message", m) sets two fields under
     * the lock.
     */
    private static void update(Object... keys) {
        synchronized (SNAPSHOT_LOCK) {
            for (int index = 0; index < keys.length; index += 2) {
                put(latest, (String) keys[index], keys[index + 1]);
            }
        }
    }

    /**
     * JSONException is rethrown unchecked, since every caller passes fixed keys and values it has
     * already checked.
     */
    private static void put(JSONObject state, String key, Object value) {
        try { state.put(key, value); }
        catch (JSONException e) { throw new IllegalStateException(e); }
    }
}
