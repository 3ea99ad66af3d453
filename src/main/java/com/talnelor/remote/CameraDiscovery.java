/*
 * Finds a ZV-E10 camera on the phone's private IPv4 networks and returns it as JSON objects
 * holding its address, PTP port and description origin. The discover overloads choose the routes,
 * then discoverRoutes tries the preferred host first, then SSDP replies on each route, then a
 * parallel sweep of subnet hosts that checks the PTP port before fetching /dd.xml. The steps share
 * one 12-second deadline, and check turns an interrupt or an expired deadline into
 * InterruptedException. Fetched descriptions go through describe and parseDescription, which
 * accept only in-subnet private hosts with a matching model and MAC.
 */
package com.talnelor.remote;

import android.content.Context;
import android.net.Network;
import android.net.wifi.WifiManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Probes the private IPv4 subnets of the available Wi-Fi routes for ZV-E10 UPnP devices. */
public final class CameraDiscovery {
  private static final int PTP_PORT = 15740;
  private static final int DESCRIPTION_PORT = 64321;
  /**
   * Limits the Content-Length header, the streamed body and the parsed string alike, each to
   * 65,536.
   */
  private static final int MAX_XML = 64 * 1024;
  /**
   * Bounds both the host list built per subnet and the total number of sweep tasks across all
   * routes.
   */
  private static final int MAX_CANDIDATES = 256;
  private static final int WORKERS = 12;
  /**
   * Compared after colons, dashes and spaces are stripped and letters uppercased; a description
   * with no MAC at all is not rejected on this basis.
   */
  private static final String TARGET_MAC = "02005E0000AA";
  private static final int MAX_ROUTES = 4;
  private CameraDiscovery() {}
  /**
   * Throws IllegalArgumentException from privateIpv4 when preferredHost is not a private dotted
   * IPv4 address, before any network traffic.
   */
  public static List<JSONObject> discover(Context context, String preferredHost) throws Exception {
    List<CameraNetworkRoute> routes = new ArrayList<>(CameraNetworkRoute.available(context));
    if (preferredHost != null && !preferredHost.trim().isEmpty()) {
      privateIpv4(preferredHost);
      // Boolean.compare puts false before true, so negating contains moves routes holding the host
      // to the front; List.sort is stable, so the other routes keep their order.
      routes.sort((a, b) -> Boolean.compare(!a.contains(preferredHost), !b.contains(preferredHost)));
    }
    // Only the first four routes after sorting are searched.
    if (routes.size() > MAX_ROUTES) routes = new ArrayList<>(routes.subList(0, MAX_ROUTES));
    return discoverRoutes(context, routes, preferredHost);
  }

  public static List<JSONObject> discover(Context context, CameraNetworkRoute route, String preferredHost)
      throws Exception {
    if (route == null) throw new IOException("请先连接相机所在的 Wi-Fi 或开启手机热点");
    return discoverRoutes(context, Collections.singletonList(route), preferredHost);
  }

  public static List<JSONObject> discover(Context context, Network network, String preferredHost)
      throws Exception {
    // A null network falls back to every available route; a network that matches no route yields
    // an empty list, which discoverRoutes rejects.
    if (network == null) return discover(context, preferredHost);
    List<CameraNetworkRoute> bound = new ArrayList<>();
    for (CameraNetworkRoute route : CameraNetworkRoute.available(context)) {
      if (network.equals(route.network)) bound.add(route);
    }
    return discoverRoutes(context, bound, preferredHost);
  }

  private static List<JSONObject> discoverRoutes(
      Context context, List<CameraNetworkRoute> routes, String preferredHost) throws Exception {
    if (routes.isEmpty()) throw new IOException("当前没有可用于相机的 Wi-Fi 或热点私有 IPv4 路由");
    // One deadline for the whole search; every later step passes it down so no phase can outlast
    // it.
    long deadlineNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(12);
    Map<String, JSONObject> found = new LinkedHashMap<>();
    // Keys from candidateKey, so a host already fetched on a route is skipped by the SSDP and
    // sweep phases.
    Set<String> described = new LinkedHashSet<>();
    if (preferredHost != null && !preferredHost.trim().isEmpty()) {
      privateIpv4(preferredHost);
      for (CameraNetworkRoute route : routes) {
        // Skips the preferred host when it is the phone's own address on that route.
        if (route.contains(preferredHost)
            && !preferredHost.equals(route.localAddress.getHostAddress())) {
          check(deadlineNanos);
          Map<String, Object> camera = describe(route, preferredHost,
              new URL(origin(preferredHost) + "/dd.xml"), deadlineNanos);
          described.add(candidateKey(route, preferredHost));
          if (camera != null) {
            found.put(preferredHost, new JSONObject(camera));
            // A confirmed preferred host ends the search without SSDP or a sweep.
            return new ArrayList<>(found.values());
          }
        }
      }
    }
    // Try SSDP answers on every route first, then sweep each route's subnet
    // for the PTP port and the description document.
    int ssdpMillis = Math.max(150, 1300 / routes.size());
    // Counted across all routes, so after 16 described locations the later routes still send SSDP
    // queries but describe none of their replies.
    int describedTargets = 0;
    // ssdpMillis splits 1300 ms among the routes with a 150 ms floor, so one route listens 1300 ms
    // and four routes 325 ms each.
    for (CameraNetworkRoute route : routes) {
      Subnet subnet = routeSubnet(route);
      Set<URL> locations = ssdp(context, route, subnet, deadlineNanos, ssdpMillis);
      for (URL location : locations) {
        check(deadlineNanos);
        if (++describedTargets > 16) break;
        String ip = location.getHost();
        if (!described.add(candidateKey(route, ip))) continue;
        Map<String, Object> camera = describe(route, ip, location, deadlineNanos);
        if (camera != null) found.put(ip, new JSONObject(camera));
        // The first confirmed camera returns immediately.
        if (!found.isEmpty()) return new ArrayList<>(found.values());
      }
    }
    ExecutorService pool = Executors.newFixedThreadPool(WORKERS);
    ExecutorCompletionService<Map<String, Object>> completion =
        new ExecutorCompletionService<>(pool);
    List<Future<Map<String, Object>>> tasks = new ArrayList<>();
    try {
      List<List<String>> hostLists = new ArrayList<>();
      for (CameraNetworkRoute route : routes) hostLists.add(routeSubnet(route).hosts());
      // Host index is the outer loop and route the inner, so tasks alternate between routes (route
      // A host 0, route B host 0, route A host 1, …) and a large first subnet cannot use up the
      // 256-task budget alone.
      for (int host = 0; host < MAX_CANDIDATES && tasks.size() < MAX_CANDIDATES; host++) {
        for (int routeIndex = 0; routeIndex < routes.size() && tasks.size() < MAX_CANDIDATES; routeIndex++) {
          List<String> routeHosts = hostLists.get(routeIndex);
          if (host >= routeHosts.size()) continue;
          CameraNetworkRoute route = routes.get(routeIndex);
          String ip = routeHosts.get(host);
          if (described.contains(candidateKey(route, ip))) continue;
          check(deadlineNanos);
          tasks.add(completion.submit(() -> probe(route, ip, deadlineNanos)));
        }
      }
      for (int received = 0; received < tasks.size(); received++) {
        check(deadlineNanos);
        Future<Map<String, Object>> completed =
            completion.poll(remainingMillis(deadlineNanos), TimeUnit.MILLISECONDS);
        if (completed == null) break;
        Map<String, Object> camera;
        try {
          camera = completed.get();
        } catch (Exception ignored) {
          continue;
        }
        if (camera == null) continue;
        String ip = (String) camera.get("ip");
        found.put(ip, new JSONObject(camera));
        // Only the first camera from the sweep is kept.
        break;
      }
    } finally {
      // cancel(true) and shutdownNow interrupt probes still running, whose check calls then stop
      // them.
      for (Future<?> f : tasks) f.cancel(true);
      pool.shutdownNow();
    }
    return new ArrayList<>(found.values());
  }

  /**
   * Connects to the PTP port with at most 250 ms; a refusal or timeout throws and yields null, so
   * only hosts with that port open get their description fetched.
   */
  private static Map<String, Object> probe(CameraNetworkRoute route, String host, long deadlineNanos) {
    try {
      check(deadlineNanos);
      try (Socket socket = route.socketFactory().createSocket()) {
        socket.connect(new InetSocketAddress(host, PTP_PORT), Math.min(250, remainingMillis(deadlineNanos)));
      }
      check(deadlineNanos);
      return describe(route, host, new URL(origin(host) + "/dd.xml"), deadlineNanos);
    } catch (Exception ignored) {
      return null;
    }
  }

  private static Set<URL> ssdp(
      Context context, CameraNetworkRoute route, Subnet subnet, long deadlineNanos, int timeoutMillis)
      throws Exception {
    Set<URL> locations = new LinkedHashSet<>();
    WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    // Non-reference-counted, so the single release in finally frees it even if acquire ran once.
    WifiManager.MulticastLock lock =
        manager == null ? null : manager.createMulticastLock("zve10-explicit-discovery");
    MulticastSocket socket = null;
    try {
      if (lock != null) {
        lock.setReferenceCounted(false);
        lock.acquire();
      }
      socket = new MulticastSocket(null);
      // The socket is created unbound so the route can bind it to its own network before anything
      // is sent.
      route.bind(socket);
      NetworkInterface nic = NetworkInterface.getByName(route.interfaceName);
      if (nic == null) throw new IOException("相机网络接口已失效");
      socket.setNetworkInterface(nic);
      // TTL 1 keeps the M-SEARCH queries on the local link.
      socket.setTimeToLive(1);
      // The short receive timeout makes the loop wake often enough to recheck both deadlines.
      socket.setSoTimeout(150);
      InetAddress group = InetAddress.getByName("239.255.255.250");
      String[] targets = {"ssdp:all", "urn:schemas-sony-com:service:DigitalImaging:1"};
      for (String target : targets) {
        check(deadlineNanos);
        String probe = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\n"
            + "MAN: \"ssdp:discover\"\r\nMX: 1\r\nST: " + target + "\r\n\r\n";
        byte[] bytes = probe.getBytes(StandardCharsets.US_ASCII);
        socket.send(new DatagramPacket(bytes, bytes.length, group, 1900));
      }
      long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
      // The listening window never extends past the overall search deadline.
      deadline = Math.min(deadlineNanos, deadline);
      byte[] buffer = new byte[8192];
      while (System.nanoTime() < deadline && locations.size() < 16) {
        check(deadlineNanos);
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        try {
          socket.receive(packet);
        } catch (SocketTimeoutException ignored) {
          continue;
        }
        String source = packet.getAddress().getHostAddress();
        // Replies whose source falls outside the route's true subnet are ignored.
        if (!subnet.contains(source)) continue;
        String response = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.ISO_8859_1);
        for (String line : response.split("\\r?\\n")) {
          int colon = line.indexOf(':');
          if (colon < 0 || !"location".equalsIgnoreCase(line.substring(0, colon).trim())) continue;
          try {
            URL url = new URL(line.substring(colon + 1).trim());
            // Accepts a LOCATION only if it points back at the replying address; a bad URL is
            // dropped silently.
            validUrl(url, source);
            locations.add(url);
          } catch (Exception ignored) {
          }
        }
      }
      return locations;
    } catch (InterruptedException cancelled) {
      throw cancelled;
    } catch (Exception ignored) {
      // SSDP is best effort; keep whatever locations were collected.
      return locations;
    } finally {
      if (socket != null) socket.close();
      if (lock != null && lock.isHeld()) lock.release();
    }
  }

  /**
   * Accepts the root description if the model is ZV-E10 or the manufacturer mentions sony, then
   * fetches the first of up to 32 services whose type or SCPDURL mentions digitalimaging;
   * parseDescription makes the final decision and any failure yields null.
   */
  private static Map<String, Object> describe(
      CameraNetworkRoute route, String host, URL url, long deadlineNanos) {
    try {
      if (!route.contains(host)) return null;
      String rootXml = getXml(route, url, host, deadlineNanos);
      Document root = xml(rootXml);
      String manufacturer = value(root, "manufacturer");
      String model = value(root, "X_ModelName");
      if (model.isEmpty()) model = value(root, "modelName");
      if (!"ZV-E10".equals(model) && !manufacturer.toLowerCase(Locale.ROOT).contains("sony")) {
        return null;
      }
      String capabilityXml = "";
      NodeList services = root.getElementsByTagNameNS("*", "service");
      for (int i = 0; i < services.getLength() && i < 32; i++) {
        Element service = (Element) services.item(i);
        String type = value(service, "serviceType");
        String scpd = value(service, "SCPDURL");
        if (!scpd.isEmpty() && (type.toLowerCase(Locale.ROOT).contains("digitalimaging")
            || scpd.toLowerCase(Locale.ROOT).contains("digitalimaging"))) {
          // SCPDURL is resolved against the description URL; getXml rejects it if that points at
          // another host.
          capabilityXml = getXml(route, new URL(url, scpd), host, deadlineNanos);
          break;
        }
      }
      return parseDescription(rootXml, capabilityXml, host);
    } catch (Exception ignored) {
      return null;
    }
  }

  private static String getXml(
      CameraNetworkRoute route, URL url, String host, long deadlineNanos) throws Exception {
    check(deadlineNanos);
    validUrl(url, host);
    if (!route.contains(host)) throw new IOException("相机描述超出当前路由子网");
    HttpURLConnection connection = route.openConnection(url);
    // Without redirects, the document must come from the validated host itself.
    connection.setInstanceFollowRedirects(false);
    // Each timeout is 1000 ms or the time left before the deadline, whichever is smaller.
    connection.setConnectTimeout(Math.min(1000, remainingMillis(deadlineNanos)));
    connection.setReadTimeout(Math.min(1000, remainingMillis(deadlineNanos)));
    connection.setRequestProperty("Accept", "text/xml, application/xml");
    try {
      if (connection.getResponseCode() != 200) throw new IOException("相机描述响应无效");
      // An unknown length (-1) passes here; the read loop enforces the limit instead.
      if (connection.getContentLengthLong() > MAX_XML) throw new IOException("相机描述超过大小限制");
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (InputStream in = connection.getInputStream()) {
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) >= 0) {
          check(deadlineNanos);
          if (bytes.size() + read > MAX_XML) throw new IOException("相机描述超过大小限制");
          bytes.write(buffer, 0, read);
        }
      }
      return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Model is taken from the capability X_ModelName, else the root X_ModelName, else modelName, and
   * must be exactly ZV-E10; a MAC written as 02-00-5e-00-00-aa normalizes to TARGET_MAC and
   * passes.
   */
  public static Map<String, Object> parseDescription(String rootXml, String capabilityXml, String host)
      throws Exception {
    // Rejects a host that is not a private IPv4 address before any parsing.
    privateIpv4(host);
    Document root = xml(rootXml);
    Document capability =
        capabilityXml == null || capabilityXml.trim().isEmpty() ? null : xml(capabilityXml);
    String model = capability == null ? "" : value(capability, "X_ModelName");
    if (model.isEmpty()) model = value(root, "X_ModelName");
    if (model.isEmpty()) model = value(root, "modelName");
    if (!"ZV-E10".equals(model)) return null;
    String mac = capability == null ? "" : value(capability, "X_MacAddress");
    if (mac.isEmpty()) mac = value(root, "X_MacAddress");
    if (!mac.isEmpty() && !TARGET_MAC.equals(mac.replace(":", "").replace("-", "").replace(" ", "")
        .toUpperCase(Locale.ROOT))) return null;
    Map<String, Object> camera = new LinkedHashMap<>();
    camera.put("name", "ZV-E10");
    camera.put("model", "ZV-E10");
    camera.put("ip", host);
    camera.put("ptp_port", PTP_PORT);
    camera.put("origin", origin(host));
    camera.put("address", host);
    return camera;
  }
  /**
   * Rejects null, longer than MAX_XML or shorter than 3 characters, and any DOCTYPE or ENTITY text
   * in any letter case, before parsing.
   */
  private static Document xml(String value) throws Exception {
    if (value == null || value.length() > MAX_XML || value.length() < 3) {
      throw new IOException("无效或过大的相机 XML");
    }
    // Never allow DOCTYPE/entity declarations from a LAN device.
    String upper = value.toUpperCase(Locale.ROOT);
    if (upper.contains("<!DOCTYPE") || upper.contains("<!ENTITY")) {
      throw new IOException("相机 XML 不允许 DTD/外部实体");
    }
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    factory.setValidating(false);
    factory.setExpandEntityReferences(false);
    DocumentBuilder builder = factory.newDocumentBuilder();
    // Any external entity lookup that still reaches the parser fails instead of loading.
    builder.setEntityResolver((publicId, systemId) -> {
      throw new SAXException("外部实体已禁用");
    });
    return builder.parse(new InputSource(new StringReader(value)));
  }

  private static String value(Document document, String name) {
    return value(document.getDocumentElement(), name);
  }

  /**
   * Returns the trimmed text of the first descendant with that local name in any namespace, or ""
   * when none exists.
   */
  private static String value(Element parent, String name) {
    NodeList nodes = parent.getElementsByTagNameNS("*", name);
    if (nodes.getLength() == 0) return "";
    Node node = nodes.item(0);
    return node.getTextContent() == null ? "" : node.getTextContent().trim();
  }

  /**
   * Requires plain http, the same host string, no user info or fragment, a non-empty path and no
   * CR or LF; an absent port (-1) passes while port 0 does not.
   */
  private static void validUrl(URL url, String host) throws IOException {
    if (!"http".equals(url.getProtocol()) || !host.equals(url.getHost()) || url.getUserInfo() != null
        || url.getRef() != null || url.getPort() == 0 || url.getPort() > 65535
        || url.getPath().isEmpty() || url.toExternalForm().indexOf('\r') >= 0
        || url.toExternalForm().indexOf('\n') >= 0) {
      throw new IOException("相机描述地址必须来自同一候选设备");
    }
  }

  private static String origin(String host) { return "http://" + host + ":" + DESCRIPTION_PORT; }

  /**
   * Includes the interface and local address so the same IP reached over two routes is tracked
   * separately.
   */
  private static String candidateKey(CameraNetworkRoute route, String host) {
    return route.interfaceName + "|" + route.localAddress.getHostAddress() + "|" + host;
  }

  /**
   * Prefixes /31 and /32 leave no host range to scan, so only 1 to 30 are allowed, and the phone's
   * own address must be private.
   */
  private static Subnet routeSubnet(CameraNetworkRoute route) throws IOException {
    if (route.localAddress == null || route.prefixLength < 1 || route.prefixLength > 30) {
      throw new IOException("相机路由没有可扫描的 IPv4 子网");
    }
    privateIpv4(route.localAddress.getHostAddress());
    return new Subnet(route.localAddress, route.prefixLength);
  }

  /**
   * Prefix 24 gives 0xffffff00 and prefix 30 gives 0xfffffffc.
   */
  private static long mask(int prefix) {
    return prefix == 0 ? 0 : (0xffffffffL << (32 - prefix)) & 0xffffffffL;
  }

  /**
   * Accepts 10/8, 172.16/12 (top 12 bits equal 172·16+1, covering 172.16 to 172.31) and
   * 192.168/16; anything else throws.
   */
  private static long privateIpv4(String value) {
    long address = ipv4Number(value);
    boolean privateAddress = (address >>> 24) == 10
        || (address >>> 20) == ((172L << 4) | 1)
        || (address >>> 16) == ((192L << 8) | 168);
    if (!privateAddress) throw new IllegalArgumentException("仅允许当前 Wi-Fi 私有子网地址");
    return address;
  }

  private static long ipv4Number(String value) {
    if (value == null) throw new IllegalArgumentException("缺少 IPv4 地址");
    String[] parts = value.split("\\.", -1);
    if (parts.length != 4) throw new IllegalArgumentException("无效 IPv4 地址");
    long result = 0;
    for (String part : parts) {
      if (!part.matches("0|[1-9][0-9]{0,2}")) throw new IllegalArgumentException("无效 IPv4 地址");
      int octet = Integer.parseInt(part);
      if (octet > 255) throw new IllegalArgumentException("无效 IPv4 地址");
      result = (result << 8) | octet;
    }
    return result;
  }

  private static String ipv4Text(long value) {
    return ((value >>> 24) & 0xff) + "." + ((value >>> 16) & 0xff) + "."
        + ((value >>> 8) & 0xff) + "." + (value & 0xff);
  }

  /**
   * Never returns 0, since socket and connection timeouts treat 0 as waiting forever.
   */
  private static int remainingMillis(long deadlineNanos) throws InterruptedException {
    check(deadlineNanos);
    long millis = TimeUnit.NANOSECONDS.toMillis(deadlineNanos - System.nanoTime());
    return (int) Math.max(1, Math.min(Integer.MAX_VALUE, millis));
  }

  private static void check(long deadlineNanos) throws InterruptedException {
    if (Thread.currentThread().isInterrupted()) throw new InterruptedException("相机查找已取消");
    if (System.nanoTime() >= deadlineNanos) throw new InterruptedException("相机查找已达到时间限制");
  }

  /**
   * Holds two masks: actualMask from the real prefix for membership checks, and mask clamped to at
   * least /24 for the scan range.
   */
  private static final class Subnet {
    final Inet4Address address;
    final long mask;
    final long local;

    final long actualMask;

    Subnet(Inet4Address address, int prefixLength) {
      this.address = address;
      local = ipv4Number(address.getHostAddress());
      actualMask = mask(prefixLength);
      // Cap large networks to a /24 scan range; UDP source validation
      // still uses the true route mask.
      mask = mask(Math.max(24, prefixLength));
    }

    /**
     * Malformed or public addresses count as outside rather than throwing.
     */
    boolean contains(String value) {
      try {
        long candidate = privateIpv4(value);
        return (candidate & actualMask) == (local & actualMask);
      } catch (IllegalArgumentException ignored) {
        return false;
      }
    }

    List<String> hosts() {
      long network = local & mask;
      long broadcast = network | (~mask & 0xffffffffL);
      List<String> result = new ArrayList<>();
      for (long candidate = network + 1; candidate < broadcast
          && result.size() < MAX_CANDIDATES; candidate++) {
        if (candidate == local) continue;
        result.add(ipv4Text(candidate));
      }
      return result;
    }
  }
}
