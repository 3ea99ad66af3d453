// Stand-in for a camera on USB (a device that is not here): replaces Robolectric's
// UsbDeviceConnection shadow, whose bulk reads return nothing, with PTP-over-USB framing around
// CameraStandIn. Commands and data arrive on bulk OUT; data and responses leave on bulk IN.
// device() builds the USB device descriptor of a still-image (PTP) camera.
package com.talnelor.remote;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class UsbCameraShadow extends ShadowUsbDeviceConnection {
  /** The camera behind every opened connection. */
  public static volatile CameraStandIn camera = new CameraStandIn("ZV-E10");

  private final ByteArrayOutputStream received = new ByteArrayOutputStream();
  private final ByteArrayOutputStream replies = new ByteArrayOutputStream();
  private byte[] pending = new byte[0];
  private int pendingOffset;
  private byte[] command;

  /** A USB device with one interface of the given class, with bulk in/out and interrupt in. */
  public static UsbDevice device(String name, int interfaceClass) {
    UsbInterface ptp = new UsbInterface(0, 0, "PTP", interfaceClass, 1, 1);
    ptp.setEndpoints(new Parcelable[] {
        new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
        new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
        new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 8)});
    UsbConfiguration configuration = new UsbConfiguration(1, "camera", 0, 250);
    configuration.setInterfaces(new Parcelable[] {ptp});
    return new UsbDevice.Builder(name, 0x054c, 0x0994, 0, 0, 0, "Sony", "ZV-E10", "1.00",
        new UsbConfiguration[] {configuration}, "0001", false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Default());
  }

  /**
   * Always true here; the platform call returns false when the interface cannot be claimed.
   */
  @Implementation
  protected boolean claimInterface(UsbInterface intf, boolean force) { return true; }

  @Implementation
  protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
    return bulkTransfer(endpoint, buffer, 0, length, timeout);
  }

  @Implementation
  protected synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
    if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
      received.write(buffer, offset, length);
      containers();
      return length;
    }
    // Returns -1 at once, where the platform call waits up to the timeout before failing.
    if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) return -1; // no events queued
    if (pendingOffset == pending.length) {
      pending = replies.toByteArray(); pendingOffset = 0; replies.reset();
    }
    // With no reply queued this returns 0 at once, ignoring the timeout, where the platform call
    // waits and then returns a negative value.
    int count = Math.min(length, Math.min(endpoint.getMaxPacketSize() * 128, pending.length - pendingOffset));
    System.arraycopy(pending, pendingOffset, buffer, offset, count);
    pendingOffset += count;
    return count;
  }

  /** Takes each whole container from what the host sent and answers commands when complete. */
  private void containers() {
    byte[] bytes = received.toByteArray();
    int at = 0;
    while (bytes.length - at >= 12) {
      int length = (int) UsbPtpCodec.u32(bytes, at);
      if (bytes.length - at < length) break;
      byte[] container = Arrays.copyOfRange(bytes, at, at + length);
      at += length;
      int type = UsbPtpCodec.u16(container, 4), opcode = UsbPtpCodec.u16(container, 6);
      if (type == UsbPtpCodec.COMMAND) {
        command = container;
        if (!CameraStandIn.receivesData(opcode)) answer(new byte[0]);
      } else if (type == UsbPtpCodec.DATA && command != null) {
        answer(Arrays.copyOfRange(container, 12, container.length));
      }
    }
    received.reset();
    received.write(bytes, at, bytes.length - at);
  }

  private void answer(byte[] data) {
    int opcode = UsbPtpCodec.u16(command, 6);
    long transaction = UsbPtpCodec.u32(command, 8);
    long[] params = new long[(command.length - 12) / 4];
    for (int i = 0; i < params.length; i++) params[i] = UsbPtpCodec.u32(command, 12 + 4 * i);
    command = null;
    CameraStandIn.Result result = camera.handle(opcode, params, data);
    if (result.data != null) container(UsbPtpCodec.DATA, opcode, transaction, result.data);
    container(UsbPtpCodec.RESPONSE, result.code, transaction, new byte[0]);
  }

  private void container(int type, int code, long transaction, byte[] payload) {
    byte[] header = new byte[12];
    UsbPtpCodec.put32(header, 0, 12 + payload.length);
    UsbPtpCodec.put16(header, 4, type);
    UsbPtpCodec.put16(header, 6, code);
    UsbPtpCodec.put32(header, 8, transaction);
    replies.writeBytes(header);
    replies.writeBytes(payload);
  }
}
