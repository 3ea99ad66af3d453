/*
 * Finds the phone's IPv4 subnets that can reach a camera directly and sends traffic through the
 * chosen one. available gathers candidates first from Android Wi-Fi networks and then from raw
 * network interfaces, keeping one entry per local address and prefix. select picks the narrowest
 * of those subnets that contains the camera's address. The chosen route then hands out HTTP
 * connections, TCP sockets and UDP bindings tied to its network or local address. contains and the
 * strict ipv4Number parser back both the selection and the HTTP host check.
 */
package com.talnelor.remote;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.net.SocketFactory;

public final class CameraNetworkRoute {
    public final String label;
    /**
     * Null when the route was found only as a raw interface; the socket helpers then bind by local
     * address instead of by network.
     */
    public final Network network;
    public final Inet4Address localAddress;
    /**
     * Always between 1 and 31, because the constructor enforces it.
     */
    public final int prefixLength;
    public final String interfaceName;

    private CameraNetworkRoute(
            Network network,
            Inet4Address localAddress,
            int prefixLength,
            String interfaceName
    ) {
        // available applies the same range check before constructing a route, so discovery never
        // reaches this throw.
        if (prefixLength < 1 || prefixLength > 31) {
            throw new IllegalArgumentException("Invalid direct subnet prefix");
        }
        this.network = network;
        this.localAddress = localAddress;
        this.prefixLength = prefixLength;
        this.interfaceName = interfaceName == null ? "" : interfaceName;
        this.label = (network == null ? "本机热点/直连" : "Wi-Fi")
                + " · " + this.interfaceName + " · "
                + localAddress.getHostAddress() + "/" + prefixLength;
    }

    public SocketFactory socketFactory() {
        // Network-bound routes use the platform's per-network factory; otherwise every socket is
        // bound to localAddress before it connects.
        return network != null ? network.getSocketFactory() : new LocalSocketFactory(localAddress);
    }

    public HttpURLConnection openConnection(URL endpoint) throws IOException {
        // Only plain http to an IPv4 literal inside this subnet is accepted: a hostname fails
        // contains, and URLs carrying user info or a fragment are refused.
        if (!"http".equals(endpoint.getProtocol())
                || !contains(endpoint.getHost())
                || endpoint.getUserInfo() != null
                || endpoint.getRef() != null) {
            throw new IOException("HTTP 地址不在所选相机直连子网");
        }
        // NO_PROXY keeps a configured system proxy from carrying the request off the camera
        // subnet.
        return (HttpURLConnection) (network != null
                ? network.openConnection(endpoint, Proxy.NO_PROXY)
                : endpoint.openConnection(Proxy.NO_PROXY));
    }

    /** Binds an unbound UDP socket to this route's network (if any) and local address. */
    public void bind(DatagramSocket socket) throws IOException {
        // The socket must be fresh, since an already bound socket cannot be bound again to
        // localAddress.
        if (socket.isBound() || socket.isConnected()) {
            throw new IOException("请先创建未绑定的 UDP socket");
        }
        if (network != null) {
            network.bindSocket(socket);
        }
        // Port 0 lets the system choose any free source port on localAddress.
        socket.bind(new InetSocketAddress(localAddress, 0));
    }

    public boolean contains(String host) {
        try {
            // A hostname, a malformed dotted quad or a non-unicast value makes ipv4Number throw,
            // which ends in false.
            long destination = ipv4Number(host);
            long local = ipv4Number(localAddress.getHostAddress());
            // Example for /24: 0xffffffff shifted left by 8 gives 0xffffffff00, trimmed to
            // 0xffffff00.
            long mask = 0xffffffffL << (32 - prefixLength) & 0xffffffffL;
            if ((destination & mask) != (local & mask)) return false;
            // A /31 holds only two addresses, so neither is excluded as network or broadcast.
            if (prefixLength == 31) return true;
            long network = local & mask;
            long broadcast = network | (~mask & 0xffffffffL);
            return destination != network && destination != broadcast;
        } catch (IllegalArgumentException invalidAddress) {
            return false;
        }
    }

    public static List<CameraNetworkRoute> available(Context context) throws IOException {
        Objects.requireNonNull(context);
        // Keyed by local address and prefix and kept in insertion order, so entries found in the
        // Wi-Fi pass are listed first.
        LinkedHashMap<String, CameraNetworkRoute> routes = new LinkedHashMap<>();
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            try {
                for (Network network : connectivity.getAllNetworks()) {
                    NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
                    // Only Wi-Fi transports qualify, and a network that also carries VPN transport
                    // is skipped.
                    if (capabilities == null
                            || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        continue;
                    }
                    LinkProperties properties = connectivity.getLinkProperties(network);
                    if (properties == null) continue;
                    for (LinkAddress lease : properties.getLinkAddresses()) {
                        InetAddress address = lease.getAddress();
                        int prefix = lease.getPrefixLength();
                        if (address instanceof Inet4Address
                                && usable(address)
                                && prefix >= 1
                                && prefix <= 31) {
                            CameraNetworkRoute route = new CameraNetworkRoute(
                                    network,
                                    (Inet4Address) address,
                                    prefix,
                                    properties.getInterfaceName()
                            );
                            // put lets a later Wi-Fi network with the same address and prefix
                            // replace an earlier one.
                            routes.put(sourceKey(route), route);
                        }
                    }
                }
            } catch (SecurityException securityException) {
                // Reading network state without permission throws SecurityException; it is
                // rethrown as IOException so callers handle one failure type.
                throw new IOException("无法读取网络状态，请检查应用网络权限", securityException);
            }
        }

        // The second pass covers interfaces the first pass did not yield; a SocketException from
        // listing them propagates as IOException.
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        if (interfaces != null) {
            while (interfaces.hasMoreElements()) {
                NetworkInterface nic = interfaces.nextElement();
                try {
                    // Down, loopback and point-to-point interfaces, and names matching
                    // excludedInterface, are skipped.
                    if (!nic.isUp() || nic.isLoopback() || nic.isPointToPoint()
                            || excludedInterface(nic.getName())) {
                        continue;
                    }
                    for (InterfaceAddress lease : nic.getInterfaceAddresses()) {
                        InetAddress address = lease.getAddress();
                        int prefix = lease.getNetworkPrefixLength();
                        // Unlike the Wi-Fi pass, only site-local addresses are kept here.
                        if (!(address instanceof Inet4Address)
                                || !usable(address)
                                || !address.isSiteLocalAddress()
                                || prefix < 1
                                || prefix > 31) {
                            continue;
                        }
                        CameraNetworkRoute route = new CameraNetworkRoute(
                                null,
                                (Inet4Address) address,
                                prefix,
                                nic.getName()
                        );
                        // putIfAbsent keeps an existing Wi-Fi entry for the same address and
                        // prefix, so the network-bound route wins over its bare-interface
                        // duplicate.
                        routes.putIfAbsent(sourceKey(route), route);
                    }
                } catch (SocketException ignored) {
                    // A disappearing interface does not invalidate the others.
                }
            }
        }
        return new ArrayList<>(routes.values());
    }

    public static CameraNetworkRoute select(Context context, String cameraIp) throws IOException {
        try {
            // Validated up front so a malformed camera address is reported as such rather than as
            // having no matching subnet.
            ipv4Number(cameraIp);
        } catch (IllegalArgumentException invalidAddress) {
            throw new IOException("无效的相机 IPv4 地址", invalidAddress);
        }

        CameraNetworkRoute best = null;
        for (CameraNetworkRoute candidate : available(context)) {
            if (!candidate.contains(cameraIp)) continue;
            if (best == null
                    || candidate.prefixLength > best.prefixLength
                    || (candidate.prefixLength == best.prefixLength
                    && best.network == null
                    && candidate.network != null)) {
                best = candidate;
            }
        }
        if (best == null) {
            throw new IOException("相机地址不在手机当前直连子网；请检查相机 Wi-Fi、手机热点和 IP");
        }
        return best;
    }

    private static String sourceKey(CameraNetworkRoute route) {
        // The key leaves out the network and interface, so the same address and prefix seen from
        // two sources collapse into one entry.
        return route.localAddress.getHostAddress() + "/" + route.prefixLength;
    }

    private static boolean usable(InetAddress address) {
        return !address.isAnyLocalAddress()
                && !address.isLoopbackAddress()
                && !address.isMulticastAddress();
    }

    private static boolean excludedInterface(String name) {
        String value = name == null ? "" : name.toLowerCase(Locale.ROOT);
        return value.startsWith("tun")
                || value.startsWith("tap")
                || value.startsWith("ppp")
                || value.startsWith("rmnet")
                || value.startsWith("v4-")
                || value.startsWith("ipsec")
                || value.startsWith("wg")
                || value.startsWith("vpn");
    }

    private static long ipv4Number(String host) {
        if (host == null) throw new IllegalArgumentException("Missing IPv4");
        // Limit -1 keeps empty trailing parts, so "1.2.3.4." splits into five parts and is
        // rejected instead of passing as four.
        String[] parts = host.split("\\.", -1);
        if (parts.length != 4) throw new IllegalArgumentException("Invalid IPv4");
        long value = 0;
        for (String part : parts) {
            // Digits only, no leading zeros and at most three digits, so "010" or "+1" fail;
            // values from 256 to 999 pass here and are caught next.
            if (!part.matches("0|[1-9][0-9]{0,2}")) {
                throw new IllegalArgumentException("Invalid IPv4");
            }
            int octet = Integer.parseInt(part);
            if (octet > 255) throw new IllegalArgumentException("Invalid IPv4");
            value = value << 8 | octet;
        }
        if (value == 0 || value == 0xffffffffL || value >>> 24 >= 224L) {
            throw new IllegalArgumentException("Not a unicast target");
        }
        return value;
    }

    /**
     * Serves routes without a Network: every socket it makes is bound to the route's local address
     * before it connects.
     */
    private static final class LocalSocketFactory extends SocketFactory {
        private final Inet4Address source;

        LocalSocketFactory(Inet4Address source) {
            this.source = source;
        }

        @Override
        public Socket createSocket() throws IOException {
            // Returns a bound but unconnected socket, which the caller connects itself.
            return bound(0);
        }

        private Socket bound(int sourcePort) throws IOException {
            Socket socket = new Socket();
            try {
                // On failure the socket is closed before the error is rethrown, so a failed bind
                // leaves no open socket behind.
                socket.bind(new InetSocketAddress(source, sourcePort));
                return socket;
            } catch (IOException | RuntimeException error) {
                socket.close();
                throw error;
            }
        }

        private Socket connected(InetAddress address, int port, int sourcePort)
                throws IOException {
            Socket socket = bound(sourcePort);
            try {
                // The connect attempt waits at most 3000 ms.
                socket.connect(new InetSocketAddress(address, port), 3000);
                return socket;
            } catch (IOException | RuntimeException error) {
                socket.close();
                throw error;
            }
        }

        private void requireSource(InetAddress requested) throws IOException {
            // A null requested source is accepted and the route address is used; any other address
            // is refused.
            if (requested != null && !source.equals(requested)) {
                throw new IOException("Socket 来源与所选相机接口不一致");
            }
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return connected(InetAddress.getByName(host), port, 0);
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return connected(host, port, 0);
        }

        @Override
        public Socket createSocket(
                String host,
                int port,
                InetAddress requestedSource,
                int requestedPort
        ) throws IOException {
            requireSource(requestedSource);
            // requestedPort becomes the source port, where 0 lets the system choose.
            return connected(InetAddress.getByName(host), port, requestedPort);
        }

        @Override
        public Socket createSocket(
                InetAddress host,
                int port,
                InetAddress requestedSource,
                int requestedPort
        ) throws IOException {
            requireSource(requestedSource);
            return connected(host, port, requestedPort);
        }
    }
}
