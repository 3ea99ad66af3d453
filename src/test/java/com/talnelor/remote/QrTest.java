/*
 * Covers the QR path three ways: CameraQrDecoder on a generated image and on a blank one,
 * CameraWifiQr.parse on accepted and refused texts, and a full scan. In the full scan a
 * Robolectric camera preview feeds CameraQrScanActivity a frame holding the code. The scan
 * screen's result then makes the app start CameraSessionService for the hotspot's gateway. That
 * test fakes each system step in turn: camera permission and info, the preview surface, preview
 * frames, the activity result and a link with a default route. It ends by checking that recreating
 * the activity starts no second session.
 */
package com.talnelor.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkProperties;
import android.net.RouteInfo;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.R;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.journeyapps.barcodescanner.camera.CameraManager;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrTest {
  /**
   * A W01 code: parse joins S:AbC123 and C:ZV-E10 into the SSID "DIRECT-AbC123:ZV-E10" and takes P
   * as the password.
   */
  static final String CODE = "W01:S:AbC123;C:ZV-E10;P:secret99;;";

  /**
   * Renders the 240x240 module matrix as opaque black on white ARGB; RGBLuminanceSource turns that
   * into luminance, used both as decoder input and as the source of the preview frame.
   */
  static RGBLuminanceSource image(String text) throws Exception {
    BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
    int[] pixels = new int[240 * 240];
    for (int y = 0; y < 240; y++)
      for (int x = 0; x < 240; x++) pixels[y * 240 + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
    return new RGBLuminanceSource(240, 240, pixels);
  }

  @Test public void decoderReadsAGeneratedQrAndNothingFromABlankImage() throws Exception {
    assertEquals(CODE, new CameraQrDecoder().decode(image(CODE)).getText());
    // An array of zeros is one uniform image with no code, for which decode gives null rather than
    // throwing.
    assertNull(new CameraQrDecoder().decode(new RGBLuminanceSource(64, 64, new int[64 * 64])));
  }

  @Test public void wifiCodesFollowTheCamerasRules() {
    CameraWifiQr parsed = CameraWifiQr.parse(CODE);
    assertEquals("DIRECT-AbC123:ZV-E10", parsed.ssid);
    assertEquals("secret99", parsed.password);
    // In the WIFI: format a backslash escapes ; and \, so the code text p\;w\\d1234 (written with
    // doubled backslashes in Java) parses to p;w\d1234.
    assertEquals("p;w\\d1234", CameraWifiQr.parse("WIFI:T:WPA;S:DIRECT-AbC123:ZV-E10;P:p\\;w\\\\d1234;;").password);
    // Each differs from an accepted code in one way: another model, WEP, an SSID without the
    // DIRECT- prefix, a five-letter password, a second S field, or no Wi-Fi format at all; the
    // code itself is the failure message.
    for (String refused : new String[] {"W01:S:AbC123;C:A7C;P:secret99", "WIFI:T:WEP;S:DIRECT-AbC123:ZV-E10;P:secret99",
        "WIFI:T:WPA;S:Home;P:secret99", "W01:S:AbC123;C:ZV-E10;P:short", "W01:S:AbC123;S:AbC124;C:ZV-E10;P:secret99",
        "https://example.com"})
      assertThrows(refused, IllegalArgumentException.class, () -> CameraWifiQr.parse(refused));
    // An otherwise valid WPA code is refused once it carries the hidden-network flag.
    assertThrows(IllegalArgumentException.class,
        () -> CameraWifiQr.parse("WIFI:T:WPA;S:DIRECT-AbC123:ZV-E10;P:secret99;H:true;;"));
  }

  @Test public void scanJoinsTheCameraHotspotThenConnects() throws Exception {
    AppHost host = new AppHost();
    MainActivityTest.clickText(host.activity, "连接");
    ActivationTest.clickTile(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "扫码连接");
    // The same intent later starts the scan screen and receives its result, so the result reaches
    // the request the app made.
    Intent scan = shadowOf(host.activity).getNextStartedActivityForResult().intent;
    // The scan screen on the phone's back camera, whose preview shows the camera's QR code.
    shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
    ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    Activity screen = Robolectric.buildActivity(CameraQrScanActivity.class, scan).setup().get();
    BarcodeView barcode = ((DecoratedBarcodeView) screen.findViewById(R.id.zxing_barcode_scanner)).getBarcodeView();
    ActivationTest.await(() -> String.valueOf(barcode.getFramingRect()), "null");
    SurfaceView surface = (SurfaceView) barcode.getChildAt(0);
    ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
    // The callbacks are invoked by hand with the view's own size; this is what lets the scanner
    // start its preview.
    for (SurfaceHolder.Callback callback : holder.getCallbacks())
      callback.surfaceChanged(holder, 0, surface.getWidth(), surface.getHeight());
    ActivationTest.await(() -> String.valueOf(barcode.isPreviewActive()), "false");
    // The camera manager is reached by reflection to get the underlying Camera, whose shadow can
    // then deliver preview frames.
    Method manager = CameraInstance.class.getDeclaredMethod("getCameraManager");
    manager.setAccessible(true);
    Camera camera = ((CameraManager) manager.invoke(barcode.getCameraInstance())).getCamera();
    Camera.Size size = camera.getParameters().getPreviewSize();
    // Frames use the NV21 layout, a luminance plane of width*height bytes followed by half as many
    // chroma bytes; a 640x480 preview would need 307200 + 153600 = 460800 bytes.
    byte[] frame = new byte[size.width * size.height * 3 / 2];
    RGBLuminanceSource code = image(CODE);
    byte[] luminance = code.getMatrix();
    // White luminance and neutral 0x80 chroma, so only the copied code carries any detail.
    Arrays.fill(frame, 0, size.width * size.height, (byte) 0xff);
    Arrays.fill(frame, size.width * size.height, frame.length, (byte) 0x80);
    // Copies each 240-byte row of the code into the centre of the frame; the preview must be at
    // least 240 pixels in each direction, or the offsets go negative or past the end.
    for (int y = 0; y < code.getHeight(); y++)
      System.arraycopy(luminance, y * code.getWidth(), frame,
          (y + (size.height - code.getHeight()) / 2) * size.width + (size.width - code.getWidth()) / 2, code.getWidth());
    // Up to 100 frames, 20 ms apart, stopping as soon as the scan screen has set a result.
    for (int i = 0; i < 100 && shadowOf(screen).getResultIntent() == null; i++) {
      shadowOf(camera).invokePreviewCallback(frame);
      Thread.sleep(20);
      ShadowLooper.idleMainLooper();
    }
    // Hands the scan screen's result to the main activity, as the system would when that screen
    // finishes.
    shadowOf(host.activity).receiveResult(scan, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    ShadowLooper.idleMainLooper();
    ConnectivityManager connectivity = host.app.getSystemService(ConnectivityManager.class);
    LinkProperties link = new LinkProperties();
    link.setInterfaceName("wlan0");
    link.addRoute(new RouteInfo(new IpPrefix("0.0.0.0/0"), InetAddress.getByName("10.20.30.1"), "wlan0",
        RouteInfo.RTN_UNICAST));
    // Every registered network callback is told about this link on the active network.
    for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
      callback.onLinkPropertiesChanged(connectivity.getActiveNetwork(), link);
    ShadowLooper.idleMainLooper();
    Intent session = shadowOf(host.app).getNextStartedService();
    // Skips services started without a host; if none had one, session is null and the assert below
    // throws.
    while (session != null && !session.hasExtra(CameraSessionService.EXTRA_HOST))
      session = shadowOf(host.app).getNextStartedService();
    assertEquals("10.20.30.1", session.getStringExtra(CameraSessionService.EXTRA_HOST));
    assertTrue(session.getBooleanExtra(CameraSessionService.EXTRA_SMARTPHONE_REMOTE, false));
    // The hotspot stays joined; the app's window made again starts no second camera session.
    while (shadowOf(host.app).getNextStartedService() != null) { }
    host.controller.recreate();
    ShadowLooper.idleMainLooper();
    for (Intent started; (started = shadowOf(host.app).getNextStartedService()) != null; )
      assertFalse(started.hasExtra(CameraSessionService.EXTRA_HOST));
    host.close();
  }
}
