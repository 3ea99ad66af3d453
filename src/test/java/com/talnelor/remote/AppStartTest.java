package com.talnelor.remote;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  @Test public void appNameResolves() {
    assertEquals("相机遥控", RuntimeEnvironment.getApplication().getString(R.string.app_name));
  }
}
