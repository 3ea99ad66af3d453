/*
 * Tests for the file page. One test drives the whole app through AppHost and checks that
 * connecting to files first checks the camera's IPv4 address and then asks for activation. The
 * others build a MediaBrowserPage in a bare Activity whose Actions record only thumbnail requests,
 * then feed it replies. page() lists one item so the page asks for its thumbnail. The test then
 * reads private fields by reflection to see whether acceptThumbnail cached, delayed or gave up on
 * each reply, putting a fresh request with the old generation under the same key before each later
 * reply.
 */
package com.talnelor.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {
  @Test public void filePageConnectChecksTheAddressThenTheLicence() {
    AppHost host = new AppHost();
    MainActivityTest.clickText(host.activity, "文件");
    EditText address = (EditText) ActivationTest.find(host.activity.getWindow().getDecorView(), EditText.class);
    // The first octet 300 is above 255, so the address check must fail on the field itself before
    // any connection is tried.
    address.setText("300.1.2.3");
    MainActivityTest.clickText(host.activity, "Wi-Fi 连接文件");
    assertEquals("请输入有效的相机 IPv4 地址", String.valueOf(address.getError()));
    // A valid address passes the first gate, so the licence gate is what stops the connect and its
    // message shows among the activity's texts.
    address.setText("10.20.30.1");
    MainActivityTest.clickText(host.activity, "Wi-Fi 连接文件");
    assertTrue(MainActivityTest.texts(host.activity).toString(),
        String.join("\n", MainActivityTest.texts(host.activity)).contains("请先激活后使用此功能"));
    host.close();
  }

  /**
   * One JPEG listing entry, used both in the page's listing and in every acceptThumbnail call, so
   * each reply matches the item the page asked for.
   */
  static final CameraMediaItem ITEM = new CameraMediaItem(0x10001, 5, "DSC00005.JPG", 4_000_000, "jpg", "image/jpeg", "2026-12-24");
  /**
   * Ids given to requestThumbnail, in call order.
   */
  final List<String> requested = new ArrayList<>();

  MediaBrowserPage page() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    MediaBrowserPage page = new MediaBrowserPage(activity, new MediaBrowserPage.Actions() {
      public void refresh() {}
      public void retryFailed() {}
      public void cancelExport() {}
      public void connectFiles(String cameraIp) {}
      public void export(List<String> ids) {}
      public void preview(String id) {}
      public void openExport(String uri, String mime) {}
      public void networkSettings() {}
      @Override public void requestThumbnail(String id) { requested.add(id); }
    });
    activity.setContentView(page);
    // The page is made active before the listing arrives, and the listing alone is expected to
    // cause exactly one thumbnail request.
    page.setActive(true);
    page.update(new JSONObject().put("connected", true).put("connection_mode", "media")
        .put("media_items", new JSONArray().put(ITEM.toJson())));
    // Runs the work posted to the main thread so the thumbnail request has been made before page()
    // returns.
    ShadowLooper.idleMainLooper();
    return page;
  }

  @SuppressWarnings("unchecked")
  static <T> T field(MediaBrowserPage page, String name) throws Exception {
    Field field = MediaBrowserPage.class.getDeclaredField(name);
    field.setAccessible(true);
    return (T) field.get(page);
  }

  /**
   * A solid 64x48 image compressed at quality 90, so the page gets bytes that really decode; the
   * class's NATIVE graphics mode supplies the real encoder.
   */
  static byte[] jpeg() {
    Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(0xff3366cc);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    return out.toByteArray();
  }

  static void awaitDecoded(LruCache<String, Bitmap> cache, String key) throws InterruptedException {
    // Polls up to 200 times at 10 ms, about 2 s, idling the main looper so a posted result can
    // land; on timeout it returns quietly and the following assert fails.
    for (int i = 0; i < 200 && cache.get(key) == null; i++) { Thread.sleep(10); ShadowLooper.idleMainLooper(); }
  }

  @Test public void thumbnailsAreAcceptedOnlyWhenCurrentAndWithinBounds() throws Exception {
    MediaBrowserPage page = page();
    assertEquals(List.of(ITEM.id), requested);
    Map<String, MediaBrowserPage.ThumbnailRequest> pending = field(page, "pendingThumbnails");
    // Takes the only pending key instead of assuming it equals ITEM.id, because the page chooses
    // its own key.
    String key = pending.keySet().iterator().next();
    MediaBrowserPage.ThumbnailRequest request = pending.get(key);
    // Kept so an outdated reply can be replayed after a new listing starts.
    long generation = request.generation;
    LruCache<String, Bitmap> thumbnails = field(page, "thumbnails");

    page.acceptThumbnail(ITEM, jpeg(), null);
    awaitDecoded(thumbnails, key);
    assertNotNull(thumbnails.get(key));

    // Cleared so later checks see only what the next replies do.
    thumbnails.evictAll();
    pending.put(key, new MediaBrowserPage.ThumbnailRequest(generation));
    // An empty reply is not final: the key gets a retry time instead of a cached bitmap.
    page.acceptThumbnail(ITEM, new byte[0], null);
    assertTrue(((Map<String, Long>) field(page, "thumbnailRetryAfter")).containsKey(key));

    pending.put(key, new MediaBrowserPage.ThumbnailRequest(generation));
    // 2 * 1024 * 1024 + 1 = 2,097,153 bytes, one past 2 MiB; such a reply marks the key
    // unavailable instead of scheduling a retry.
    page.acceptThumbnail(ITEM, new byte[2 * 1024 * 1024 + 1], null);
    assertTrue(((Set<String>) field(page, "unavailableThumbnails")).contains(key));

    // A reply decoded for an older listing is dropped once a new listing has begun.
    page.update(new JSONObject().put("connected", true).put("connection_mode", "media").put("media_listing", true));
    // Called directly with the generation taken before the new listing, so the decode step is
    // skipped and only the generation check decides.
    MediaBrowserPage.applyThumbnail(page, generation, jpeg(), key, request, ITEM);
    ShadowLooper.idleMainLooper();
    assertNull(thumbnails.get(key));
  }
}
