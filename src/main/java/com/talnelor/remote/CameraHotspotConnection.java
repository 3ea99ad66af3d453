/*
 * Manages one app-wide request to join a camera-hosted Wi-Fi network through WifiNetworkSpecifier
 * and reports progress to listeners as immutable State snapshots. All mutable fields are changed
 * only inside runnables posted to the main looper, so connect, release and every network callback
 * run one after another. A generation counter is advanced by every clearRequest; each request
 * captures it as a token, and any callback or timeout holding an older token does nothing. connect
 * publishes CONNECTING and waits up to 45 seconds; a link with a site-local IPv4 default gateway
 * publishes CONNECTED, while unavailability, loss or timeout publishes FAILED, and release returns
 * to IDLE.
 */
package com.talnelor.remote;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.RouteInfo;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Handler;
import android.os.Looper;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** Application-scoped lifecycle for the camera-hosted local network. */
final class CameraHotspotConnection {
    enum Status { IDLE, CONNECTING, CONNECTED, FAILED }

    static final class State {
        final Status status;
        final String ssid;
        final String gateway;
        final String message;

        State(Status status, String ssid, String gateway, String message) {
            this.status = status;
            this.ssid = ssid;
            this.gateway = gateway;
            this.message = message;
        }
    }

    interface Listener { void onHotspotChanged(State state); }

    private static CameraHotspotConnection instance;

    /**
     * Lazily creates the single instance under the class lock and keeps only the application
     * context, so passing an Activity does not hold that Activity.
     */
    static synchronized CameraHotspotConnection get(Context context) {
        if (instance == null) {
            instance = new CameraHotspotConnection(context.getApplicationContext());
        }
        return instance;
    }

    private final Context context;
    private final ConnectivityManager manager;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Volatile so that state() called off the main thread sees the latest snapshot; it is replaced
     * only by publish on the main thread.
     */
    private volatile State state = new State(Status.IDLE, "", "", "");
    private ConnectivityManager.NetworkCallback callback;
    private Network network;
    private Runnable timeout;
    /**
     * Incremented by every clearRequest, so each request's token differs from all earlier tokens.
     */
    private long generation;

    private CameraHotspotConnection(Context context) {
        this.context = context;
        manager = context.getSystemService(ConnectivityManager.class);
    }

    State state() { return state; }

    void addListener(Listener listener) {
        listeners.add(listener);
        // The current state is replayed on the main thread; the contains check skips the replay if
        // the listener was removed before the post ran.
        main.post(() -> { if (listeners.contains(listener)) listener.onHotspotChanged(state); });
    }

    void removeListener(Listener listener) { listeners.remove(listener); }

    void connect(CameraWifiQr config) {
        main.post(() -> {
            clearRequest();
            // clearRequest has just incremented generation, so the token belongs to this request
            // only; for example, generation moves from 3 to 4, token is 4, and a late callback
            // from the previous request still holds 3 and returns early.
            long token = generation;
            if (manager == null) {
                publish(Status.FAILED, config.ssid, "", "此设备无法发起 Wi-Fi 连接");
                return;
            }
            publish(Status.CONNECTING, config.ssid, "", "请在系统弹窗中允许连接相机热点");
            try {
                WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
                        .setSsid(config.ssid).setWpa2Passphrase(config.password).build();
                // Dropping the INTERNET capability lets the request match a hotspot that offers no
                // internet access.
                NetworkRequest request = new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .setNetworkSpecifier(specifier).build();
                // The system delivers these callbacks on its own thread; each one re-posts to the
                // main handler and checks the token there before touching fields.
                callback = new ConnectivityManager.NetworkCallback() {
                    @Override public void onAvailable(Network available) {
                        main.post(() -> {
                            if (token != generation) return;
                            network = available;
                            readGateway(manager.getLinkProperties(available), token);
                        });
                    }

                    @Override public void onLinkPropertiesChanged(Network available,
                            LinkProperties link) {
                        main.post(() -> {
                            if (token != generation) return;
                            network = available;
                            readGateway(link, token);
                        });
                    }

                    @Override public void onUnavailable() {
                        main.post(() -> fail(token, "未能连接相机热点，请确认相机仍显示连接二维码后重试"));
                    }

                    // Only the loss of the network this request joined counts; losing any other
                    // network is ignored.
                    @Override public void onLost(Network lost) {
                        main.post(() -> {
                            if (token == generation && lost.equals(network)) {
                                fail(token, "相机热点已断开，请重新扫描连接");
                            }
                        });
                    }
                };
                // The same 45000 ms limit is given to the system, which may answer with
                // onUnavailable, and to a handler runnable below; whichever fires first fails the
                // request, and the token makes the other a no-op.
                manager.requestNetwork(request, callback, 45000);
                timeout = () -> fail(token, "连接相机热点超时，请确认相机已开启智能手机连接后重试");
                main.postDelayed(timeout, 45000);
            } catch (SecurityException e) {
                fail(token, permissionFailure(context));
            } catch (RuntimeException e) {
                fail(token, "系统无法发起相机热点连接，可在 Wi-Fi 设置中连接相机后手动进入 DIRECT");
            }
        });
    }

    /**
     * Checks CHANGE_NETWORK_STATE before NEARBY_WIFI_DEVICES and falls back to a general refusal
     * message when both are granted.
     */
    static String permissionFailure(Context context) {
        if (context.checkSelfPermission(Manifest.permission.CHANGE_NETWORK_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return "当前版本缺少网络连接权限，请更新 APP 后重试";
        }
        if (context.checkSelfPermission(Manifest.permission.NEARBY_WIFI_DEVICES)
                != PackageManager.PERMISSION_GRANTED) {
            return "连接相机热点需要附近 Wi-Fi 设备权限，请在系统应用权限中允许后重试";
        }
        return "系统拒绝了相机 Wi-Fi 连接请求，请检查系统的 Wi-Fi 连接授权后重试";
    }

    private void readGateway(LinkProperties link, long token) {
        // Acts only while CONNECTING, so link updates that arrive after CONNECTED or FAILED do not
        // republish the state.
        if (token != generation || link == null || state.status != Status.CONNECTING) return;
        for (RouteInfo route : link.getRoutes()) {
            InetAddress gateway = route.getGateway();
            if (route.isDefaultRoute() && gateway instanceof Inet4Address
                    && gateway.isSiteLocalAddress()) {
                // Cancels the pending timeout so that it cannot turn a successful connection into
                // FAILED later.
                if (timeout != null) main.removeCallbacks(timeout);
                timeout = null;
                publish(Status.CONNECTED, state.ssid, gateway.getHostAddress(), "已连接相机热点");
                return;
            }
        }
    }

    private void fail(long token, String message) {
        if (token != generation) return;
        String ssid = state.ssid;
        // clearRequest advances the generation, so a second failure signal with the same token
        // returns early and FAILED is published at most once per request.
        clearRequest();
        publish(Status.FAILED, ssid, "", message);
    }

    void release() {
        main.post(() -> {
            clearRequest();
            publish(Status.IDLE, "", "", "");
        });
    }

    /**
     * Cancels the timeout, drops the network and unregisters the callback; the
     * IllegalArgumentException thrown for a callback that is no longer registered is ignored.
     */
    private void clearRequest() {
        generation++;
        if (timeout != null) main.removeCallbacks(timeout);
        timeout = null;
        ConnectivityManager.NetworkCallback previous = callback;
        callback = null;
        network = null;
        if (previous != null && manager != null) {
            try { manager.unregisterNetworkCallback(previous); }
            catch (IllegalArgumentException ignored) { }
        }
    }

    private void publish(Status status, String ssid, String gateway, String message) {
        state = new State(status, ssid, gateway, message);
        // Runs on the main thread; the copy-on-write set is iterated over a snapshot, so a
        // listener can remove itself during the callback.
        for (Listener listener : listeners) listener.onHotspotChanged(state);
    }
}
