/*
 * Covers the location page and location packet encoding. The first test bonds one named device and
 * picks it through the device sheet. Without activation, both the page and the toggle must show
 * the activation prompt, and the location service must stay disabled. The second test checks a
 * packet's size, length header, scaled coordinates, time bytes and offset fields, and which inputs
 * are refused.
 */
package com.talnelor.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.widget.Switch;

import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
  @Test public void locationPageChoosesADeviceAndEnablingReachesTheLicenceCheck() {
    AppHost host = new AppHost();
    BluetoothAdapter adapter = host.app.getSystemService(BluetoothManager.class).getAdapter();
    BluetoothDevice camera = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
    shadowOf(camera).setName("ZV-E10");
    // Exactly one device is bonded, so the chooser lists only it.
    shadowOf(adapter).setBondedDevices(Set.of(camera));
    MainActivityTest.clickText(host.activity, "定位");
    MainActivityTest.clickText(host.activity, "更改设备");
    ActivationTest.clickTile(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "ZV-E10");
    assertTrue(MainActivityTest.texts(host.activity).contains("请先激活后使用此功能"));
    Switch link = (Switch) ActivationTest.find(host.activity.getWindow().getDecorView(), Switch.class);
    link.performClick();
    assertTrue(MainActivityTest.texts(host.activity).contains("请先激活后使用此功能"));
    assertFalse(SonyLocationService.snapshot(host.app).optBoolean("enabled"));
    host.close();
  }

  @Test public void packetsCarryScaledCoordinatesTimeAndOffsets() {
    Instant sent = Instant.parse("2026-07-01T08:09:10Z");
    // Coordinates are scaled by 10^7: 35.6812 gives 356812000 and 139.7671 gives 1397671000, both
    // within int range.
    byte[] packet = SonyLocationPacket.encode(35.6812, 139.7671, sent, ZoneId.of("Europe/Berlin"), true);
    ByteBuffer b = ByteBuffer.wrap(packet);
    assertEquals(95, packet.length);
    // The leading 16-bit field is the packet length minus those two bytes: 95 - 2 = 93.
    assertEquals(93, b.getShort(0));
    assertEquals(3, packet[5]);
    assertEquals(356812000, b.getInt(11));
    assertEquals(1397671000, b.getInt(15));
    // Year as a big-endian 16-bit value, then month, day, hour, minute and second. The hour
    // matches the UTC instant, not Berlin local time.
    assertArrayEquals(new byte[] {0x07, (byte) 0xEA, 7, 1, 8, 9, 10}, java.util.Arrays.copyOfRange(packet, 19, 26));
    // Two 60-minute fields, consistent with Berlin's two-hour summer offset split into a standard
    // offset and daylight saving.
    assertEquals(60, b.getShort(91));
    assertEquals(60, b.getShort(93));
    // Without offsets the packet is four bytes shorter: 91 bytes.
    assertEquals(91, SonyLocationPacket.encode(0, 0, sent, ZoneOffset.UTC, false).length);
    // A latitude of 91 is out of range, and an offset of 30 seconds is not a whole minute.
    assertThrows(IllegalArgumentException.class, () -> SonyLocationPacket.encode(91, 0, sent, ZoneOffset.UTC, false));
    assertThrows(IllegalArgumentException.class,
        () -> SonyLocationPacket.encode(0, 0, sent, ZoneOffset.ofTotalSeconds(30), true));
    // A six-byte input whose fifth byte is 2 returns true; a five-byte input is refused.
    assertTrue(SonyLocationPacket.requiresOffsets(new byte[] {0, 0, 0, 0, 2, 0}));
    assertThrows(IllegalArgumentException.class, () -> SonyLocationPacket.requiresOffsets(new byte[5]));
  }
}
