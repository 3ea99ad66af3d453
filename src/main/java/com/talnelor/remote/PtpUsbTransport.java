/*
 * Runs PTP transactions with a USB camera. connect claims the first still-image interface that has
 * both bulk endpoints; callWithin then writes a command, and a data phase for 'w', and reads the
 * reply through a stream bound to the bulk-in endpoint. commandLock serialises connect and every
 * transaction, so transaction ids and the bulk pipes have one user at a time. pollEvents reads the
 * interrupt endpoint without that lock and relies on the volatile connection instead. A failed
 * transaction stores its message in eventError and closes the session, and later calls report that
 * message until connect succeeds again.
 */
package com.talnelor.remote;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/** PTP over the USB still-image class: bulk endpoints for transactions, interrupt endpoint for events. */
public final class PtpUsbTransport implements PtpTransport {
  /**
   * Default deadline for call: 60 s from the moment of the call. Callers of callWithin choose
   * their own.
   */
  private static final long CALL_NANOS = 60_000_000_000L;
  /**
   * Upper bound in milliseconds on any single bulk transfer, even when the overall deadline is
   * further away.
   */
  private static final int TRANSFER_MILLIS = 5000;

  private final UsbManager manager;
  private final UsbDevice device;
  /**
   * Guards connect and callWithin. close uses the instance monitor instead.
   */
  private final Object commandLock = new Object();
  private final UsbPtpCodec.TransactionIds transactions = new UsbPtpCodec.TransactionIds();
  /**
   * Volatile and written last in connect. A thread that sees it non-null therefore also sees the
   * endpoints and stream assigned before it.
   */
  private volatile UsbDeviceConnection connection;
  private UsbInterface ptpInterface;
  private UsbEndpoint bulkIn, bulkOut, interruptIn;
  private UsbPtpCodec.Stream stream;
  /**
   * Empty while healthy. After a transaction breaks, it holds the failure text so a closed session
   * can say why it closed.
   */
  private volatile String eventError = "";

  public PtpUsbTransport(UsbManager manager, UsbDevice device) {
    this.manager = manager;
    this.device = device;
  }

  /** Whether the device offers a still-image (PTP/MTP) interface with bulk in and out. */
  public static boolean isCameraDevice(UsbDevice device) {
    return device != null && stillImageInterface(device) != null;
  }

  /**
   * Returns the first interface, in device order, that is of the still-image class and has both
   * bulk directions; returns null if none qualifies.
   */
  private static UsbInterface stillImageInterface(UsbDevice device) {
    for (int i = 0; i < device.getInterfaceCount(); i++) {
      UsbInterface candidate = device.getInterface(i);
      if (candidate.getInterfaceClass() == UsbConstants.USB_CLASS_STILL_IMAGE
          && endpoint(candidate, UsbConstants.USB_ENDPOINT_XFER_BULK, UsbConstants.USB_DIR_IN) != null
          && endpoint(candidate, UsbConstants.USB_ENDPOINT_XFER_BULK, UsbConstants.USB_DIR_OUT) != null)
        return candidate;
    }
    return null;
  }

  /**
   * Returns the first endpoint that matches both type and direction, or null.
   */
  private static UsbEndpoint endpoint(UsbInterface owner, int type, int direction) {
    for (int i = 0; i < owner.getEndpointCount(); i++) {
      UsbEndpoint candidate = owner.getEndpoint(i);
      if (candidate.getType() == type && candidate.getDirection() == direction) return candidate;
    }
    return null;
  }

  @Override public void connect() throws IOException {
    synchronized (commandLock) {
      // Connecting again while a session is open does nothing.
      if (connection != null) return;
      UsbInterface found = stillImageInterface(device);
      if (found == null) throw new IOException("相机未提供 USB PTP 接口");
      UsbDeviceConnection opened = manager.openDevice(device);
      if (opened == null) throw new IOException("无法打开 USB 相机，请重新插拔数据线");
      // The force flag lets the claim detach a kernel driver holding the interface. If the claim
      // is refused, the opened handle is closed so it does not leak.
      if (!opened.claimInterface(found, true)) {
        opened.close();
        throw new IOException("USB 相机接口被占用，请关闭其他使用相机的应用");
      }
      ptpInterface = found;
      bulkIn = endpoint(found, UsbConstants.USB_ENDPOINT_XFER_BULK, UsbConstants.USB_DIR_IN);
      bulkOut = endpoint(found, UsbConstants.USB_ENDPOINT_XFER_BULK, UsbConstants.USB_DIR_OUT);
      // May be null; pollEvents then returns no events.
      interruptIn = endpoint(found, UsbConstants.USB_ENDPOINT_XFER_INT, UsbConstants.USB_DIR_IN);
      // Each read gets whatever time remains until its deadline, capped by timeout.
      stream = new UsbPtpCodec.Stream((buffer, deadline) ->
          opened.bulkTransfer(bulkIn, buffer, buffer.length, timeout(deadline)));
      eventError = "";
      connection = opened;
    }
  }

  private static int timeout(long deadline) {
    // Rounds the remaining nanoseconds up to whole milliseconds, then clamps to 1..5000. With 2.5
    // ms left it gives 3 ms. A passed deadline gives 1 ms rather than 0, which bulkTransfer treats
    // as no timeout. With 60 s left it gives 5000 ms.
    long remaining = (deadline - System.nanoTime() + 999_999) / 1_000_000;
    return (int) Math.max(1, Math.min(TRANSFER_MILLIS, remaining));
  }

  @Override public boolean isConnected() { return connection != null; }

  @Override public String getHost() { return device.getDeviceName(); }

  @Override public String getEventError() { return eventError; }

  @Override public boolean isUsb() { return true; }

  /** The bulk-out endpoint's maximum packet size, which decides zero-length terminators. */
  public int bulkPacketSize() {
    UsbEndpoint out = bulkOut;
    // Zero when no session has been opened yet.
    return out == null ? 0 : out.getMaxPacketSize();
  }

  @Override public Reply call(char phase, int opcode, long[] params, byte[] data) throws IOException {
    return callWithin(phase, opcode, params, data, System.nanoTime() + CALL_NANOS);
  }

  @Override public Reply callWithin(char phase, int opcode, long[] parameters, byte[] data,
      long deadline) throws IOException {
    // The parameters are copied so the caller's array cannot change between validation and
    // sending; null becomes an empty list.
    long[] params = parameters == null ? new long[0] : parameters.clone();
    byte[] payload = data == null ? new byte[0] : data;
    // Validation runs before the lock, so a malformed request fails without touching the session.
    UsbPtpCodec.validate(phase, opcode, params, payload);
    synchronized (commandLock) {
      UsbDeviceConnection active = connection;
      // A closed session reports the stored failure text if there is one.
      if (active == null) throw new IOException(eventError.isEmpty() ? "USB 会话已关闭" : eventError);
      UsbPtpCodec.BulkWriter writer = (bytes, offset, length, until) ->
          active.bulkTransfer(bulkOut, bytes, offset, length, timeout(until));
      try {
        // The id is taken per opcode and is marked complete only after a full response has been
        // read.
        long tid = transactions.forOpcode(opcode);
        UsbPtpCodec.writeCommand(writer, bulkPacketSize(), opcode, tid, params, deadline);
        // Only the 'w' phase sends a data phase; other phases go straight to reading.
        if (phase == 'w') {
          UsbPtpCodec.writeData(writer, bulkPacketSize(), opcode, tid, payload, deadline);
        }
        UsbPtpCodec.Result result = stream.receive(phase, opcode, tid, deadline);
        transactions.complete(opcode, result.response);
        return new Reply(result.response, result.data, result.parameters);
      } catch (IOException | RuntimeException failure) {
        // A broken transaction leaves the bulk pipes out of step; the session must be rebuilt.
        eventError = "USB 通信中断，请重连：" + failure.getMessage();
        // close takes a different monitor, so it can run here while commandLock is held.
        close();
        throw failure;
      }
    }
  }

  /** Drains the event containers waiting on the interrupt endpoint. */
  @Override public JSONArray pollEvents() throws Exception {
    JSONArray events = new JSONArray();
    UsbDeviceConnection active = connection;
    UsbEndpoint endpoint = interruptIn;
    if (active == null || endpoint == null) return events;
    // The buffer is at least 32 bytes, even if the endpoint reports a smaller packet size.
    byte[] buffer = new byte[Math.max(32, endpoint.getMaxPacketSize())];
    // Each read has a 1 ms timeout. Polling stops at the first short or failed (negative) read, or
    // after 256 events, so a chatty camera cannot hold the poller forever.
    for (int read; events.length() < 256
        && (read = active.bulkTransfer(endpoint, buffer, buffer.length, 1)) >= UsbPtpCodec.HEADER_SIZE; ) {
      // The declared container length is trusted only up to the bytes actually read.
      int length = (int) Math.min(read, UsbPtpCodec.u32(buffer, 0));
      // A container whose type field is not 4 (the PTP event type), or whose length is below a
      // header, is skipped and reading continues.
      if (UsbPtpCodec.u16(buffer, 4) != 4 || length < UsbPtpCodec.HEADER_SIZE) continue;
      JSONArray params = new JSONArray();
      // At most three 32-bit parameters are taken. A container declaring a header plus 8 bytes
      // yields two.
      for (int offset = UsbPtpCodec.HEADER_SIZE; offset + 4 <= length && params.length() < 3; offset += 4)
        params.put(UsbPtpCodec.u32(buffer, offset));
      events.put(new JSONObject().put("code", UsbPtpCodec.u16(buffer, 6)).put("params", params)
          .put("transaction", UsbPtpCodec.u32(buffer, 8)));
    }
    return events;
  }

  @Override public void close() {
    UsbDeviceConnection active;
    // The swap happens under the instance monitor, so only one concurrent caller gets the live
    // connection and closes it.
    synchronized (this) { active = connection; connection = null; }
    if (active == null) return;
    // A failure to release is ignored so the connection itself is still closed.
    try { active.releaseInterface(ptpInterface); } catch (RuntimeException ignored) {}
    active.close();
  }
}
