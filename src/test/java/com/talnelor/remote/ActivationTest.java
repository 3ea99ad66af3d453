/*
 * Drives the activation sheet against LicenceServerStandIn. online fakes a validated internet
 * connection, the helpers find views and click tiles, and await polls while the UI updates. The
 * test checks the empty-order prompt, the refusal text for an activation, the feedback length
 * check, and the refusal text for a submitted feedback.
 */
package com.talnelor.remote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
  static final String REFUSED = "请求未完成，请核对信息或稍后重试";

  /**
   * Gives the active network validated internet capability, so code that checks connectivity sees
   * the device as online.
   */
  static void online(AppHost host) {
    ConnectivityManager connectivity = host.app.getSystemService(ConnectivityManager.class);
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
  }

  static String await(Supplier<String> value, String initial) throws InterruptedException {
    // Polls up to 300 times at 50 ms, about 15 s, while the value still equals initial. It idles
    // the main looper each round so posted UI updates land. It returns the last value even if
    // nothing changed, letting the assertion report it.
    for (int i = 0; i < 300 && initial.equals(value.get()); i++) {
      Thread.sleep(50);
      ShadowLooper.idleMainLooper();
    }
    return value.get();
  }

  @Test public void orderJobsReachTheRefusingLicenceServer() throws Exception {
    LicenceServerStandIn.ensureRunning();
    AppHost host = new AppHost();
    online(host);
    MainActivityTest.clickText(host.activity, "激活");
    Dialog sheet = ShadowDialog.getLatestDialog();
    View root = sheet.getWindow().getDecorView();
    // The first TextView and the first EditText in depth-first order are taken as the status line
    // and the order field.
    TextView status = (TextView) find(root, TextView.class);
    EditText order = (EditText) find(root, EditText.class);
    clickTile(root, "查询订单");
    assertEquals("请输入订单号", await(() -> status.getText().toString(), status.getText().toString()));
    order.setText("A1001");
    clickTile(root, "激活");
    assertEquals(REFUSED, await(() -> status.getText().toString(), "请输入订单号"));

    clickTile(root, "问题反馈");
    View feedback = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    EditText input = (EditText) find(feedback, EditText.class);
    input.setText("");
    MainActivityTest.find(feedback, "提交反馈").performClick();
    // The result line is the fourth child of the input's parent.
    TextView result = (TextView) ((android.view.ViewGroup) input.getParent()).getChildAt(3);
    assertEquals("请输入 1～150 字的反馈", result.getText().toString());
    input.setText("取景画面没有显示");
    MainActivityTest.find(feedback, "提交反馈").performClick();
    // The wait starts from the in-progress text. The expected text adds a note that the content is
    // kept for a retry.
    assertEquals(REFUSED + "，内容已保留，可稍后重试。", await(() -> result.getText().toString(), "正在提交…"));
    host.close();
  }

  static void clickTile(View root, String label) {
    // A label is often plain text inside a tile, so the search climbs to the nearest clickable
    // ancestor, which may be the label itself.
    View tile = MainActivityTest.find(root, label);
    while (!tile.isClickable()) tile = (View) tile.getParent();
    tile.performClick();
  }

  /**
   * Searches depth-first, root first, and returns the first view of the type or null. Unlike
   * MainActivityTest.find, it does not skip hidden views.
   */
  static View find(View view, Class<?> type) {
    if (type.isInstance(view)) return view;
    if (view instanceof android.view.ViewGroup)
      for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
        View found = find(((android.view.ViewGroup) view).getChildAt(i), type);
        if (found != null) return found;
      }
    return null;
  }
}
