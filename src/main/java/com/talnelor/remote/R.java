package com.talnelor.remote;

public final class R {
  private R() {}

  public static final class string {
    public static int app_name = 0x7f090000;

    private string() {}
  }

  public static final class drawable {
    public static int ic_camera = 0x7f040000;

    private drawable() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f0a0000;
    public static int AppThemeLight = 0x7f0a0001;

    private style() {}
  }
}
