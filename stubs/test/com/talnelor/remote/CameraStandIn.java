// Stand-in for the camera itself (a device that is not here): a PTP responder with real state that
// answers the operations the app sends. Transport stand-ins (USB) wrap it in their framing.
// It knows device info, sessions, the three-step remote handshake, capability and property reads,
// property writes checked against their choices, button controls and the live-view object read
// over USB (packets made by WifiCameraStandIn.liveViewPacket); anything else is refused with
// OperationNotSupported, as a camera does.
package com.talnelor.remote;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CameraStandIn {
  static final int OK = 0x2001, SESSION_NOT_OPEN = 0x2003, NOT_SUPPORTED = 0x2005,
      INVALID_VALUE = 0x201C, SESSION_ALREADY_OPEN = 0x201E;

  /** One response: its code and, for operations with a data-in phase, the data. */
  public static final class Result {
    public final int code; public final byte[] data;
    Result(int code, byte[] data) { this.code = code; this.data = data; }
  }

  /** Properties: code -> {type, current, choices...}; without choices, read-only. Type 2 is u8, 4 u16, 6 u32. */
  private final Map<Integer, long[]> properties = new LinkedHashMap<>();
  private String liveViewUrl = "";
  private boolean session;
  private int handshake, liveViewFrame;
  final String model;

  public CameraStandIn(String model) {
    this.model = model;
    properties.put(0x5007, new long[] {4, 400, 280, 400, 560, 800});
    properties.put(0xD21E, new long[] {6, 200, 100, 200, 400, 800});
    properties.put(0xD21D, new long[] {2, 0}); // recording state: standing by
  }

  /** The address of the live view stream that the camera reports in property 0xD278. */
  public synchronized void setLiveViewUrl(String url) { liveViewUrl = url; }

  /** The host's link went away: like a camera, end the session that it held. */
  public synchronized void disconnected() { session = false; }

  /** Operations whose data phase runs from the host to the camera. */
  public static boolean receivesData(int opcode) { return opcode == 0x9205 || opcode == 0x9207; }

  public synchronized Result handle(int opcode, long[] params, byte[] data) {
    if (opcode == 0x1001) return new Result(OK, deviceInfo());
    if (opcode == 0x1002) {
      if (session) return new Result(SESSION_ALREADY_OPEN, null);
      session = true; handshake = 0;
      return new Result(OK, null);
    }
    if (!session) return new Result(SESSION_NOT_OPEN, null);
    switch (opcode) {
      case 0x1003: session = false; return new Result(OK, null);
      case 0x9201:
        if (params.length == 0 || params[0] != handshake + 1) return new Result(0x2002, null);
        handshake++;
        return new Result(OK, new byte[0]);
      case 0x9202: {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        u16(out, 0x12c);
        array16(out, properties.keySet().stream().mapToInt(Integer::intValue).toArray());
        array16(out, new int[] {0xD2C1, 0xD2C2});
        return new Result(OK, out.toByteArray());
      }
      case 0x9209: return new Result(OK, propertyData());
      case 0x9205: {
        long[] property = properties.get((int) params[0]);
        if (property == null) return new Result(NOT_SUPPORTED, null);
        long value = 0;
        for (int i = data.length - 1; i >= 0; i--) value = value << 8 | (data[i] & 0xff);
        for (int i = 2; i < property.length; i++)
          if (property[i] == value) { property[1] = value; return new Result(OK, null); }
        return new Result(INVALID_VALUE, null);
      }
      case 0x9207: return new Result(OK, null);
      case 0x1008:
      case 0x1009:
        if (params.length == 0 || params[0] != 0xFFFFC002L) return new Result(NOT_SUPPORTED, null);
        if (opcode == 0x1008) return new Result(OK, new byte[0]);
        try {
          return new Result(OK, WifiCameraStandIn.liveViewPacket(liveViewFrame++));
        } catch (java.io.IOException drawing) {
          throw new java.io.UncheckedIOException(drawing);
        }
      default: return new Result(NOT_SUPPORTED, null);
    }
  }

  private byte[] deviceInfo() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    u16(out, 100); u32(out, 0x11); u16(out, 100); string(out, "Sony PTP Extensions"); u16(out, 0);
    array16(out, new int[] {0x1001, 0x1002, 0x1003, 0x1008, 0x1009, 0x9201, 0x9202, 0x9205, 0x9207, 0x9209});
    array16(out, new int[0]);
    array16(out, new int[0]);
    array16(out, new int[] {0x3801});
    array16(out, new int[] {0x3801});
    string(out, "Sony Corporation"); string(out, model); string(out, "3.00"); string(out, "0001");
    return out.toByteArray();
  }

  private byte[] propertyData() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    u32(out, properties.size() + (liveViewUrl.isEmpty() ? 0 : 1)); u32(out, 0);
    if (!liveViewUrl.isEmpty()) {
      u16(out, 0xD278); u16(out, 0xFFFF); out.write(0); out.write(1);
      string(out, ""); string(out, liveViewUrl); out.write(0);
    }
    for (Map.Entry<Integer, long[]> entry : properties.entrySet()) {
      long[] p = entry.getValue();
      int size = p[0] == 2 ? 1 : p[0] == 4 ? 2 : 4;
      boolean writable = p.length > 2;
      u16(out, entry.getKey()); u16(out, (int) p[0]); out.write(writable ? 1 : 0); out.write(1);
      value(out, p[writable ? 2 : 1], size); value(out, p[1], size);
      if (!writable) { out.write(0); continue; }
      out.write(2); u16(out, p.length - 2);
      for (int i = 2; i < p.length; i++) value(out, p[i], size);
    }
    return out.toByteArray();
  }

  static void value(ByteArrayOutputStream out, long v, int size) {
    for (int i = 0; i < size; i++) out.write((int) (v >> (8 * i)));
  }
  static void u16(ByteArrayOutputStream out, int v) { value(out, v, 2); }
  static void u32(ByteArrayOutputStream out, long v) { value(out, v, 4); }
  static void array16(ByteArrayOutputStream out, int[] values) {
    u32(out, values.length);
    for (int v : values) u16(out, v);
  }
  static void string(ByteArrayOutputStream out, String s) {
    out.write(s.length() + 1);
    out.writeBytes((s + "\0").getBytes(StandardCharsets.UTF_16LE));
  }
}
