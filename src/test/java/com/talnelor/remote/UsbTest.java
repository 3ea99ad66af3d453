/*
 * Drives USB through the connect sheet, using Robolectric's UsbManager shadow and devices from
 * UsbCameraShadow, and checks the controller's state and error messages. One test also builds a
 * second UsbLiveViewPump on the connected camera and checks that closing and restarting it while a
 * read waits leaves one read loop. Another throws malformed PTP containers at
 * UsbPtpCodec.Stream.receive and calls a transport that has no connection.
 */
package com.talnelor.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UsbTest {
  static JSONObject connectUsb(AppHost host, UsbDevice device, boolean permitted) throws Exception {
    // The error is read before connecting and passed to settle, so settle can tell the new outcome
    // from an older error.
    String previous = host.camera().snapshotState().optString("error");
    shadowOf(host.app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, permitted);
    MainActivityTest.clickText(host.activity, "连接");
    ActivationTest.clickTile(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "USB 连接");
    if (!permitted) // The system's permission dialog answers "deny".
      host.app.sendBroadcast(new Intent("com.talnelor.remote.USB_PERMISSION")
          .setPackage(host.app.getPackageName()).putExtra(UsbManager.EXTRA_DEVICE, device)
          .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
    // Runs the clicks and the permission broadcast on the main looper before the started services
    // are delivered.
    org.robolectric.shadows.ShadowLooper.idleMainLooper();
    host.deliverStartedServices();
    return host.settle(previous);
  }

  @Test public void usbConnectFromTheConnectSheetReachesTheCamera() throws Exception {
    AppHost host = new AppHost();
    // A device built with 6 reaches the camera, while one built with 8 is refused with the
    // wrong-interface message.
    JSONObject state = connectUsb(host, UsbCameraShadow.device("/dev/bus/usb/001/002", 6), true);
    assertTrue(state.toString(), state.optBoolean("connected"));
    assertEquals("ZV-E10", state.getJSONObject("info").optString("model"));
    assertEquals(3, state.getJSONArray("properties").length());
    WifiCameraTest.await(() -> host.camera().snapshotState().optDouble("preview_fps") > 0);
    state = host.camera().snapshotState();
    assertEquals(state.toString(), "实时取景已就绪", state.optString("message"));
    assertEquals("", state.optString("error"));
    // A pump closed and started again while its read waits in the camera call keeps one read loop.
    java.lang.reflect.Field field = CameraController.class.getDeclaredField("camera");
    field.setAccessible(true);
    SonyCamera camera = (SonyCamera) field.get(host.camera());
    List<Thread> threads = new CopyOnWriteArrayList<>();
    // Every thread the pump's executor makes is recorded, so the test can see when one of them
    // blocks.
    ScheduledExecutorService owner = Executors.newScheduledThreadPool(2, task -> {
      Thread thread = new Thread(task);
      threads.add(thread);
      return thread;
    });
    UsbLiveViewPump pump = new UsbLiveViewPump(camera, owner);
    // inside counts onFrame calls running at once, most keeps the peak of that count and frames
    // keeps the total.
    AtomicInteger inside = new AtomicInteger(), most = new AtomicInteger(), frames = new AtomicInteger();
    LiveViewPump.Listener counter = new LiveViewPump.Listener() {
      @Override public void onFrame(byte[] data, long sequence, long receivedAtNs) {
        most.accumulateAndGet(inside.incrementAndGet(), Math::max);
        // The 10 ms pause widens the window in which a second read loop would overlap this call.
        try { Thread.sleep(10); } catch (InterruptedException ignored) { }
        inside.decrementAndGet();
        frames.incrementAndGet();
      }
      @Override public void onError(String message) { }
    };
    // While the test holds the camera's monitor, the loop waits up to 500 * 5 ms = 2.5 s for one
    // pump thread to show BLOCKED on entering a monitor. The pump is then closed and started again
    // while that read still waits.
    synchronized (camera) {
      pump.start(counter);
      for (int i = 0; i < 500 && threads.stream().noneMatch(t -> t.getState() == Thread.State.BLOCKED); i++)
        Thread.sleep(5);
      pump.close();
      pump.start(counter);
    }
    WifiCameraTest.await(() -> frames.get() >= 20);
    pump.close();
    owner.shutdown();
    // A peak of 1 across at least 20 frames means frame callbacks never overlapped after the
    // restart.
    assertEquals(1, most.get());
    host.close();
  }

  @Test public void wrongInterfaceAndRefusedPermissionShowTheControllersMessages() throws Exception {
    AppHost host = new AppHost();
    JSONObject state = connectUsb(host, UsbCameraShadow.device("/dev/bus/usb/001/003", 8), true);
    assertTrue(state.optString("error"), state.optString("error").startsWith("当前 USB 接口不是 Sony 电脑遥控"));
    // Removed so the next connect sees only the new device.
    shadowOf(host.app.getSystemService(UsbManager.class)).removeUsbDevice(
        host.app.getSystemService(UsbManager.class).getDeviceList().get("/dev/bus/usb/001/003"));
    state = connectUsb(host, UsbCameraShadow.device("/dev/bus/usb/001/004", 6), false);
    assertTrue(state.optString("error"), state.optString("error").startsWith("尚未获得 USB 相机访问权限"));
    host.close();
  }

  /**
   * A 12-byte header with a 32-bit total length at 0, a 16-bit type at 4, a 16-bit code at 6 and a
   * 32-bit transaction id at 8; container(3, 0x2001, 7, 0) is 12 bytes and declares length 12.
   */
  static byte[] container(int type, int code, long transaction, int payload) {
    byte[] frame = new byte[12 + payload];
    UsbPtpCodec.put32(frame, 0, frame.length);
    UsbPtpCodec.put16(frame, 4, type);
    UsbPtpCodec.put16(frame, 6, code);
    UsbPtpCodec.put32(frame, 8, transaction);
    return frame;
  }

  static UsbPtpCodec.Stream stream(byte[] bytes) {
    // Every read copies the whole array into the buffer and returns its length, ignoring the
    // deadline; the buffer must hold at least that many bytes.
    return new UsbPtpCodec.Stream((buffer, deadline) -> {
      System.arraycopy(bytes, 0, buffer, 0, bytes.length);
      return bytes.length;
    });
  }

  @Test public void codecAndTransportRefuseBrokenExchanges() {
    long later = System.nanoTime() + 1_000_000_000L;
    // Each reply is wrong in one field against what receive asks for: transaction 7 for 8, code
    // 0x1002 for operation 0x1001, a bare type 3 container when 'r' is asked, and code 0x1234.
    assertThrows(IOException.class, () -> stream(container(3, 0x2001, 7, 0)).receive('n', 0x1001, 8, later));
    assertThrows(IOException.class, () -> stream(container(2, 0x1002, 1, 4)).receive('r', 0x1001, 1, later));
    assertThrows(IOException.class, () -> stream(container(3, 0x2001, 1, 0)).receive('r', 0x1001, 1, later));
    assertThrows(IOException.class, () -> stream(container(3, 0x1234, 1, 0)).receive('n', 0x1001, 1, later));
    // A reader that never returns bytes, with a deadline 1 ms ahead: receive must give up with
    // SocketTimeoutException instead of looping.
    assertThrows(SocketTimeoutException.class, () -> new UsbPtpCodec.Stream((buffer, deadline) -> 0)
        .receive('n', 0x1001, 1, System.nanoTime() + 1_000_000L));
    // Six parameters are refused; a PTP operation carries at most five.
    assertThrows(IllegalArgumentException.class, () -> UsbPtpCodec.validate('n', 0x1001, new long[6], new byte[0]));
    // Built with null as its first argument, so call has no connection to use and must fail with
    // IOException.
    PtpUsbTransport closed = new PtpUsbTransport(null, UsbCameraShadow.device("/dev/bus/usb/001/005", 6));
    assertThrows(IOException.class, () -> closed.call('n', 0x1002, 1));
  }
}
