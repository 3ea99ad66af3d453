/*
 * Runs the full app over Wi-Fi against WifiCameraStandIn, started once for the class at the
 * address in the camera.ip system property and closed after every test has run. Each test acts
 * through the connect sheet with sheetAction and then polls snapshotState with await. The first
 * test connects by PC remote, then checks live preview, the histogram, pause and resume, the
 * licence gate on the shutter, and disconnect. The second covers discovery, switching to
 * smartphone remote and ending the session from the notification.
 */
package com.talnelor.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The app on Wi-Fi against the camera stand-in; runs inside the network namespace that .ci/run makes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WifiCameraTest {
  /**
   * Null when the property is not set.
   */
  static final String CAMERA = System.getProperty("camera.ip");
  static WifiCameraStandIn camera;

  @BeforeClass public static void camera() throws Exception { camera = new WifiCameraStandIn(CAMERA); }

  @AfterClass public static void stop() throws Exception { camera.close(); }

  static JSONObject sheetAction(AppHost host, String ip, String action) throws Exception {
    return sheetAction(host, ip, action, true);
  }

  static JSONObject sheetAction(AppHost host, String ip, String action, boolean settle) throws Exception {
    // Read before any click so settle can tell the new outcome from an older error.
    String previous = host.camera().snapshotState().optString("error");
    MainActivityTest.clickText(host.activity, "连接");
    View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    ((EditText) ActivationTest.find(sheet, EditText.class)).setText(ip);
    ActivationTest.clickTile(sheet, action);
    ShadowLooper.idleMainLooper();
    host.deliverStartedServices();
    // With settle false it returns null at once; the caller then polls for the state it expects.
    return settle ? host.settle(previous) : null;
  }

  static void await(BooleanSupplier done) throws InterruptedException {
    // Up to 500 polls 20 ms apart, about 10 s, idling the main looper each time; on timeout it
    // returns quietly, so each await is followed by an assert.
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) { Thread.sleep(20); ShadowLooper.idleMainLooper(); }
  }

  @Test public void connectByIpShowsLiveViewAndControlsReachTheLicenceCheck() throws Exception {
    AppHost host = new AppHost();
    JSONObject state = sheetAction(host, CAMERA, "电脑遥控");
    assertTrue(state.toString(), state.optBoolean("connected"));
    assertEquals("pc_remote", state.optString("connection_service"));
    assertTrue(state.getJSONArray("properties").length() >= 2);
    PreviewView preview = (PreviewView) ActivationTest.find(host.activity.getWindow().getDecorView(), PreviewView.class);
    // createBitmap throws IllegalArgumentException for a zero width or height, so the preview must
    // already be laid out here.
    android.graphics.Bitmap screen = android.graphics.Bitmap.createBitmap(
        preview.getWidth(), preview.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
    // The view is drawn into the bitmap on every poll before hasFrame is read; if no frame
    // arrives, the assert below reports the decode error.
    await(() -> { preview.draw(new android.graphics.Canvas(screen)); return preview.hasFrame(); });
    assertTrue(preview.getDecodeError(), preview.hasFrame());
    preview.setHistogramEnabled(true);
    await(() -> preview.getHistogramStats() != null && preview.getHistogramStats().sampleCount > 0);
    assertNotNull(preview.getHistogramStats());

    MainActivityTest.clickText(host.activity, "暂停预览");
    await(() -> !host.camera().snapshotState().optBoolean("preview"));
    assertFalse(host.camera().snapshotState().optBoolean("preview"));
    MainActivityTest.clickText(host.activity, "继续预览");
    await(() -> host.camera().snapshotState().optBoolean("preview"));
    assertTrue(host.camera().snapshotState().optBoolean("preview"));

    View shutter = ActivationTest.find(host.activity.getWindow().getDecorView(), ShutterButton.class);
    shutter.performClick();
    ShadowLooper.idleMainLooper();
    // Without activation the shutter only shows the licence message.
    assertTrue(MainActivityTest.texts(host.activity).contains("请先激活后使用此功能"));

    sheetAction(host, CAMERA, "断开", false);
    await(() -> !host.camera().snapshotState().optBoolean("connected"));
    assertFalse(host.camera().snapshotState().optBoolean("connected"));
    host.close();
  }

  @Test public void smartphoneRemoteAndDiscovery() throws Exception {
    AppHost host = new AppHost();
    // An empty address with the discovery tile; the found address is then read from discovered_ip.
    sheetAction(host, "", "搜索相机", false);
    await(() -> !host.camera().snapshotState().optString("discovered_ip").isEmpty());
    assertEquals(CAMERA, host.camera().snapshotState().optString("discovered_ip"));
    assertEquals("pc_remote", sheetAction(host, CAMERA, "电脑遥控").optString("connection_service"));
    sheetAction(host, CAMERA, "智能手机遥控", false); // switches the session: the camera is not recording
    await(() -> "smartphone".equals(host.camera().snapshotState().optString("connection_service")));
    JSONObject state = host.camera().snapshotState();
    assertTrue(state.toString(), state.optBoolean("connected"));
    assertEquals("smartphone", state.optString("connection_service"));

    // The notification's 断开 action ends the session.
    android.app.Notification shown = org.robolectric.Shadows.shadowOf(
        host.app.getSystemService(android.app.NotificationManager.class)).getNotification(1001);
    // The first action's saved intent goes straight to the service's onStartCommand, with start id
    // 9, rather than through the PendingIntent.
    host.session.onStartCommand(org.robolectric.Shadows.shadowOf(shown.actions[0].actionIntent).getSavedIntent(), 0, 9);
    await(() -> !host.camera().snapshotState().optBoolean("connected"));
    assertFalse(host.camera().snapshotState().optBoolean("connected"));
    host.close();
  }
}
