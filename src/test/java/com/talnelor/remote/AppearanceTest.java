/*
 * Checks the canvas colour in day and night modes, and that a sheet on a large tablet is limited
 * to 560 dp wide.
 */
package com.talnelor.remote;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppearanceTest {
  static int canvas(AppHost host) {
    // The canvas is the first child of the content frame. Its background must be a ColorDrawable
    // or the cast fails.
    View root = ((ViewGroup) host.activity.findViewById(android.R.id.content)).getChildAt(0);
    return ((ColorDrawable) root.getBackground()).getColor();
  }

  @Test public void dayAndNightPickTheirPalettes() {
    AppHost day = new AppHost();
    assertEquals(0xfff2f2f5, canvas(day));
    day.close();
    // Adds the night qualifier, so only hosts built after this line get the night palette.
    RuntimeEnvironment.setQualifiers("+night");
    AppHost night = new AppHost();
    assertEquals(0xff000000, canvas(night));
    night.close();
  }

  @Test @Config(qualifiers = "sw800dp-w800dp-h1200dp-port")
  public void sheetsStayNarrowOnTablets() {
    AppHost host = new AppHost();
    MainActivityTest.clickText(host.activity, "连接");
    float density = host.activity.getResources().getDisplayMetrics().density;
    // The expected width is the 560 dp limit converted to pixels with the screen density, not the
    // full 800 dp.
    assertEquals(Math.round(560 * density), ShadowDialog.getLatestDialog().getWindow().getAttributes().width);
    host.close();
  }
}
