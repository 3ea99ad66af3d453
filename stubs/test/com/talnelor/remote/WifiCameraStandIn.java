// Stand-in for the camera on Wi-Fi (a device that is not here), serving CameraStandIn at one IPv4
// address: PTP/IP on TCP 15740 (command and event channels), the UPnP description on 64321, SSDP
// answers to M-SEARCH on 239.255.255.250:1900, and an HTTP live view of JPEG frames it draws.
// CameraNetworkRoute refuses loopback, so runs serve it inside a network namespace (see .ci/run).
package com.talnelor.remote;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.imageio.ImageIO;

public final class WifiCameraStandIn {
  final CameraStandIn camera = new CameraStandIn("ZV-E10");
  final String ip;
  private final ServerSocket ptp;
  private final HttpServer description, liveView;
  private final MulticastSocket ssdp;
  private volatile boolean running = true;

  public WifiCameraStandIn(String ip) throws IOException {
    this.ip = ip;
    InetAddress address = InetAddress.getByName(ip);
    ptp = new ServerSocket(15740, 8, address);
    description = HttpServer.create(new InetSocketAddress(address, 64321), 0);
    description.createContext("/dd.xml", exchange -> {
      // The description carries no deviceType or UDN, which a UPnP device description requires.
      byte[] xml = ("<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
          + "<manufacturer>Sony Corporation</manufacturer><modelName>" + camera.model + "</modelName>"
          + "<friendlyName>" + camera.model + "</friendlyName></device></root>").getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
      exchange.sendResponseHeaders(200, xml.length);
      try (OutputStream out = exchange.getResponseBody()) { out.write(xml); }
    });
    liveView = HttpServer.create(new InetSocketAddress(address, 60152), 0);
    liveView.createContext("/liveview.JPG", exchange -> {
      exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
      exchange.sendResponseHeaders(200, 0);
      try (OutputStream out = exchange.getResponseBody()) {
        for (int frame = 0; running; frame++) {
          out.write(liveViewPacket(frame));
          out.flush();
          Thread.sleep(50);
        }
      } catch (IOException | InterruptedException closedByViewer) { }
    });
    camera.setLiveViewUrl("http://" + ip + ":60152/liveview.JPG");
    ssdp = new MulticastSocket(1900);
    ssdp.joinGroup(new InetSocketAddress("239.255.255.250", 1900), NetworkInterface.getByInetAddress(address));
    description.start();
    liveView.start();
    daemon(this::acceptPtp);
    daemon(this::answerSsdp);
  }

  private static void daemon(Runnable work) {
    Thread thread = new Thread(work, "camera-stand-in");
    thread.setDaemon(true);
    thread.start();
  }

  /** A 160x120 frame whose colour bands move with the frame number. */
  static byte[] frame(int number) throws IOException {
    BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    for (int x = 0; x < 160; x += 20) {
      g.setColor(Color.getHSBColor(((x + number * 4) % 160) / 160f, 0.7f, 0.9f));
      g.fillRect(x, 0, 20, 120);
    }
    g.dispose();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "jpg", out);
    return out.toByteArray();
  }

  /** One live-view packet: the 8-byte offset/length header, then the frame's JPEG. */
  static byte[] liveViewPacket(int number) throws IOException {
    byte[] jpeg = frame(number), packet = new byte[8 + jpeg.length];
    UsbPtpCodec.put32(packet, 0, 8);
    UsbPtpCodec.put32(packet, 4, jpeg.length);
    System.arraycopy(jpeg, 0, packet, 8, jpeg.length);
    return packet;
  }

  private void answerSsdp() {
    byte[] buffer = new byte[2048];
    while (running) {
      try {
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        ssdp.receive(packet);
        String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.ISO_8859_1);
        // Every M-SEARCH gets an answer whatever its ST, and the answer carries no USN header,
        // which UPnP requires.
        if (!request.startsWith("M-SEARCH")) continue;
        byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: http://" + ip
            + ":64321/dd.xml\r\nST: urn:schemas-sony-com:service:DigitalImaging:1\r\n\r\n")
            .getBytes(StandardCharsets.ISO_8859_1);
        ssdp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
      } catch (IOException stopped) {
        if (!running) return;
      }
    }
  }

  private void acceptPtp() {
    while (running) {
      try {
        Socket socket = ptp.accept();
        daemon(() -> serve(socket));
      } catch (IOException stopped) {
        return;
      }
    }
  }

  /** One PTP/IP channel: the first packet says whether it is the command or the event channel. */
  private void serve(Socket socket) {
    try (Socket channel = socket) {
      DataInputStream in = new DataInputStream(channel.getInputStream());
      OutputStream out = channel.getOutputStream();
      byte[] first = packet(in);
      if (first == null) return;
      // The event channel is acknowledged without checking the connection number in its request,
      // and nothing is ever sent on it afterwards.
      if (type(first) == 3) { send(out, 4, new byte[0]); while (packet(in) != null) { } return; }
      if (type(first) != 1) return;
      ByteArrayOutputStream ack = new ByteArrayOutputStream();
      CameraStandIn.u32(ack, 1);
      // The responder GUID is sent as sixteen zero bytes.
      ack.writeBytes(new byte[16]);
      ack.writeBytes((camera.model + "\0").getBytes(StandardCharsets.UTF_16LE));
      CameraStandIn.u32(ack, 0x10000);
      send(out, 2, ack.toByteArray());
      try {
        commands(in, out);
      } finally {
        camera.disconnected();
      }
    } catch (IOException closed) { }
  }

  private void commands(DataInputStream in, OutputStream out) throws IOException {
    for (byte[] p; (p = packet(in)) != null; ) {
      if (type(p) == 13) { send(out, 14, new byte[0]); continue; }
      if (type(p) != 6) return;
      int opcode = UsbPtpCodec.u16(p, 12);
      long tid = UsbPtpCodec.u32(p, 14);
      long[] params = new long[(p.length - 18) / 4];
      for (int i = 0; i < params.length; i++) params[i] = UsbPtpCodec.u32(p, 18 + 4 * i);
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      if (UsbPtpCodec.u32(p, 8) == 2) {
        for (byte[] d; (d = packet(in)) != null; ) {
          if (type(d) == 10 || type(d) == 12) data.write(d, 12, d.length - 12);
          if (type(d) == 12) break;
        }
      }
      CameraStandIn.Result result = camera.handle(opcode, params, data.toByteArray());
      if (result.data != null) {
        ByteArrayOutputStream start = new ByteArrayOutputStream();
        CameraStandIn.u32(start, tid); CameraStandIn.u32(start, result.data.length); CameraStandIn.u32(start, 0);
        send(out, 9, start.toByteArray());
        ByteArrayOutputStream end = new ByteArrayOutputStream();
        CameraStandIn.u32(end, tid); end.writeBytes(result.data);
        send(out, 12, end.toByteArray());
      }
      ByteArrayOutputStream response = new ByteArrayOutputStream();
      CameraStandIn.u16(response, result.code); CameraStandIn.u32(response, tid);
      send(out, 7, response.toByteArray());
    }
  }

  private static int type(byte[] packet) { return (int) UsbPtpCodec.u32(packet, 4); }

  /** Reads one whole packet (length and type included), or null at the end of the stream. */
  private static byte[] packet(DataInputStream in) throws IOException {
    byte[] header = new byte[8];
    try { in.readFully(header); } catch (java.io.EOFException end) { return null; }
    long length = UsbPtpCodec.u32(header, 0);
    if (length < 8 || length > 1 << 20) throw new IOException("bad PTP/IP length");
    byte[] packet = Arrays.copyOf(header, (int) length);
    in.readFully(packet, 8, (int) length - 8);
    return packet;
  }

  private static void send(OutputStream out, int type, byte[] data) throws IOException {
    byte[] header = new byte[8];
    UsbPtpCodec.put32(header, 0, data.length + 8);
    UsbPtpCodec.put32(header, 4, type);
    out.write(header);
    out.write(data);
    out.flush();
  }

  public void close() throws IOException {
    running = false;
    ptp.close();
    ssdp.close();
    description.stop(0);
    liveView.stop(0);
  }
}
