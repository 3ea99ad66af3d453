/*
 * Encodes a position and a UTC timestamp into a fixed big-endian layout of 91 bytes, or 95 when
 * time-zone offsets are appended, and holds the UUIDs under which the packet and related settings
 * are exchanged. requiresOffsets reads a configuration blob to decide whether encode should be
 * called with includeTimeZone set.
 */
package com.talnelor.remote;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.zone.ZoneRules;
import java.util.Objects;
import java.util.UUID;

/** Builds the camera's location packet with UTC time and optional time-zone/DST offsets. */
public final class SonyLocationPacket {
    public static final UUID LOCATION_SERVICE =
            UUID.fromString("8000dd00-dd00-ffff-ffff-ffffffffffff");
    public static final UUID LOCATION_WRITE =
            UUID.fromString("0000dd11-0000-1000-8000-00805f9b34fb");
    public static final UUID LOCATION_CONFIG =
            UUID.fromString("0000dd21-0000-1000-8000-00805f9b34fb");
    public static final UUID LOCATION_STATUS =
            UUID.fromString("0000dd01-0000-1000-8000-00805f9b34fb");
    public static final UUID LOCATION_LOCK =
            UUID.fromString("0000dd30-0000-1000-8000-00805f9b34fb");
    public static final UUID LOCATION_ENABLE =
            UUID.fromString("0000dd31-0000-1000-8000-00805f9b34fb");

    private SonyLocationPacket() {}

    /**
     * Rejects null or fewer than six bytes; the answer is bit 0x02 of byte 4.
     */
    public static boolean requiresOffsets(byte[] configuration) {
        if (configuration == null || configuration.length < 6)
            throw new IllegalArgumentException(
                    "相机位置链接配置 DD21 截断或读取失败");
        return (configuration[4] & 0x02) != 0;
    }

    public static byte[] encode(double latitude, double longitude, Instant utcTime,
                                ZoneId deviceZone, boolean includeTimeZone) {
        if (!Double.isFinite(latitude) || latitude < -90 || latitude > 90
                || !Double.isFinite(longitude) || longitude < -180
                || longitude > 180)
            throw new IllegalArgumentException("无效的真实经纬度");
        Objects.requireNonNull(utcTime, "UTC sending time");
        Objects.requireNonNull(deviceZone, "Phone time zone");
        ZonedDateTime utc = utcTime.atZone(ZoneOffset.UTC);
        if (utc.getYear() < 1 || utc.getYear() > 0xFFFF)
            throw new IllegalArgumentException("UTC年份超出相机数据包范围");

        // The leading short holds the length excluding itself, either 89 or 93.
        int size = includeTimeZone ? 95 : 91;
        ByteBuffer packet = ByteBuffer.allocate(size)
                .order(ByteOrder.BIG_ENDIAN);
        // Byte 5 is 3 when offsets follow and 0 otherwise; the other header bytes are fixed.
        packet.putShort((short) (size - 2)).put((byte) 8).put((byte) 2)
                .put((byte) 0xFC).put((byte) (includeTimeZone ? 3 : 0))
                .put((byte) 0).put((byte) 0)
                .put((byte) 16).put((byte) 16).put((byte) 16);
        // Degrees are scaled by 10^7 and rounded; the range check keeps the result within int,
        // since 180 becomes 1800000000, below 2147483647.
        packet.putInt((int) Math.round(latitude * 1e7));
        packet.putInt((int) Math.round(longitude * 1e7));
        // The year is written as 16 bits, so years up to 65535 pass the earlier check and are
        // stored as their unsigned bit pattern.
        packet.putShort((short) utc.getYear())
                .put((byte) utc.getMonthValue())
                .put((byte) utc.getDayOfMonth());
        packet.put((byte) utc.getHour()).put((byte) utc.getMinute())
                .put((byte) utc.getSecond());
        // Bytes 26–90 keep the zeros from allocate, and the offsets go at 91–94 as signed minutes.
        if (includeTimeZone) {
            ZoneRules rules = deviceZone.getRules();
            int standard = rules.getStandardOffset(utcTime).getTotalSeconds();
            // DST is the actual offset minus the standard offset at the sending instant; standard
            // +3600 s and current +7200 s give 60 and 60 minutes.
            int dst = rules.getOffset(utcTime).getTotalSeconds() - standard;
            if (standard % 60 != 0 || dst % 60 != 0)
                throw new IllegalArgumentException("相机时区数据只支持整分钟偏移");
            ((Buffer) packet).position(91);
            packet.putShort((short) (standard / 60))
                    .putShort((short) (dst / 60));
        }
        return packet.array();
    }
}
