package com.talnelor.remote;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): runs the app in its Robolectric host with the licence stand-in,
 * launches MainActivity and writes target/start/screen.png and target/start/texts.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
  /**
   * Native graphics mode is what gives the drawn bitmap real pixels.
   */
  @Test public void start() throws Exception {
    LicenceServerStandIn.ensureRunning();
    AppHost host = new AppHost();
    View window = host.activity.getWindow().getDecorView();
    // Each side is at least 1, because createBitmap rejects a zero width or height, which a window
    // not yet laid out reports.
    Bitmap screen = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()),
        Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(screen));
    File out = new File("target/start");
    // mkdirs leaves an existing directory as it is, so repeated runs overwrite both files.
    out.mkdirs();
    try (FileOutputStream png = new FileOutputStream(new File(out, "screen.png"))) {
      screen.compress(Bitmap.CompressFormat.PNG, 100, png);
    }
    String texts = String.join("\n", MainActivityTest.texts(host.activity));
    Files.write(new File(out, "texts.txt").toPath(), texts.getBytes(StandardCharsets.UTF_8));
    System.out.println(texts);
    // The collected texts are the assertion message, so a failure shows what was on screen.
    assertTrue(texts, texts.contains("遥控"));
    host.close();
  }
}
