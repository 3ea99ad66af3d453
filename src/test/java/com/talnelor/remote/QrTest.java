package com.talnelor.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkProperties;
import android.net.RouteInfo;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrTest {
  static final String CODE = "W01:S:AbC123;C:ZV-E10;P:secret99;;";

  static RGBLuminanceSource image(String text) throws Exception {
    BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
    int[] pixels = new int[240 * 240];
    for (int y = 0; y < 240; y++)
      for (int x = 0; x < 240; x++) pixels[y * 240 + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
    return new RGBLuminanceSource(240, 240, pixels);
  }

  @Test public void decoderReadsAGeneratedQrAndNothingFromABlankImage() throws Exception {
    assertEquals(CODE, new CameraQrDecoder().decode(image(CODE)).getText());
    assertNull(new CameraQrDecoder().decode(new RGBLuminanceSource(64, 64, new int[64 * 64])));
  }

  @Test public void wifiCodesFollowTheCamerasRules() {
    CameraWifiQr parsed = CameraWifiQr.parse(CODE);
    assertEquals("DIRECT-AbC123:ZV-E10", parsed.ssid);
    assertEquals("secret99", parsed.password);
    assertEquals("p;w\\d1234", CameraWifiQr.parse("WIFI:T:WPA;S:DIRECT-AbC123:ZV-E10;P:p\\;w\\\\d1234;;").password);
    for (String refused : new String[] {"W01:S:AbC123;C:A7C;P:secret99", "WIFI:T:WEP;S:DIRECT-AbC123:ZV-E10;P:secret99",
        "WIFI:T:WPA;S:Home;P:secret99", "W01:S:AbC123;C:ZV-E10;P:short", "W01:S:AbC123;S:AbC124;C:ZV-E10;P:secret99",
        "https://example.com"})
      assertThrows(refused, IllegalArgumentException.class, () -> CameraWifiQr.parse(refused));
    assertThrows(IllegalArgumentException.class,
        () -> CameraWifiQr.parse("WIFI:T:WPA;S:DIRECT-AbC123:ZV-E10;P:secret99;H:true;;"));
  }

  @Test public void scanJoinsTheCameraHotspotThenConnects() throws Exception {
    AppHost host = new AppHost();
    MainActivityTest.clickText(host.activity, "连接");
    ActivationTest.clickTile(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "扫码连接");
    Intent scan = shadowOf(host.activity).getNextStartedActivityForResult().intent;
    assertEquals(CameraQrScanActivity.class.getName(), scan.getComponent().getClassName());
    shadowOf(host.activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", CODE));
    ShadowLooper.idleMainLooper();
    ConnectivityManager connectivity = host.app.getSystemService(ConnectivityManager.class);
    LinkProperties link = new LinkProperties();
    link.setInterfaceName("wlan0");
    link.addRoute(new RouteInfo(new IpPrefix("0.0.0.0/0"), InetAddress.getByName("10.20.30.1"), "wlan0",
        RouteInfo.RTN_UNICAST));
    for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
      callback.onLinkPropertiesChanged(connectivity.getActiveNetwork(), link);
    ShadowLooper.idleMainLooper();
    Intent session = shadowOf(host.app).getNextStartedService();
    while (session != null && !session.hasExtra(CameraSessionService.EXTRA_HOST))
      session = shadowOf(host.app).getNextStartedService();
    assertEquals("10.20.30.1", session.getStringExtra(CameraSessionService.EXTRA_HOST));
    assertTrue(session.getBooleanExtra(CameraSessionService.EXTRA_SMARTPHONE_REMOTE, false));
    host.close();
  }
}
