/*
 * Browses and reads files on a camera over a PTP transport, mixing standard PTP/MTP operations
 * with vendor operations the camera advertises. connect() must run first. It parses DeviceInfo
 * into the operation set, picks a dialect (USB, vendor contents mode or plain PTP), opens a
 * session and waits until some storage ID is readable. listFiles() then enumerates every storage,
 * either flat or by walking folders, and its sorted result becomes the listed map that readChunk()
 * and thumbnail() check each request against, so callers must list again after any change. close()
 * switches contents mode back off, ends the session, forgets the listing and closes the transport;
 * connect() also calls it on any failure.
 */
package com.talnelor.remote;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * PTP/MTP media client for browsing and reading files on a Sony camera.
 */
public final class SonyMediaClient implements AutoCloseable {
  /**
   * Largest byte count one readChunk call may request; 1 << 20 is 1 MiB.
   */
  public static final int MAX_CHUNK = 1 << 20;
  /**
   * Thumbnail ceiling: 2 << 20 is 2 MiB, applied both to a camera thumbnail and to a whole JPEG
   * read as a fallback.
   */
  public static final int MAX_PREVIEW = 2 << 20;

  /**
   * Caps the handles in one array and the items examined across a whole listing, which bounds
   * memory and time when the camera sends large counts.
   */
  private static final int MAX_OBJECTS = 100_000;
  /**
   * User-facing hint appended to errors on network connections; guide() chooses between this text
   * and the USB one.
   */
  private static final String GUIDE = "请在相机关闭电脑遥控，打开智能手机连接/发送到智能手机，并让手机连接相机 DIRECT Wi-Fi 后重试；电脑遥控热点会话不开放存储卡";
  private static final String USB_GUIDE = "USB整卡查看需要先关闭相机的电脑遥控和智能手机连接，再将设置 → USB连接设为 MTP；USB电脑遥控的拍后接收队列不等同于存储卡浏览";

  /**
   * Pause used between storage polls; the public constructor passes Thread::sleep, while the
   * package-private one accepts any implementation together with a clock.
   */
  interface Sleeper { void sleep(long millis) throws InterruptedException; }

  /**
   * Holds fields taken from one GetObjectInfo dataset by parseObjectInfo; toItem may replace name
   * and date with MTP property values before it builds an item.
   */
  private static final class ObjectMeta {
    long storage;
    int format;
    /**
     * 32-bit size from ObjectInfo; 0xffffffff here means the real size must come from
     * objectSize64.
     */
    long size;
    String name;
    String date;
  }

  /**
   * Failure that carries the rejected opcode and the PTP response code, so callers can tell which
   * command failed and how.
   */
  static final class PtpError extends IOException {
    final int opcode;
    final int response;

    PtpError(int opcode, int response, String guide) {
      super(String.format(
          Locale.ROOT,
          "相机拒绝文件操作 0x%04X：PTP 0x%04X；%s",
          opcode,
          response,
          guide));
      this.opcode = opcode;
      this.response = response;
    }
  }

  /**
   * Cursor over a little-endian PTP dataset. Every read checks the remaining length first and
   * throws IOException rather than read past the end, and end() insists the whole buffer was
   * consumed.
   */
  private static final class Reader {
    final byte[] bytes;
    int at;

    Reader(byte[] bytes) { this.bytes = Objects.requireNonNull(bytes); }

    int left() { return bytes.length - at; }

    /**
     * Rejects negative counts too, so the cursor only ever moves forward inside the buffer.
     */
    void skip(int n) throws IOException {
      if (n < 0 || n > left()) throw new IOException("相机元数据截断");
      at += n;
    }

    int u8() throws IOException {
      if (left() < 1) throw new IOException("相机元数据截断");
      return bytes[at++] & 0xff;
    }

    int u16() throws IOException {
      if (left() < 2) throw new IOException("相机元数据截断");
      // Little-endian: bytes 0x34 then 0x12 give 0x1234.
      int v = (bytes[at] & 0xff) | ((bytes[at + 1] & 0xff) << 8);
      at += 2;
      return v;
    }

    long u32() throws IOException {
      if (left() < 4) throw new IOException("相机元数据截断");
      long v = (bytes[at] & 0xffL)
          | ((bytes[at + 1] & 0xffL) << 8)
          | ((bytes[at + 2] & 0xffL) << 16)
          | ((bytes[at + 3] & 0xffL) << 24);
      at += 4;
      return v;
    }

    /**
     * Reads the low word first, then the high word. A set top bit in the high word is rejected, so
     * the result always fits a non-negative long; for example, low 0x10 and high 0x1 give
     * 0x1_0000_0010.
     */
    long u64() throws IOException {
      long low = u32();
      long high = u32();
      if ((high & 0x80000000L) != 0) {
        throw new IOException("文件大小超出手机支持的64位范围");
      }
      return (high << 32) | low;
    }

    /**
     * Reads a u32 count, then that many u16 values. The count is checked against 65536 and against
     * half the remaining bytes before the array is allocated, so a corrupt count can neither cause
     * a huge allocation nor read past the end.
     */
    long[] array16() throws IOException {
      long count = u32();
      if (count > 65536 || count > left() / 2) throw new IOException("相机16位数组越界");
      long[] values = new long[(int) count];
      for (int i = 0; i < values.length; i++) values[i] = u16();
      return values;
    }

    /**
     * Same as array16 with four bytes per element and a caller-supplied maximum: 256 for storage
     * IDs and MAX_OBJECTS for handles.
     */
    long[] array32(int max) throws IOException {
      long count = u32();
      if (count > max || count > left() / 4) throw new IOException("相机文件数组越界");
      long[] values = new long[(int) count];
      for (int i = 0; i < values.length; i++) values[i] = u32();
      return values;
    }

    /**
     * PTP string: a u8 count of UTF-16 code units including the terminator, followed by count*2
     * bytes. A count of 3 means 6 bytes, two characters plus a 0x0000 terminator, which must be
     * present and is not decoded. A count of 0 is the empty string with no further bytes.
     */
    String string() throws IOException {
      int count = u8();
      if (count == 0) return "";
      int n = count * 2;
      if (n > left()) throw new IOException("相机字符串截断");
      if (bytes[at + n - 1] != 0 || bytes[at + n - 2] != 0) {
        throw new IOException("相机UTF16字符串缺少终止符");
      }
      // Strict decoder: malformed UTF-16, such as an unpaired surrogate, raises a
      // CharacterCodingException (an IOException) instead of being silently replaced.
      String result = StandardCharsets.UTF_16LE.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(bytes, at, n - 2))
          .toString();
      at += n;
      return result;
    }

    void end() throws IOException {
      if (left() != 0) throw new IOException("相机元数据存在多余或未识别内容");
    }
  }

  private final PtpTransport transport;
  /**
   * Nanosecond time source used only for the storage polling deadlines.
   */
  private final java.util.function.LongSupplier clock;
  private final Sleeper sleeper;
  /**
   * Total time allowed for storage to appear, in nanoseconds; the constructor limits it to 0..30
   * s.
   */
  private final long storageWaitNs;
  /**
   * Operation codes from DeviceInfo; every optional path checks this set before it sends a
   * command.
   */
  private final Set<Integer> operations = new HashSet<>();
  /**
   * Items of the last successful listing, keyed by id in sorted order; readChunk and thumbnail
   * refuse any item that no longer matches its entry here.
   */
  private final Map<String, CameraMediaItem> listed = new LinkedHashMap<>();
  /**
   * Per-item problems from the current listFiles call; reset at the start of each call and capped
   * at 1000.
   */
  private JSONArray warnings = new JSONArray();
  private JSONObject info = new JSONObject();
  private String dialect = "";
  /**
   * Raw IDs from the latest GetStorageIDs reply, kept only for the timeout message.
   */
  private long[] lastStorageIds = new long[0];
  /**
   * connected is set only after connect() fully succeeds. session and contentsEnabled record what
   * close() must undo, and each is set as its step succeeds.
   */
  private boolean connected;
  private boolean session;
  private boolean contentsEnabled;

  /**
   * Package-private so the clock, sleeper and wait limit can be injected; the wait limit must lie
   * between 0 and 30 s, given in nanoseconds.
   */
  SonyMediaClient(PtpTransport transport, java.util.function.LongSupplier clock, Sleeper sleeper, long storageWaitNs) {
    this.transport = Objects.requireNonNull(transport);
    this.clock = Objects.requireNonNull(clock);
    this.sleeper = Objects.requireNonNull(sleeper);
    if (storageWaitNs < 0 || storageWaitNs > 30_000_000_000L) {
      throw new IllegalArgumentException("Invalid storage wait limit");
    }
    this.storageWaitNs = storageWaitNs;
  }

  public SonyMediaClient(PtpTransport transport) {
    // Defaults: the system monotonic clock, real sleeping and an 8 s storage wait.
    this(transport, System::nanoTime, Thread::sleep, 8_000_000_000L);
  }

  /**
   * Once connected, returns the current snapshot without talking to the camera.
   */
  public JSONObject connect() throws Exception {
    if (connected) return snapshot();
    transport.connect();
    try {
      // GetDeviceInfo (0x1001). Fields are read strictly in dataset order; unused ones are still
      // read to advance the cursor, and end() rejects trailing bytes.
      Reader r = new Reader(read(0x1001));
      // Reads standard version, vendor extension ID, its version and description, then functional
      // mode.
      r.u16();
      long vendor = r.u32();
      r.u16();
      r.string();
      r.u16();
      operations.clear();
      // Clears any earlier set first, because a reconnect after close() reuses this object.
      for (long code : r.array16()) operations.add((int) code);
      r.array16(); r.array16(); r.array16(); r.array16(); // events/properties/capture/playback
      String manufacturer = r.string();
      String model = r.string();
      String firmware = r.string();
      // Serial number, read only so that end() can check the dataset length.
      r.string();
      r.end();
      // Only one model string is accepted; any other device fails here and the catch below closes
      // it.
      if (!"ZV-E10".equals(model)) {
        throw new IOException("文件查看当前仅验证初代 ZV-E10");
      }
      // GetStorageIDs, GetObjectHandles, GetObjectInfo
      if (!operations.containsAll(Arrays.asList(0x1004, 0x1007, 0x1008))) {
        throw new IOException("相机没有报告文件读取接口；" + guide());
      }
      info = new JSONObject()
          .put("model", model)
          .put("manufacturer", manufacturer)
          .put("firmware", firmware)
          .put("vendor_id", vendor);
      trace("DeviceInfo model=" + model + " firmware=" + firmware
          + " vendor=" + vendor + " operations=" + hexCodes(operations));
      // Dialect choice: USB always uses a standard session. Otherwise the vendor session is used
      // only when both 0x9210 and 0x9212 are advertised, and a standard session in all other
      // cases.
      if (transport.isUsb()) {
        dialect = "usb-ptp-mtp";
        openStandardSession();
      } else if (operations.contains(0x9210)
          && operations.contains(0x9212)) {
        dialect = "sony-contents";
        // Vendor session open with parameters 1,1; session is set only after require passes, so a
        // failed open is never closed later.
        PtpTransport.Reply opened = readReply('n', 0x9210, 1, 1);
        trace("dialect=" + dialect + " OpenSession=0x9210 [1,1] response="
            + hex(opened.response));
        require(opened, 0x9210);
        session = true;
        // Optional handshake, run only when both 0x9201 and 0x9202 are advertised: two 0x9201
        // calls, a capability read whose version must be 0xc8 or 0x12c, then a third 0x9201 call,
        // in that order.
        if (operations.contains(0x9201)
            && operations.contains(0x9202)) {
          read(0x9201, 0x01, 0, 0);
          read(0x9201, 0x02, 0, 0);
          Reader caps = new Reader(read(0x9202, 0x12c, 1));
          int version = caps.u16();
          if (version != 0xc8 && version != 0x12c) {
            throw new IOException("未支持的 Sony 文件会话版本");
          }
          caps.array16();
          caps.array16();
          caps.end();
          info.put("protocol_version", version);
          read(0x9201, 0x03, 0, 0);
        }
      } else {
        dialect = "ptp-media";
        openStandardSession();
      }
      // Contents transfer mode is switched on only over the network and only when 0x9212 exists;
      // contentsEnabled tells close() to switch it off again.
      if (transport.isUsb() || !operations.contains(0x9212)) {
        trace(transport.isUsb()
            ? "USB standard storage discovery; no Sony contents-mode commands"
            : "SetContentsTransferMode not advertised; ordinary PTP storage discovery");
      } else {
        PtpTransport.Reply enabled = readReply('n', 0x9212, 2, 1, 0);
        trace("SetContentsTransferMode [2,1,0] response=" + hex(enabled.response));
        require(enabled, 0x9212);
        contentsEnabled = true;
      }
      // Blocks until at least one readable storage appears or storageWaitNs runs out; the IDs are
      // only logged here, because listFiles asks again.
      long[] storages = waitForStorages(() -> false);
      trace("Storage initialization ready ids=" + hexIds(storages));
      connected = true;
      return snapshot();
    } catch (Exception error) {
      trace("Storage/session initialization failed: " + error.getMessage());
      close();
      throw error;
    }
  }

  /**
   * Builds new objects on each call; camera info is copied through a JSON string round trip, so
   * callers cannot change the stored info.
   */
  public JSONObject snapshot() throws Exception {
    return new JSONObject()
        .put("camera", new JSONObject(info.toString()))
        .put("connected", connected)
        .put("connection_mode", "media")
        .put("media_protocol", dialect);
  }

  private String guide() {
    return transport.isUsb() ? USB_GUIDE : GUIDE;
  }

  /**
   * Standard OpenSession with session ID 1. Over USB, a SessionAlreadyOpen reply triggers one
   * CloseSession and one retry. session is true during that close, so close() would still try to
   * end the session if the close throws.
   */
  private void openStandardSession() throws IOException {
    PtpTransport.Reply opened;
    opened = readReply('n', 0x1002, 1);
    trace("dialect=" + dialect + " OpenSession=0x1002 [1] response="
        + hex(opened.response));
    // SessionAlreadyOpen on USB: close the leftover session and open again.
    if (transport.isUsb() && opened.response == 0x201e) {
      session = true;
      PtpTransport.Reply closed = readReply('n', 0x1003);
      trace("USB residual CloseSession response=" + hex(closed.response));
      // OK and 0x2003 both count as closed; any other response fails through require.
      if (closed.response != 0x2001 && closed.response != 0x2003) {
        require(closed, 0x1003);
      }
      session = false;
      opened = readReply('n', 0x1002, 1);
      trace("USB OpenSession retry response=" + hex(opened.response));
    }
    require(opened, 0x1002);
    session = true;
  }

  private PtpTransport.Reply readReply(char phase, int opcode, long... params) throws IOException {
    return transport.call(phase, opcode, params);
  }

  /**
   * Turns a failed reply into an exception: StoreNotAvailable (0x2013) gets its own message, and
   * every other code becomes a PtpError.
   */
  private void require(PtpTransport.Reply reply, int opcode) throws IOException {
    if (reply.ok) {
      return;
    }
    if (reply.response == 0x2013) {
      throw new IOException("相机暂未开放当前存储卡（StoreNotAvailable）；"
          + (transport.isUsb() ? USB_GUIDE : "请保留当前网络与相机界面，重试并查看文件会话诊断"));
    }
    throw new PtpError(opcode, reply.response, guide());
  }

  /**
   * For commands whose data must be present: any non-OK response throws, so callers always receive
   * the data block.
   */
  private byte[] read(int opcode, long... params) throws IOException {
    PtpTransport.Reply reply = readReply('r', opcode, params);
    require(reply, opcode);
    return reply.data;
  }

  /**
   * Guards public operations: requires both a completed connect() and a live transport.
   */
  private void ready() throws IOException {
    if (!connected || !transport.isConnected()) {
      throw new IOException("文件会话已关闭，请重新连接文件查看");
    }
  }

  /**
   * Checked before each camera call during a listing, so cancellation, thread interruption or a
   * dropped link stops the walk between objects.
   */
  private void checkpoint(BooleanSupplier cancelled) throws IOException {
    if (Thread.currentThread().isInterrupted() || cancelled.getAsBoolean()) {
      throw new InterruptedIOException("文件读取已取消");
    }
    ready();
  }

  /**
   * Bounded by an absolute deadline taken from clock; sends no outgoing data.
   */
  private PtpTransport.Reply storageCall(int opcode, long deadline, long... params)
      throws IOException {
    return transport.callWithin('r', opcode, params, new byte[0], deadline);
  }

  /**
   * Returns the readable storage IDs. It returns an empty array when the camera reports storage as
   * not ready yet (0x2013 or 0x2019), so waitForStorages polls again.
   */
  private long[] storageIds(long deadline) throws IOException {
    PtpTransport.Reply reply = storageCall(0x1004, deadline);
    if (!reply.ok) {
      trace("GetStorageIDs response=" + hex(reply.response));
      if (reply.response == 0x2013
          || reply.response == 0x2019) {
        return new long[0];
      }
      require(reply, 0x1004);
    }
    Reader r = new Reader(reply.data);
    // At most 256 IDs are accepted.
    long[] all = r.array32(256);
    r.end();
    lastStorageIds = all.clone();
    LinkedHashSet<Long> logical = new LinkedHashSet<>();
    LinkedHashSet<Long> physical = new LinkedHashSet<>();
    for (long id : all) {
      // Skips 0 and 0xffffffff. PTP storage IDs carry the physical store in the high 16 bits and
      // the logical one in the low 16, so 0x00010001 counts as logical while 0x00010000 is
      // physical only.
      if (id != 0 && id != 0xffffffffL) {
        if ((id & 0xffffL) != 0) {
          logical.add(id);
        } else {
          physical.add(id);
        }
      }
    }
    trace("GetStorageIDs response=" + hex(reply.response)
        + " raw=" + hexIds(all)
        + " logical=" + hexIds(toLongs(logical))
        + " physical=" + hexIds(toLongs(physical)));
    // Logical IDs are returned as they are, without probing.
    if (!logical.isEmpty()) return toLongs(logical);
    // No logical storage IDs: keep the physical IDs that prove readable.
    for (long id : physical) {
      // Probing stops at the deadline, and IDs not yet probed are left out.
      if (clock.getAsLong() >= deadline) {
        break;
      }
      boolean readable = false;
      // First probe, GetStorageInfo (0x1005). It parses storage type, filesystem type, access
      // capability, 16 bytes of capacity and free space, the free object count and two strings;
      // types 1 to 4 count as readable.
      if (operations.contains(0x1005)) {
        PtpTransport.Reply probe = storageCall(0x1005, deadline, id);
        trace("GetStorageInfo id=" + hex(id) + " response=" + hex(probe.response));
        if (probe.ok) {
          Reader metadata = new Reader(probe.data);
          int storageType = metadata.u16();
          metadata.u16();
          metadata.u16();
          metadata.skip(16);
          metadata.u32();
          metadata.string();
          metadata.string();
          metadata.end();
          readable = storageType >= 1 && storageType <= 4;
        } else if (probe.response != 0x2008 && probe.response != 0x2013
            && probe.response != 0x2019 && probe.response != 0x2005) {
          // Reached only for responses outside the four tolerated ones; those leave readable false
          // and fall through to the handle probe.
          require(probe, 0x1005);
        }
      }
      // Second probe: if GetObjectHandles over the whole store returns a well-formed array, the
      // store counts as readable; the tolerated codes again just leave the store out.
      if (!readable && clock.getAsLong() < deadline) {
        PtpTransport.Reply probe = storageCall(0x1007, deadline, id, 0, 0);
        trace("GetObjectHandles physical id=" + hex(id)
            + " response=" + hex(probe.response));
        if (probe.ok) {
          Reader handles = new Reader(probe.data);
          handles.array32(MAX_OBJECTS);
          handles.end();
          readable = true;
        } else if (probe.response != 0x2008 && probe.response != 0x2013
            && probe.response != 0x2019 && probe.response != 0x201d
            && probe.response != 0x2006) {
          require(probe, 0x1007);
        }
      }
      if (readable) {
        // Readable physical IDs join the otherwise empty logical set, so the returned order
        // follows the camera's order.
        logical.add(id);
      }
    }
    return toLongs(logical);
  }

  /**
   * Polls storageIds until it returns something. The attempts > 0 guard ensures at least one call
   * even when storageWaitNs is 0, and storageIds gets the same deadline, so its probes stop
   * together with the loop.
   */
  private long[] waitForStorages(BooleanSupplier cancelled) throws IOException {
    long deadline = clock.getAsLong() + storageWaitNs;
    int attempts = 0;
    while (!Thread.currentThread().isInterrupted() && !cancelled.getAsBoolean()) {
      if (!transport.isConnected()) {
        throw new IOException("存储初始化时文件连接已断开");
      }
      if (attempts > 0 && clock.getAsLong() >= deadline) {
        throw storageTimeout(attempts);
      }
      attempts++;
      long[] storages = storageIds(deadline);
      if (storages.length > 0) {
        return storages;
      }
      long remaining = deadline - clock.getAsLong();
      if (remaining <= 0) {
        throw storageTimeout(attempts);
      }
      try {
        // Sleeps for the remaining time rounded up to whole milliseconds and clamped to 1..250 ms:
        // 1.2 ms left gives 2 ms, and 5 s left gives 250 ms.
        sleeper.sleep(Math.min(250, Math.max(1, (remaining + 999_999) / 1_000_000)));
      } catch (InterruptedException error) {
        // Restores the interrupt flag before turning the interruption into an
        // InterruptedIOException.
        Thread.currentThread().interrupt();
        throw new InterruptedIOException("存储初始化已取消");
      }
    }
    // Reached when the thread is interrupted or cancelled returns true at the top of the loop.
    throw new InterruptedIOException("存储初始化已取消");
  }

  private IOException storageTimeout(int attempts) {
    return new IOException("相机在等待期内未开放可读存储卡（" + dialect
        + "，GetStorageIDs=" + hexIds(lastStorageIds)
        + "，尝试" + attempts + "次）；"
        + (transport.isUsb() ? USB_GUIDE : "请保持当前 DIRECT 网络与相机界面，重试并查看文件会话诊断；空存储列表不等同于网络或相机设置错误"));
  }

  /**
   * Lists without cancellation or progress reporting.
   */
  public java.util.List<CameraMediaItem> listFiles() throws Exception {
    return listFiles(() -> false, count -> {});
  }

  /**
   * Copy of the warnings from the most recent listFiles call.
   */
  public JSONArray warnings() throws Exception {
    return new JSONArray(warnings.toString());
  }

  /**
   * Enumerates every storage. A flat GetObjectHandles over the whole store is tried first; if the
   * camera refuses it with 0x201d or 0x2006, the folder tree is walked breadth first from the
   * root. Per-object failures become warnings instead of aborting the listing, and progress
   * receives the running count of examined handles. On success the sorted list replaces listed.
   */
  public java.util.List<CameraMediaItem> listFiles(
      BooleanSupplier cancelled, java.util.function.Consumer<Integer> progress)
      throws Exception {
    ready();
    Objects.requireNonNull(cancelled);
    Objects.requireNonNull(progress);
    Map<String, CameraMediaItem> result = new LinkedHashMap<>();
    int examined = 0;
    warnings = new JSONArray();
    for (long storage : waitForStorages(cancelled)) {
      checkpoint(cancelled);
      // Format 0 asks for every format and parent 0 for every object in the store, so one reply
      // covers the whole tree.
      PtpTransport.Reply direct = readReply('r', 0x1007, storage, 0, 0);
      long[] topHandles;
      if (direct.ok) {
        Reader handles = new Reader(direct.data);
        topHandles = handles.array32(MAX_OBJECTS);
        handles.end();
      } else if (direct.response == 0x201d || direct.response == 0x2006) {
        // Flat listing refused: walk the folder tree instead.
        topHandles = null;
      } else {
        require(direct, 0x1007);
        topHandles = null;
      }
      if (topHandles != null) {
        // Duplicate handles in one flat reply abort the whole listing instead of being skipped.
        Set<Long> unique = new HashSet<>();
        for (long handle : topHandles) {
          checkpoint(cancelled);
          if (!unique.add(handle)) {
            throw new IOException("相机重复返回文件句柄");
          }
          try {
            CameraMediaItem item = objectInfo(storage, handle);
            if (item != null) {
              result.put(item.id, item);
            }
          } catch (Exception itemError) {
            warnItem(storage, handle, itemError);
          }
          examined++;
          // The counter runs across all storages, so MAX_OBJECTS applies to the whole listing.
          if (examined > MAX_OBJECTS) {
            throw new IOException("相机文件数量超过安全枚举上限");
          }
          progress.accept(examined);
        }
        continue;
      }
      // Queue entries are {parent handle, depth}; 0xffffffff as the parent asks for the root
      // folder's children.
      ArrayDeque<long[]> folders = new ArrayDeque<>();
      folders.add(new long[] {0xffffffffL, 0});
      // Handles already seen are skipped, so a handle reported under two folders is processed once
      // and no folder is queued twice.
      Set<Long> seen = new HashSet<>();
      while (!folders.isEmpty()) {
        checkpoint(cancelled);
        long[] folder = folders.removeFirst();
        // Unlike the per-object steps, a failed folder read here is not caught and ends the
        // listing.
        byte[] bs = read(
            0x1007, storage, 0, folder[0]);
        Reader r = new Reader(bs);
        long[] handles = r.array32(MAX_OBJECTS);
        r.end();
        for (long handle : handles) {
          checkpoint(cancelled);
          if (!seen.add(handle)) {
            continue;
          }
          try {
            ObjectMeta meta = parseObjectInfo(read(0x1008, handle));
            validateStorage(storage, meta.storage);
            // Folders are queued one level deeper. A folder found at depth 32 throws, which the
            // catch below records as a warning for that handle, so its subtree is not walked.
            if (meta.format == 0x3001) { // association (folder)
              if (folder[1] >= 32) {
                throw new IOException("相机目录层级超过安全上限");
              }
              folders.add(new long[] {handle, folder[1] + 1});
            } else {
              CameraMediaItem item = toItem(storage, handle, meta);
              result.put(item.id, item);
            }
          } catch (Exception itemError) {
            warnItem(storage, handle, itemError);
          }
          examined++;
          if (examined > MAX_OBJECTS) {
            throw new IOException("相机文件数量超过安全枚举上限");
          }
          progress.accept(examined);
        }
      }
    }
    java.util.List<CameraMediaItem> sorted = new java.util.ArrayList<>(result.values());
    // Newest first by date string, then by name ascending when dates are equal.
    sorted.sort(Comparator.comparing((CameraMediaItem item) -> item.date).reversed()
        .thenComparing(item -> item.name));
    // listed changes only after a complete listing; a failed or cancelled call leaves the previous
    // listing in place.
    listed.clear();
    for (CameraMediaItem item : sorted) listed.put(item.id, item);
    return Collections.unmodifiableList(sorted);
  }

  /**
   * Records a per-object failure but rethrows cancellation, interruption and a lost connection, so
   * those still end the listing. After 1000 warnings the listing is abandoned. The id for storage
   * 0x10001 and handle 0x2a is "00010001:0000002a".
   */
  private void warnItem(long storage, long handle, Exception error)
      throws Exception {
    if (error instanceof InterruptedIOException
        || Thread.currentThread().isInterrupted() || !transport.isConnected()) {
      throw error;
    }
    if (warnings.length() >= 1000) {
      throw new IOException("文件元数据错误过多，已停止枚举；没有把未知大小作为空文件");
    }
    warnings.put(new JSONObject()
        .put("storage", storage)
        .put("handle", handle)
        .put("id", String.format(Locale.ROOT, "%08x:%08x", storage, handle))
        .put("error", error.getMessage() == null ? "文件元数据读取失败" : error.getMessage()));
  }

  /**
   * Returns null for folders (format 0x3001); handles 0 and 0xffffffff are rejected before any
   * request.
   */
  private CameraMediaItem objectInfo(long storage, long handle) throws Exception {
    if (handle <= 0 || handle >= 0xffffffffL) {
      throw new IOException("相机返回无效文件句柄");
    }
    ObjectMeta meta = parseObjectInfo(read(0x1008, handle));
    validateStorage(storage, meta.storage);
    return meta.format == 0x3001 ? null : toItem(storage, handle, meta);
  }

  /**
   * Refuses an object that reports a different storage from the one being listed or read.
   */
  private static void validateStorage(long requested, long actual) throws IOException {
    if (actual != requested) {
      throw new IOException("相机文件存储标识不匹配");
    }
  }

  /**
   * Builds a list item and fills gaps from MTP object properties. An invalid name is replaced by
   * ObjectFileName or the item fails; a missing date falls back to DateCreated, then DateModified;
   * and the size prefers the 64-bit ObjectSize property.
   */
  private CameraMediaItem toItem(long storage, long handle, ObjectMeta meta)
      throws Exception {
    if (!validFileName(meta.name)) {
      trace("ObjectInfo missing/invalid name handle=" + hex(handle)
          + " format=" + hex(meta.format)
          + " name_chars=" + (meta.name == null ? -1 : meta.name.length())
          + " size32=" + meta.size);
      String resolved = objectStringProperty(handle, 0xdc07); // ObjectFileName
      if (!validFileName(resolved)) {
        throw new IOException("无法取得相机原始文件名"
            + "（handle=" + hex(handle) + "，format=" + hex(meta.format)
            + "，ObjectInfo名称长度=" + (meta.name == null ? -1 : meta.name.length())
            + "，MTP文件名为空或无效）；未猜测文件名");
      }
      meta.name = resolved;
      trace("ObjectFileName resolved handle=" + hex(handle)
          + " format=" + hex(meta.format) + " name=" + JSONObject.quote(resolved));
    }
    if (meta.date == null || meta.date.isEmpty()) {
      String created = objectStringProperty(
          handle, 0xdc08); // DateCreated
      if (created == null || created.isEmpty()) {
        created = objectStringProperty(handle, 0xdc09); // DateModified
      }
      if (created != null && !created.isEmpty()) {
        meta.date = created;
      }
    }
    long size = meta.size;
    Long extendedSize = objectSize64(handle);
    if (extendedSize != null) {
      size = extendedSize;
    } else if (size == 0xffffffffL) {
      throw new IOException("无法取得文件“" + meta.name + "”的64位大小，未把未知大小当成真实文件长度");
    }
    // Type and MIME come from the file extension first; the format code decides only when the
    // extension is unknown, so "A.JPG" is jpg whatever its format code says.
    String lower = meta.name.toLowerCase(Locale.ROOT);
    String type = "other";
    String mime = "application/octet-stream";
    if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
      type = "jpg"; mime = "image/jpeg";
    } else if (lower.endsWith(".arw")) {
      type = "raw"; mime = "image/x-sony-arw";
    } else if (lower.endsWith(".mp4")) {
      type = "video"; mime = "video/mp4";
    } else if (lower.endsWith(".mov")) {
      type = "video"; mime = "video/quicktime";
    } else if (lower.endsWith(".mts") || lower.endsWith(".m2ts")) {
      type = "video"; mime = "video/mp2t";
    } else if (lower.endsWith(".avi")) {
      type = "video"; mime = "video/x-msvideo";
    } else if (meta.format == 0x3801) {
      type = "jpg"; mime = "image/jpeg";
    } else if (meta.format == 0xb101) {
      type = "raw"; mime = "image/x-sony-arw";
    } else if (meta.format == 0xb982) {
      type = "video"; mime = "video/mp4";
    } else if (meta.format == 0x300d) {
      type = "video"; mime = "video/quicktime";
    } else if (meta.format == 0x300a) {
      type = "video"; mime = "video/x-msvideo";
    }
    // Constructor argument errors are rethrown as IOException, so warnItem records them per item.
    try {
      return new CameraMediaItem(storage, handle, meta.name, size, type, mime, meta.date);
    } catch (IllegalArgumentException error) {
      throw new IOException("相机文件元数据无效：" + error.getMessage(), error);
    }
  }

  /**
   * Accepts 1 to 255 characters, excluding "." and "..", control characters, DEL and both path
   * separators.
   */
  private static boolean validFileName(String name) {
    if (name == null || name.isEmpty() || name.length() > 255
        || name.equals(".") || name.equals("..")) return false;
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      if (c < 0x20 || c == 0x7f || c == '/' || c == '\\') return false;
    }
    return true;
  }

  /**
   * Reads a string object property, first with GetObjectPropValue (0x9803), then with
   * GetObjectPropList (0x9805) when that is unsupported or yields an empty string. Returns null
   * when neither gives a value; unsupported responses are tolerated, and other failures throw.
   */
  private String objectStringProperty(long handle, int property) throws IOException {
    if (operations.contains(0x9803)) {
      PtpTransport.Reply value = readReply(
          'r', 0x9803, handle, property);
      if (value.ok) {
        Reader r = new Reader(value.data);
        String text = r.string();
        r.end();
        if (!text.isEmpty()) return text;
        trace("GetObjectPropValue empty string handle="
            + hex(handle) + " property=" + hex(property));
      } else if (!unsupported(value.response)) {
        require(value, 0x9803);
      }
    }
    if (operations.contains(0x9805)) {
      PtpTransport.Reply desc = readReply(
          'r', 0x9805, handle, 0, property, 0, 0);
      if (desc.ok) {
        Reader r = new Reader(desc.data);
        long count = r.u32();
        if (count == 0) {
          r.end();
          return null;
        }
        if (count != 1 || r.u32() != handle || r.u16() != property || r.u16() != 0xffff) {
          throw new IOException("相机字符串属性列表的句柄、属性代码或类型不匹配（"
              + hex(handle) + "/" + hex(property) + "）");
        }
        String text = r.string();
        r.end();
        return text;
      }
      if (!unsupported(desc.response)) {
        require(desc, 0x9805);
      }
    }
    return null;
  }

  /**
   * Looks up the 64-bit ObjectSize (0xdc04) with the same two-step lookup as objectStringProperty.
   * Returns null when neither command yields a value, so toItem falls back to the 32-bit size.
   */
  private Long objectSize64(long handle) throws IOException {
    if (operations.contains(0x9803)) {
      PtpTransport.Reply value = readReply('r', 0x9803,
          handle, 0xdc04);
      if (value.ok) {
        Reader r = new Reader(value.data);
        long size = r.u64();
        r.end();
        return size;
      }
      if (!unsupported(value.response)) {
        require(value, 0x9803);
      }
    }
    if (operations.contains(0x9805)) {
      PtpTransport.Reply desc = readReply('r', 0x9805,
          handle, 0, 0xdc04, 0, 0);
      if (desc.ok) {
        Reader r = new Reader(desc.data);
        long count = r.u32();
        if (count == 0) {
          r.end();
          return null;
        }
        if (count != 1 || r.u32() != handle || r.u16() != 0xdc04) {
          throw new IOException("文件大小属性列表不匹配");
        }
        int type = r.u16();
        long size;
        // PTP data type 8 is UINT64 and 6 is UINT32; any other type is refused.
        if (type == 8) {
          size = r.u64();
        } else if (type == 6) {
          size = r.u32();
        } else {
          throw new IOException("文件大小不是无符号整数");
        }
        r.end();
        return size;
      }
      if (!unsupported(desc.response)) {
        require(desc, 0x9805);
      }
    }
    return null;
  }

  /**
   * Response codes treated as "this lookup is not available here", so callers move on to the next
   * method instead of failing.
   */
  private static boolean unsupported(int response) {
    return response == 0x2005
        || response == 0x2006 || response == 0x200a
        || response == 0x2014 || response == 0xa801
        || response == 0xa80a;
  }

  private static long[] toLongs(Collection<Long> values) {
    return values.stream().mapToLong(Long::longValue).toArray();
  }

  private static String hex(long value) {
    return String.format(Locale.ROOT, "0x%08X", value);
  }

  /**
   * Formats IDs as, for example, [0x00010001,0x00020001] for log lines.
   */
  private static String hexIds(long[] values) {
    StringJoiner result = new StringJoiner(",", "[", "]");
    for (long value : values) {
      result.add(hex(value));
    }
    return result.toString();
  }

  /**
   * Sorted, so logged operation sets read the same from run to run.
   */
  private static String hexCodes(Collection<Integer> values) {
    TreeSet<Long> sorted = new TreeSet<>();
    for (int value : values) sorted.add((long) value);
    return hexIds(toLongs(sorted));
  }

  /** Diagnostic logging; no media data is logged. */
  private static void trace(String message) {
    try {
      Log.i("ZVE10Media", message);
    } catch (RuntimeException ignored) {
      // Logging failures are ignored.
    }
  }

  /**
   * Returns the next bytes of a listed item, and the item must equal its entry in listed. At
   * offset 0 the camera's ObjectInfo is read again and must still match, so a replaced file is not
   * read under the old name. offset == size returns an empty array; otherwise at most
   * min(maxBytes, size - offset) bytes come back.
   */
  public byte[] readChunk(CameraMediaItem item, long offset, int maxBytes)
      throws Exception {
    ready();
    CameraMediaItem known = listed.get(item.id);
    if (!sameItem(known, item)) {
      throw new IOException("文件列表已变化，请刷新后重新选择");
    }
    if (offset < 0 || offset > item.size || maxBytes < 1 || maxBytes > MAX_CHUNK) {
      throw new IOException("文件分块范围无效");
    }
    if (offset == 0 && !sameItem(objectInfo(item.storage, item.handle), item)) {
      throw new IOException("相机文件身份已变化，未按旧文件名导出；请刷新列表");
    }
    if (offset == item.size) return new byte[0];
    // For example, with size 2,500,000, offset 2,097,152 and maxBytes 1 MiB, 402,848 bytes are
    // requested.
    int requested = (int) Math.min(maxBytes, item.size - offset);
    int op;
    long[] params;
    // Command choice: over USB, GetPartialObject (0x101b) is preferred when the size fits its
    // 32-bit offset. Otherwise 0x9211 is used, with the offset split into low and high 32-bit
    // words, then 0x101b on any transport. Offset 0x1_0000_0004 becomes low 4, high 1.
    if (transport.isUsb() && operations.contains(0x101b)
        && item.size < 0xffffffffL) {
      op = 0x101b;
      params = new long[] {item.handle, offset, requested};
    } else if (operations.contains(0x9211)) {
      op = 0x9211;
      params = new long[] {item.handle, offset & 0xffffffffL, offset >>> 32, requested};
    } else if (operations.contains(0x101b)
        && item.size < 0xffffffffL) {
      op = 0x101b;
      params = new long[] {item.handle, offset, requested};
    } else {
      throw new IOException("相机未开放此文件所需的分块读取接口；不会整段载入视频");
    }
    PtpTransport.Reply reply = readReply('r', op, params);
    require(reply, op);
    int actual = reply.data.length;
    // Empty, oversized or past-the-end replies are errors, so callers that loop on the returned
    // length always move forward.
    if (actual <= 0 || actual > requested || actual > item.size - offset) {
      throw new IOException("相机分块长度无效或文件提前截断");
    }
    // When the camera returns a response parameter, its first value must equal the data length.
    if (reply.params.length > 0 && reply.params[0] != actual) {
      throw new IOException("相机返回的分块字节数与数据不一致");
    }
    return reply.data;
  }

  /**
   * Compares field by field everything that readChunk and thumbnail depend on; null on either side
   * is never equal.
   */
  private static boolean sameItem(CameraMediaItem left, CameraMediaItem right) {
    return left != null && right != null
        && left.storage == right.storage && left.handle == right.handle
        && left.size == right.size && left.name.equals(right.name)
        && left.type.equals(right.type) && left.mime.equals(right.mime)
        && left.date.equals(right.date);
  }

  /**
   * Same as thumbnail(item, true), so it may read the whole original JPEG when no thumbnail
   * exists.
   */
  public byte[] thumbnail(CameraMediaItem item) throws Exception {
    return thumbnail(item, true);
  }

  public byte[] thumbnail(CameraMediaItem item, boolean allowOriginalFallback) throws Exception {
    ready();
    if (!sameItem(listed.get(item.id), item)) {
      throw new IOException("文件列表已变化，请刷新");
    }
    // Camera thumbnail via GetThumb (0x100a). The three listed responses mean no thumbnail and
    // lead to the fallback; other failures throw.
    if (operations.contains(0x100a)) {
      PtpTransport.Reply reply = readReply('r', 0x100a, item.handle);
      if (reply.ok) {
        if (reply.data.length > MAX_PREVIEW) {
          throw new IOException("相机缩略图超过2MiB");
        }
        return LiveViewPump.trimJpeg(reply.data);
      }
      if (reply.response != 0x2010 && reply.response != 0x2005
          && reply.response != 0x2009) {
        require(reply, 0x100a);
      }
    }
    if (!allowOriginalFallback) {
      throw new IOException("相机未提供此文件的 JPEG 缩略图，列表预览不会读取原文件");
    }
    // Fallback only for jpg items of at most 2 MiB; the file is read whole in chunks of up to 1
    // MiB and passed through the same trimming step.
    if (!"jpg".equals(item.type) || item.size > MAX_PREVIEW) {
      throw new IOException("相机未提供此文件的 JPEG 缩略图；可导出原文件后查看");
    }
    ByteArrayOutputStream output = new ByteArrayOutputStream((int) item.size);
    // Each readChunk returns at least one byte and never more than remains, so the loop ends
    // exactly when output reaches item.size.
    while (output.size() < item.size) {
      byte[] chunk = readChunk(item, output.size(),
          (int) Math.min(MAX_CHUNK, item.size - output.size()));
      output.write(chunk);
    }
    return LiveViewPump.trimJpeg(output.toByteArray());
  }

  /**
   * Contents mode is switched back with 0x9212 [2,0,1] and the session is closed only if a session
   * was opened and the link is up. Their errors are ignored, so the state reset, the listing clear
   * and the transport close always run.
   */
  @Override
  public void close() {
    if (session && transport.isConnected()) {
      if (contentsEnabled) {
        try {
          readReply('n', 0x9212, 2, 0, 1);
        } catch (Exception ignored) {
        }
      }
      try {
        readReply('n', 0x1003);
      } catch (Exception ignored) {
      }
    }
    connected = session = contentsEnabled = false;
    listed.clear();
    transport.close();
  }

  /**
   * Parses a GetObjectInfo dataset: storage ID, format, protection status and 32-bit size. It then
   * skips 40 bytes of thumbnail, image, parent and association fields, and reads file name,
   * capture date, modification date and keywords; end() requires that nothing else follows.
   */
  private static ObjectMeta parseObjectInfo(byte[] bytes) throws IOException {
    Reader r = new Reader(bytes);
    ObjectMeta meta = new ObjectMeta();
    meta.storage = r.u32();
    meta.format = r.u16();
    r.u16(); // protection status
    meta.size = r.u32();
    r.skip(2 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 2 + 4 + 4);
    meta.name = r.string();
    meta.date = r.string();
    r.string(); // modification date
    r.string(); // keywords
    r.end();
    return meta;
  }
}
