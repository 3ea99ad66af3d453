/*
 * Checks MainActivity through what it shows. texts gathers visible text, and find and clickText
 * locate and press views by label; other test classes reuse these helpers. The tests cover page
 * switching, an invalid camera address, and how the activation prompt gives way once a session
 * runs.
 */
package com.talnelor.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  static List<String> texts(View view, List<String> out) {
    // A view that is not visible hides its whole subtree, since its children are never visited.
    if (view.getVisibility() != View.VISIBLE) return out;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0)
      out.add(((TextView) view).getText().toString());
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    return out;
  }

  static List<String> texts(MainActivity activity) {
    // The main looper is idled first so posted updates appear in the result.
    ShadowLooper.idleMainLooper();
    return texts(activity.getWindow().getDecorView(), new ArrayList<>());
  }

  @Test public void startsOnTheRemotePageAndSwitchesPages() {
    AppHost host = new AppHost();
    MainActivity activity = host.activity;
    List<String> remote = texts(activity);
    assertTrue(remote.toString(), remote.contains("连接") && remote.contains("遥控") && remote.contains("文件"));
    clickText(activity, "文件");
    assertTrue(texts(activity).toString(), texts(activity).contains("查看相机文件"));
    clickText(activity, "定位");
    assertTrue(texts(activity).toString(), texts(activity).contains("自动后台同步"));
    host.close();
  }

  @Test public void anInvalidCameraAddressShowsItsError() {
    AppHost host = new AppHost();
    clickText(host.activity, "连接");
    View sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
    android.widget.EditText address = (android.widget.EditText) ActivationTest.find(sheet, android.widget.EditText.class);
    // The last octet is above 255, so the address must be rejected on the field.
    address.setText("10.0.0.256");
    ActivationTest.clickTile(sheet, "电脑遥控");
    assertEquals("无效 IPv4 地址", String.valueOf(address.getError()));
    host.close();
  }

  @Test public void appMessagesStayOverTheSessionsUntilTheNextAction() throws Exception {
    AppHost host = new AppHost();
    clickText(host.activity, "对焦");
    // A gated control shows the activation prompt before any session exists.
    assertTrue(texts(host.activity).contains("请先激活后使用此功能"));
    clickText(host.activity, "连接");
    View sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
    ((android.widget.EditText) ActivationTest.find(sheet, android.widget.EditText.class)).setText("10.0.0.5");
    ActivationTest.clickTile(sheet, "智能手机遥控");
    Thread.sleep(1500); // the session publishes its state every second
    // After a session starts and publishes its state, the prompt must be gone.
    assertFalse(texts(host.activity).contains("请先激活后使用此功能"));
    clickText(host.activity, "连接");
    ActivationTest.clickTile(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "USB 连接");
    Thread.sleep(1500);
    // With no USB camera attached, the session must report that none was found.
    assertTrue(texts(host.activity).contains("未找到 USB 相机，请检查 OTG 数据线"));
    host.close();
  }

  static void clickText(MainActivity activity, String label) {
    View view = find(activity.getWindow().getDecorView(), label);
    // Fails, with the label as the message, when no view matches or the match has no click
    // listener, since performClick then returns false.
    assertEquals(label, true, view != null && view.performClick());
    ShadowLooper.idleMainLooper();
  }

  static View find(View view, String label) {
    if (view.getVisibility() != View.VISIBLE) return null;
    // A TextView matches only on its exact text. contentEquals compares the CharSequence without
    // converting it to a String first.
    if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) return view;
    // A missing description becomes the text "null", which matches no real label.
    String description = String.valueOf(view.getContentDescription());
    // A clickable view also matches when its content description equals the label or starts with
    // the label and a full-width comma, so a description may add text after the label.
    if ((description.equals(label) || description.startsWith(label + "，")) && view.isClickable()) return view;
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = find(((ViewGroup) view).getChildAt(i), label);
        if (found != null) return found;
      }
    return null;
  }
}
