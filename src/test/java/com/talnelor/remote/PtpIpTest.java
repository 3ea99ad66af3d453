/*
 * Runs PtpIpTransport.connect against a one-shot loopback socket and LiveViewPump against a local
 * HTTP server, and checks the exact error text each reports. initWith and liveViewError each serve
 * one crafted reply and return the resulting message, so every assertion pairs a reply with its
 * expected text.
 */
package com.talnelor.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PTP/IP framing and live view parsing, each against a peer that answers wrongly. */
@RunWith(RobolectricTestRunner.class)
public class PtpIpTest {
  /** A peer that reads the init request and answers with one raw packet. */
  static String initWith(byte[] reply) throws Exception {
    // Fixed port 15740 on loopback with a backlog of 1. The transport is given only the host, so
    // this works only if it dials that port itself, and a port already in use fails at bind.
    try (ServerSocket server = new ServerSocket(15740, 1, InetAddress.getLoopbackAddress())) {
      CompletableFuture.runAsync(() -> {
        try (Socket socket = server.accept()) {
          byte[] header = socket.getInputStream().readNBytes(8);
          // The first 32-bit field counts the whole packet including its 8-byte header, so length
          // minus 8 reads the rest of the init request.
          socket.getInputStream().readNBytes((int) UsbPtpCodec.u32(header, 0) - 8);
          socket.getOutputStream().write(reply);
          // Blocks until the client closes, keeping the socket open while the client reads and
          // rejects the reply.
          socket.getInputStream().read();
        } catch (IOException ignored) { }
      });
      PtpIpTransport transport = new PtpIpTransport("127.0.0.1", SocketFactory.getDefault(), new byte[16], "Test");
      return assertThrows(IOException.class, transport::connect).getMessage();
    }
  }

  /**
   * The header holds the total length at offset 0, counting itself, and the type at offset 4, with
   * a zero payload after it; packet(5, 4) is 12 bytes long and declares length 12.
   */
  static byte[] packet(int type, int payload) {
    byte[] packet = new byte[8 + payload];
    UsbPtpCodec.put32(packet, 0, packet.length);
    UsbPtpCodec.put32(packet, 4, type);
    return packet;
  }

  @Test public void initRefusalsAndBadPacketsFailTheConnect() throws Exception {
    assertTrue(initWith(packet(5, 4)).startsWith("相机拒绝配对"));
    assertEquals("无效的命令通道初始化确认", initWith(packet(2, 8)));
    assertEquals("PTP/IP 包长度或类型无效", initWith(packet(15, 0)));
  }

  static String liveViewError(String type, byte[] body) throws Exception {
    // Port 0 takes any free port; the handler sends the whole body with its exact length and then
    // closes the response.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/lv", exchange -> {
      exchange.getResponseHeaders().set("Content-Type", type);
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    });
    server.start();
    try {
      CompletableFuture<String> error = new CompletableFuture<>();
      LiveViewPump pump = new LiveViewPump(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/lv"),
          "127.0.0.1", url -> (HttpURLConnection) url.openConnection());
      // The future completes on the first error and frames are ignored; if no error arrives within
      // 10 s, get throws TimeoutException, and finally stops the server either way.
      pump.start(new LiveViewPump.Listener() {
        @Override public void onFrame(byte[] jpeg, long index, long capturedAtNanos) {}
        @Override public void onError(String message) { error.complete(message); }
      });
      return error.get(10, TimeUnit.SECONDS);
    } finally {
      server.stop(0);
    }
  }

  @Test public void liveViewRefusesWrongTypesBadOffsetsAndCutFrames() throws Exception {
    assertEquals("实时画面类型不是 image/jpeg", liveViewError("text/html", new byte[16]));
    // Two 32-bit fields, 4 and 100, in an 8-byte body; the pump must reject them as out of bounds
    // before reading a frame.
    byte[] badOffset = new byte[8];
    UsbPtpCodec.put32(badOffset, 0, 4);
    UsbPtpCodec.put32(badOffset, 4, 100);
    assertEquals("实时画面偏移或大小越界", liveViewError("image/jpeg", badOffset));
    // The same 100 in the second field, with 8 in the first and four more bytes, passes the bounds
    // check and fails instead when the body ends early.
    byte[] cut = new byte[12];
    UsbPtpCodec.put32(cut, 0, 8);
    UsbPtpCodec.put32(cut, 4, 100);
    assertEquals("实时画面截断或连接断开", liveViewError("image/jpeg", cut));
  }
}
