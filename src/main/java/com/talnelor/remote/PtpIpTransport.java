/*
 * Speaks PTP/IP to a camera over two TCP connections on port 15740: a command channel that carries
 * one request, an optional data phase and a response at a time, and an event channel read by a
 * background daemon thread. connect must succeed before callWithin. It runs the pairing handshake
 * on the command socket, then binds the event socket using the connection number from the camera's
 * acknowledgement. Commands are serialized by commandLock, events are queued under eventLock for
 * drainEvents or pollEvents, and lifecycleLock plus a generation counter let close and the event
 * reader agree on which connection is current. Any failure inside the handshake or a transaction
 * closes both sockets, and the caller must connect again.
 */
package com.talnelor.remote;

import android.net.Network;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.net.SocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/** Single ISO-15740 PTP/IP session. */
public final class PtpIpTransport implements PtpTransport {
  /**
   * Caps a data phase in either direction when callWithin has no smaller limit for the opcode.
   */
  public static final int MAX_DATA = 64 * 1024 * 1024;
  private static final int PORT = 15740;
  private final String host, friendlyName;
  private final SocketFactory socketFactory;
  private final byte[] guid;
  /**
   * Locks are taken in the order commandLock, then lifecycleLock or eventLock. The event thread
   * never takes commandLock, so it cannot wait behind a running command.
   */
  private final Object commandLock = new Object();
  private final Object eventLock = new Object();
  private final Object lifecycleLock = new Object();
  /**
   * Events from the event channel, oldest first; readEvents keeps at most 256.
   */
  private final ArrayDeque<Event> events = new ArrayDeque<>();
  /**
   * Set by connect and nulled by close. Readers copy the field once, so a concurrent close cannot
   * swap the socket while a packet is being read.
   */
  private volatile Socket commandSocket, eventSocket;
  // Session state and the next wire transaction are guarded by commandLock.
  private boolean sessionOpen; private long transaction; private volatile long generation;
  private volatile boolean closed = true; // Unconnected and closed transports reject calls.
  /**
   * Empty means no event-channel failure. readEvents sets a message here, callWithin reports it
   * instead of the generic closed message, and connect clears it.
   */
  private volatile String eventError = "";
  /**
   * Written only by connect under commandLock. The thread ends on its own once its generation is
   * no longer current.
   */
  private Thread eventThread;

  /**
   * Rejects bad input before any network work. friendlyName may be at most 254 bytes in UTF-16LE
   * before its two-byte terminator, so 127 BMP characters pass and 128 fail. The GUID is copied.
   */
  public PtpIpTransport(String host, SocketFactory socketFactory, byte[] guid, String friendlyName) {
    validateIpv4(host);
    if (guid == null || guid.length != 16)
      throw new IllegalArgumentException("GUID 必须为固定 16 字节");
    if (friendlyName == null || friendlyName.indexOf('\0') >= 0
        || friendlyName.getBytes(StandardCharsets.UTF_16LE).length > 254)
      throw new IllegalArgumentException("无效的主机名称");
    this.host = host; this.socketFactory = Objects.requireNonNull(socketFactory);
    this.guid = guid.clone(); this.friendlyName = friendlyName;
  }

  /**
   * Takes its sockets from the Android network's socket factory, which binds them to that network,
   * so traffic reaches the camera's Wi-Fi even when another network is the default.
   */
  public PtpIpTransport(String host, Network wifi, byte[] guid, String friendlyName) {
    this(host, Objects.requireNonNull(wifi, "请选择相机 Wi-Fi 网络").getSocketFactory(),
        guid, friendlyName);
  }

  public String getHost() { return host; }
  /**
   * Both sockets must be present because close nulls them.
   */
  public boolean isConnected() { return !closed && commandSocket != null && eventSocket != null; }
  public String getEventError() { return eventError; }

  /**
   * commandLock is held for the whole handshake, so no call can interleave with it, and a connect
   * on an open transport returns at once.
   */
  public void connect() throws IOException {
    synchronized (commandLock) {
      if (isConnected()) return;
      long connectionGeneration;
      synchronized (lifecycleLock) {
        closed = false;
        eventError = "";
        // Bumping the generation retires any event reader left from an earlier connection, because
        // its loop and its error handler compare against this value.
        connectionGeneration = ++generation;
      }
      // Each connection starts without a session, and events left from a previous connection are
      // dropped.
      sessionOpen = false; transaction = 0;
      synchronized (eventLock) { events.clear(); }
      // Any failure below closes both sockets before rethrowing, so a half-built connection is
      // never left open.
      try {
        commandSocket = newSocket();
        // The init request body is the 16-byte GUID, the UTF-16LE name with a two-byte zero
        // terminator, then version 0x10000.
        ByteArrayOutputStream init = new ByteArrayOutputStream();
        init.write(guid);
        init.write(friendlyName.getBytes(StandardCharsets.UTF_16LE));
        init.write(new byte[2]);
        write32(init, 0x10000);
        // Leave time for the user to confirm pairing on the camera.
        long connectionDeadline = System.nanoTime() + 60_000_000_000L;
        send(commandSocket, 1, init.toByteArray());
        Packet ack = receive(commandSocket, connectionDeadline, 4096);
        // A type 5 reply with a 4-byte reason code means the camera refused pairing.
        if (ack.type == 5 && ack.data.length == 4)
          throw new IOException("相机拒绝配对，原因 " + u32(ack.data, 0)
              + "；请在相机确认手机名称");
        // The acknowledgement holds a 4-byte connection number, a 16-byte GUID, a zero-terminated
        // UTF-16LE name and a 4-byte version. With an empty name that makes 26 bytes, the smallest
        // legal length.
        if (ack.type != 2 || ack.data.length < 26)
          throw new IOException("无效的命令通道初始化确认");
        // Scans two bytes at a time from offset 20 for the terminator, which must be followed by
        // exactly the four version bytes. For example, a 30-byte reply needs its terminator at
        // offset 24.
        int nameEnd = -1;
        for (int i = 20; i + 5 < ack.data.length; i += 2)
          if (ack.data[i] == 0 && ack.data[i + 1] == 0) { nameEnd = i; break; }
        if (nameEnd < 0 || nameEnd + 6 != ack.data.length || u32(ack.data, nameEnd + 2) != 0x10000)
          throw new IOException("无效的 PTP/IP 名称或版本");
        eventSocket = newSocket();
        // The event channel is tied to this connection by echoing the connection number from the
        // command acknowledgement.
        send(eventSocket, 3, le32(u32(ack.data, 0)));
        Packet eventAck = receive(eventSocket, System.nanoTime() + 10_000_000_000L, 4096);
        if (eventAck.type != 4 || eventAck.data.length != 0)
          throw new IOException("无效的事件通道初始化确认");
        // A close from another thread during the handshake sets closed and bumps the generation,
        // so the connection is abandoned instead of getting a reader.
        if (closed || connectionGeneration != generation) throw new IOException("连接已取消");
        eventThread = new Thread(() -> readEvents(connectionGeneration), "sony-ptpip-events");
        eventThread.setDaemon(true); eventThread.start();
      } catch (IOException | RuntimeException e) { close(); throw e; }
    }
  }

  /**
   * TCP_NODELAY sends small command packets at once, and connecting is limited to 3 seconds. A
   * socket whose setup fails is closed.
   */
  private Socket newSocket() throws IOException {
    Socket s = socketFactory.createSocket();
    try { s.setTcpNoDelay(true); s.connect(new InetSocketAddress(host, PORT), 3000); return s; }
    catch (IOException | RuntimeException e) { s.close(); throw e; }
  }

  /**
   * No caller deadline, so only the per-opcode timeout chosen in callWithin applies.
   */
  public Reply call(char phase, int opcode, long[] parameters, byte[] data) throws IOException {
    return callWithin(phase, opcode, parameters, data, Long.MAX_VALUE);
  }

  /**
   * Bound the camera wait without changing the individual Wi-Fi command limits. The deadline starts
   * once the command lock is held.
   */
  public Reply callWithin(char phase, int opcode, long[] parameters, byte[] data,
      long callerDeadline) throws IOException {
    // The argument checks run before the lock is taken and outside the try, so bad arguments throw
    // without closing the connection.
    if (phase != 'r' && phase != 'n' && phase != 'w')
      throw new IllegalArgumentException("Invalid phase");
    if (opcode < 0 || opcode > 0xffff) throw new IllegalArgumentException("Invalid opcode");
    // Parameters are copied before validation, so later changes by the caller cannot alter the
    // request.
    long[] params = parameters == null ? new long[0] : parameters.clone();
    if (params.length > 5) throw new IllegalArgumentException("At most five parameters");
    for (long p : params) if (p < 0 || p > 0xffff_ffffL)
      throw new IllegalArgumentException("Invalid uint32 parameter");
    byte[] payload = data == null ? new byte[0] : data;
    if (payload.length > MAX_DATA || (phase != 'w' && payload.length != 0))
      throw new IllegalArgumentException("Invalid data phase");
    synchronized (commandLock) {
      if (!isConnected()) {
        throw new IOException(eventError.isEmpty() ? "Wi-Fi 会话已关闭" : eventError);
      }
      // These opcodes always go out with transaction 0, and a success response marks the session
      // open with next id 1.
      boolean commandLossAllowed = opcode == 0x1002 || opcode == 0x9210;
      long tid = commandLossAllowed ? 0L : sessionOpen ? transaction : 0L;
      // Ids are written as uint32, so a counter past 0xffffffff can no longer be sent.
      if (tid > 0xffff_ffffL) throw new IOException("事务编号已用尽，请重连");
      Socket socket = commandSocket;
      boolean photoRead = phase == 'r' && opcode == 0x1009 && params.length > 0
          && params[0] == 0xffff_c001L;
      boolean rangedRead = phase == 'r' && (opcode == 0x101B
          || opcode == 0x9211 || opcode == 0x9219);
      int maxData = MAX_DATA;
      if (rangedRead) {
        // The byte count is the last parameter.
        int size = opcode == 0x101B ? 2 : 3;
        if (params.length != size + 1 || params[size] < 1 || params[size] > 1 << 20)
          throw new IllegalArgumentException("文件读取块必须为1字节至1MiB");
        maxData = (int) params[size];
      } else if (phase == 'r' && opcode == 0x100A) {
        maxData = 2 << 20;
      } else if (phase == 'r' && (opcode == 0x1001
          || opcode == 0x1004
          || opcode == 0x1005
          || opcode == 0x1007
          || opcode == 0x1008
          || opcode == 0x9803
          || opcode == 0x9805)) {
        maxData = 8 << 20;
      }
      // The caller deadline can only shorten this. A ranged read whose caller deadline is 5 s away
      // waits 5 s, not 30 s.
      long timeoutNanos = photoRead ? 90_000_000_000L
          : rangedRead ? 30_000_000_000L : 10_000_000_000L;
      long deadline = Math.min(callerDeadline, System.nanoTime() + timeoutNanos);
      // An already expired deadline fails here, before anything is sent, so the connection stays
      // open.
      if (deadline - System.nanoTime() <= 0)
        throw new SocketTimeoutException("相机事务等待已超时");
      // From here on any failure closes the connection, because a half-finished transaction leaves
      // the command channel out of step.
      try {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Request body: data-phase flag (2 when sending data, otherwise 1), 16-bit opcode,
        // transaction id, then the 32-bit parameters.
        write32(body, phase == 'w' ? 2 : 1); write16(body, opcode); write32(body, tid);
        for (long p : params) write32(body, p);
        send(socket, 6, body.toByteArray());
        // A start packet carries the total length, then the payload follows in 64 KiB slices, with
        // the last slice sent as type 12. For 150000 bytes that is 65536 and 65536 as type 10,
        // then 18928 as type 12. An empty payload becomes a lone type 12.
        if (phase == 'w') {
          ByteArrayOutputStream start = new ByteArrayOutputStream();
          write32(start, tid); write64(start, payload.length);
          send(socket, 9, start.toByteArray());
          if (payload.length == 0) send(socket, 12, le32(tid));
          for (int offset = 0; offset < payload.length; offset += 65536) {
            int count = Math.min(65536, payload.length - offset);
            byte[] packet = new byte[count + 4];
            System.arraycopy(le32(tid), 0, packet, 0, 4);
            System.arraycopy(payload, offset, packet, 4, count);
            boolean end = offset + count == payload.length;
            send(socket, end ? 12 : 10, packet);
          }
        }
        // declared stays -1 until a start packet arrives, and also when the camera declares an
        // unknown length.
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        boolean dataStarted = false, dataCompleted = false; long declared = -1;
        while (true) {
          // The 40-byte margin over maxData covers the packet header and the transaction prefix.
          Packet p = receive(socket, deadline, maxData + 40);
          if (p.type == 7) {
            Event r = parseCode(p.data, 5);
            // The response must use the 0x2000 or 0xA000 code range, match this transaction and
            // not arrive in the middle of a data phase.
            if ((r.code & 0xF000) != 0x2000 && (r.code & 0xF000) != 0xA000) throw new IOException("无效PTP响应码");
            if (r.transaction != tid || (dataStarted && !dataCompleted))
              throw new IOException("响应事务或数据阶段不匹配");
            if (phase == 'r' && r.code == 0x2001 && !dataStarted)
              throw new IOException("成功响应缺少数据阶段");
            // Track the session state and the next transaction id.
            if (r.code == 0x2001 && commandLossAllowed) {
              sessionOpen = true; transaction = 1;
            } else if (r.code == 0x2001 && opcode == 0x1003) {
              sessionOpen = false; transaction = 0;
            } else if (sessionOpen) transaction++;
            return new Reply(r.code, in.toByteArray(), r.params);
          }
          if (p.type == 9) {
            if (phase != 'r' || dataStarted || p.data.length != 12 || u32(p.data, 0) != tid)
              throw new IOException("无效数据开始包");
            // All ones (-1 as a long) means the length is unknown, so only maxData bounds the
            // data. Any other negative value or one above maxData is rejected.
            declared = i64(p.data, 4);
            if (declared < 0 && declared != 0xffff_ffff_ffff_ffffL || declared > maxData)
              throw new IOException("相机数据超出本次读取大小上限");
            dataStarted = true;
          } else if (p.type == 10 || p.type == 12) {
            if (phase != 'r' || !dataStarted || dataCompleted || p.data.length < 4 || u32(p.data, 0) != tid)
              throw new IOException("无效数据包或事务号");
            int chunk = p.data.length - 4;
            // Long arithmetic avoids int overflow. A known length is enforced on each chunk and
            // must match exactly at the end packet.
            if ((long) in.size() + chunk > maxData || declared >= 0 && (long) in.size() + chunk > declared)
              throw new IOException("数据超出声明长度");
            in.write(p.data, 4, chunk);
            // Only the end packet may carry zero data bytes.
            if (p.type == 12) {
              if (declared >= 0 && in.size() != declared) throw new IOException("数据截断");
              dataCompleted = true;
            } else if (chunk == 0) throw new IOException("空中间数据包");
          } else if (p.type == 11) throw new IOException("相机取消事务");
          else throw new IOException("命令通道包类型不匹配");
        }
      } catch (IOException | RuntimeException e) { close(); throw e; }
    }
  }

  /**
   * Sends no payload, so a 'w' call through this form has an empty data phase.
   */
  public Reply call(char phase, int opcode, long... parameters) throws IOException {
    return call(phase, opcode, parameters, new byte[0]);
  }

  /**
   * Runs on the event thread until close or a newer connect changes the generation. It waits for
   * the first header byte in 250 ms polls, then reads the rest with a 10-second deadline and a
   * 128-byte cap.
   */
  private void readEvents(long connectionGeneration) {
    try {
      while (!closed && connectionGeneration == generation) {
        Socket socket = eventSocket;
        // Short poll so the idle reader notices a closed or replaced connection promptly.
        socket.setSoTimeout(250);
        int type; try { type = socket.getInputStream().read(); }
        catch (SocketTimeoutException e) { continue; }
        if (type < 0) throw new EOFException("事件通道断开");
        Packet p = readPacket(socket, System.nanoTime() + 10_000_000_000L, 128, type);
        // Pings are answered here. Type 8 event packets may carry up to three parameters.
        if (p.type == 13 || p.type == 14) {
          if (p.data.length != 0) throw new IOException("无效Ping包");
          if (p.type == 13) send(socket, 14, new byte[0]);
        } else if (p.type == 8) synchronized (eventLock) {
          // At 256 queued events the oldest is dropped, so a caller that never drains keeps memory
          // bounded.
          if (events.size() == 256) events.removeFirst();
          events.addLast(parseCode(p.data, 3));
        } else throw new IOException("无效事件包");
      }
    } catch (Exception e) { synchronized (lifecycleLock) {
      // Only the current connection's reader records an error and closes. A reader ended by close
      // or replaced by a reconnect exits silently.
      if (!closed && connectionGeneration == generation) {
        eventError = "Wi-Fi 事件连接断开，请重连";
        close();
      }
    } }
  }

  /**
   * Copies and empties the queue under one lock, so each event is returned once.
   */
  public List<Event> drainEvents() {
    synchronized (eventLock) { List<Event> out = new ArrayList<>(events); events.clear(); return out; }
  }

  /** Drains the queued events as JSON objects. */
  public JSONArray pollEvents() throws Exception {
    // Each event becomes an object with code, transaction and params as a JSON array.
    JSONArray a = new JSONArray();
    for (Event e : drainEvents()) { JSONArray p = new JSONArray();
      for (long v : e.params) p.put(v);
      a.put(new JSONObject().put("code", e.code).put("params", p)
          .put("transaction", e.transaction)); }
    return a;
  }

  /**
   * Answers and skips ping packets, and one deadline covers all packets read in the loop.
   */
  private static Packet receive(Socket s, long deadline, int maxBytes) throws IOException {
    while (true) {
      Packet p = readPacket(s, deadline, maxBytes, -1);
      if (p.type == 13 || p.type == 14) {
        if (p.data.length != 0) throw new IOException("无效Ping包");
        if (p.type == 13) send(s, 14, new byte[0]);
      } else return p;
    }
  }

  /**
   * first is a header byte the caller already consumed, or -1. The length includes the 8-byte
   * header, so a 20-byte packet yields 12 data bytes. Bad lengths are rejected before allocation.
   */
  private static Packet readPacket(Socket s, long deadline, int maxBytes, int first) throws IOException {
    byte[] h = new byte[8]; int off = 0;
    if (first >= 0) h[off++] = (byte) first;
    exact(s, h, off, 8 - off, deadline);
    long len = u32(h, 0), type = u32(h, 4);
    if (len < 8 || len > maxBytes || type < 1 || type > 14) throw new IOException("PTP/IP 包长度或类型无效");
    byte[] b = new byte[(int) len - 8]; exact(s, b, 0, b.length, deadline);
    return new Packet((int) type, b);
  }

  /**
   * Each round sets the read timeout to the remaining time rounded up to whole milliseconds. For
   * example, 1.5 ms left gives 2 ms, and 0.2 ms gives 1 ms rather than 0, which a socket treats as
   * waiting forever.
   */
  private static void exact(Socket s, byte[] b, int off, int len, long deadline) throws IOException {
    while (len > 0) {
      long remaining = deadline - System.nanoTime();
      if (remaining <= 0) throw new SocketTimeoutException("相机通信超时");
      s.setSoTimeout((int) Math.max(1, (remaining + 999_999) / 1_000_000));
      int n = s.getInputStream().read(b, off, len); if (n < 0) throw new EOFException("相机连接断开");
      off += n; len -= n;
    }
  }

  /**
   * Header and body are built into one array and written in a single call.
   */
  private static void send(Socket s, int type, byte[] data) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 8);
    write32(out, data.length + 8); write32(out, type); out.write(data);
    s.getOutputStream().write(out.toByteArray()); s.getOutputStream().flush();
  }

  /**
   * Layout is a 16-bit code, a 32-bit transaction id, then 32-bit parameters, so 14 bytes give two
   * parameters. max is 5 for responses and 3 for events.
   */
  private static Event parseCode(byte[] data, int max) throws IOException {
    if (data.length < 6 || (data.length - 6) % 4 != 0 || (data.length - 6) / 4 > max) throw new IOException("无效响应参数长度");
    long[] params = new long[(data.length - 6) / 4];
    for (int i = 0; i < params.length; i++) params[i] = u32(data, 6 + i * 4);
    return new Event(u16(data, 0), u32(data, 2), params);
  }

  /**
   * Can run from any thread and more than once. Flags and sockets change under lifecycleLock, and
   * the sockets are closed outside it, which makes blocked reads in callWithin or readEvents fail.
   */
  public void close() {
    Socket c, e; synchronized (lifecycleLock) {
      closed = true; generation++; c = commandSocket; e = eventSocket; commandSocket = null; eventSocket = null;
    }
    if (c != null) try { c.close(); } catch (IOException ignored) {}
    if (e != null) try { e.close(); } catch (IOException ignored) {}
  }

  public static void validateIpv4(String ip) {
    if (ip == null) throw new IllegalArgumentException("缺少相机 IP");
    String[] p = ip.split("\\.", -1);
    if (p.length != 4) throw new IllegalArgumentException("需要相机 IPv4 地址");
    for (String v : p) if (!v.matches("0|[1-9][0-9]{0,2}") || Integer.parseInt(v) > 255)
      throw new IllegalArgumentException("无效 IPv4 地址");
    int first = Integer.parseInt(p[0]); if (first == 0 || first >= 224) throw new IllegalArgumentException("需要单播相机地址");
  }

  /**
   * Little-endian helpers. u32 returns a long so values above 0x7fffffff stay positive, and le32
   * keeps only the low 32 bits.
   */
  static int u16(byte[] b, int o) { return (b[o] & 255) | ((b[o + 1] & 255) << 8); }
  static long u32(byte[] b, int o) { return (b[o] & 255L) | ((b[o + 1] & 255L) << 8) | ((b[o + 2] & 255L) << 16) | ((b[o + 3] & 255L) << 24); }
  static long i64(byte[] b, int o) { return u32(b, o) | (u32(b, o + 4) << 32); }
  static byte[] le32(long v) { return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)}; }
  static void write16(OutputStream o, int v) throws IOException { o.write(v); o.write(v >> 8); }
  static void write32(OutputStream o, long v) throws IOException { o.write(le32(v)); }
  static void write64(OutputStream o, long v) throws IOException { write32(o, v); write32(o, v >> 32); }
  private static final class Packet { final int type; final byte[] data; Packet(int t, byte[] d) { type = t; data = d; } }

  /**
   * Response code, received data (empty without a data phase) and response parameters.
   */
  public static final class Reply extends PtpTransport.Reply {
    Reply(int code, byte[] data, long[] params) {
      super(code, data, params);
    }
  }
  /**
   * One event packet: code, transaction id and up to three parameters.
   */
  public static final class Event {
    public final int code; public final long transaction; public final long[] params;
    Event(int c, long t, long[] p) { code = c; transaction = t; params = p; }
  }
}
