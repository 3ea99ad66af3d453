/*
 * Runs a remote-control session with one camera over a PTP-style transport. `connect` opens the
 * transport, parses the device-info reply, checks the model string and the reported operations,
 * opens a session, runs the vendor handshake and caches the parsed property list. Every public
 * instance method is synchronized. Most of them refresh the shared `properties` array through
 * `getProperties` before deciding anything, and they read state only from that cache, from the
 * `operations` and `controls` sets and from `protocolVersion`. Button presses, property writes and
 * pending-photo reads go through `callData`, which checks the activation supplier. Changes the
 * object makes itself are recorded so that `close` can undo them before ending the session: a
 * recording it started, the priority value it replaced and the transfer settings it rewrote.
 */
package com.talnelor.remote;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 复用单条已建立连接的 ZV-E10 Sony 电脑遥控会话。 */
public final class SonyCamera {
    /**
     * Codes that `parseProperties` may mark as "writable". The property must also report get/set 1
     * and enabled 1, protocol 0x12c, an integer type 1–8, a numeric current value, and either
     * choices or a range. This set affects only "writable" (used by `setProperty`), not
     * "camera_writable", which the priority and transfer-setting code relies on.
     */
    private static final Set<Integer> SETTABLE = new HashSet<>(Arrays.asList(
        0x5005, 0x5007, 0x500A, 0x500B, 0x500C, 0x500E, 0x5010,
        0x5013, 0xD200, 0xD201, 0xD203, 0xD20D, 0xD20F, 0xD210,
        0xD211, 0xD21B, 0xD21C, 0xD21E, 0xD222, 0xD22C, 0xD231,
        0xD23F, 0xD240, 0xD241, 0xD242, 0xD252, 0xD253, 0xD255,
        0xD25F));
    /**
     * Display names keyed by numeric property code. `parseProperties` falls back to a generic "属性
     * 0x…" label for any code that is not in this map.
     */
    private static final Map<Integer, String> NAMES = new HashMap<>();
    static {
        // Each entry is "hex code:name". The hex part is parsed with radix 16, so "d200" and
        // "5001" both work whatever their letter case.
        String[] names = {
            "5001:电池电量", "5003:图像尺寸", "5004:图像质量",
            "5005:白平衡", "5007:光圈", "500A:对焦模式",
            "500B:测光模式", "500C:闪光模式", "500E:曝光模式",
            "500F:ISO", "5010:曝光补偿", "5013:拍摄模式",
            "d200:闪光补偿", "d201:动态范围优化", "d203:图像尺寸",
            "d20d:快门速度", "d20e:电池状态", "d20f:色温",
            "d210:白平衡 G/M 微调", "d211:长宽比", "d213:对焦状态",
            "d214:预计文件大小", "d215:照片传输队列",
            "d217:AE 锁定", "d218:电池剩余百分比",
            "d21b:照片效果", "d21c:白平衡 A/B 微调",
            "d21d:录像状态", "d21e:ISO",
            "d21f:闪光曝光锁定", "d221:实时画面状态",
            "d222:照片保存位置", "d22c:对焦区域",
            "d231:实时画面曝光效果",
            "d23f:图片配置文件", "d240:创意风格",
            "d241:视频文件格式", "d242:视频录制设置",
            "d248:存储卡状态", "d249:剩余可拍照片",
            "d24a:剩余录像时间", "d24c:对焦位置",
            "d24e:自动白平衡锁定", "d251:过热状态",
            "d252:JPEG 质量", "d253:照片文件格式",
            "d254:对焦放大", "d255:AF 跟踪灵敏度",
            "d25a:操作优先权", "d25b:变焦可用状态",
            "d25c:变焦倍率", "d25f:变焦设置",
            "d260:变焦类型", "d264:遥控限制",
            "d26a:实时画面画质档", "d278:Wi-Fi 实时画面地址"
        };
        for (String item : names) {
            // The split happens at the first colon only, so names that contain colons later on
            // would still parse.
            int colon = item.indexOf(':');
            // `HashMap.put` replaces an existing key, so a code that appears twice keeps the last
            // name given for it.
            NAMES.put(Integer.parseInt(item.substring(0, colon), 16), item.substring(colon + 1));
        }
        // These puts run after the loop, so the label 0xd24c received in the loop is replaced
        // here, and two codes with no loop entry are added.
        NAMES.put(0xd24c, "镜头焦点位置");
        NAMES.put(0xd268, "遥控端 JPEG 传输尺寸");
        NAMES.put(0xd269, "遥控端 RAW+JPEG 保存类型");
    }

    /**
     * Holds the metadata of one downloaded photo (a copy of the checked pending info plus
     * received_size) together with the bytes read from the camera.
     */
    public static final class Photo {
        public final JSONObject info;
        public final byte[] data;
        Photo(JSONObject info, byte[] data) { this.info = info; this.data = data; }
    }

    /** 拒绝时保留 PTP 响应码，供实时画面据此区分未就绪与故障。 */
    public static final class LiveViewNotReady extends IOException {
        private static final long serialVersionUID = 1L;
        public final int response;
        LiveViewNotReady(int response) {
            super(String.format(Locale.ROOT, "USB 取景尚未就绪：PTP 0x%04X", response));
            this.response = response;
        }
    }

    public final PtpTransport transport;
    /**
     * Polled on every gated call rather than cached, so revoking activation affects the very next
     * press or write. The one-argument constructor supplies a constant false, so gated operations
     * on such an instance always throw `SecurityException`.
     */
    private final BooleanSupplier activated;
    /**
     * Set once a session open succeeds, and before the handshake runs. `close` sends the
     * session-close operation and undoes recorded changes only while this is true.
     */
    private boolean session;
    /**
     * Set only after the handshake and capability checks pass. `ready()` gates on it, and `close`
     * clears it.
     */
    private boolean connected;
    /**
     * True when this object started the current recording or adopted it. `stopRecording` sends a
     * stop only while this is set, and `close` leaves it set if the stop could not be confirmed.
     */
    private boolean recordingOwned;
    /**
     * Priority value that existed before `claimPriority` wrote 1. Null means there is nothing for
     * `close` to restore.
     */
    private Long priorityOriginal;
    /**
     * Counter incremented on each successful pending-info read. A download must present the value
     * from the latest read.
     */
    private long pendingPhotoToken;
    /**
     * Private copy of the last pending-info reply. It is cleared by each new read, by downloads,
     * by transfer-setting writes and restores, and by `close`, so a download is only accepted
     * right after a fresh read with none of these steps in between.
     */
    private JSONObject pendingPhotoInfo;
    /**
     * `System.nanoTime` reading taken when `connected` became true. `capture` measures its
     * 3-second wait from here.
     */
    private long connectedAt;
    private boolean smartphoneRemote;
    /**
     * Three nanosecond durations for the last successful USB frame. The whole array is replaced at
     * once, so readers of the clone never see a mix of two frames.
     */
    private long[] usbFrameTimings = new long[3];
    /**
     * After connect this is either 0xc8 or 0x12c. Buttons, touch focus and transfer settings all
     * require 0x12c.
     */
    private int protocolVersion;
    private JSONObject info = new JSONObject();
    private JSONObject capabilities = new JSONObject();
    /**
     * Last list parsed from the property read. `getProperties` replaces it wholesale, and
     * `property`/`value` read only from it.
     */
    private JSONArray properties = new JSONArray();
    private final Set<Integer> operations = new HashSet<>();
    private final Set<Integer> controls = new HashSet<>();

    /**
     * Records, for one transfer property, the value found before the first write, the value this
     * object wrote, and the data type used to encode both values.
     */
    private static final class TransferSetting {
        final long original, applied; final int type;
        TransferSetting(long original, long applied, int type) {
            this.original = original; this.applied = applied; this.type = type;
        }
    }
    // 本应用改过的传输设置及其原值，供恢复使用。
    private final LinkedHashMap<Integer, TransferSetting> jpegTransferChanges = new LinkedHashMap<>();

    /**
     * Activation is never granted through this constructor.
     */
    public SonyCamera(PtpTransport transport) { this(transport, () -> false); }
    /**
     * Both arguments must be non-null. `requireNonNull` throws immediately rather than on first
     * use.
     */
    SonyCamera(PtpTransport transport, BooleanSupplier activated) {
        this.transport = Objects.requireNonNull(transport);
        this.activated = Objects.requireNonNull(activated);
    }
    private void requireActivated() {
        // The exception is unchecked, so it passes through the `throws Exception` signatures
        // unchanged. `prepareJpegTransfer` relies on its type to tell a lost activation apart from
        // a device error.
        if (!activated.getAsBoolean()) throw new SecurityException("请先激活设备");
    }

    /**
     * Sends an empty payload, so a call made this way can never match the button-release exemption
     * in `callData`.
     */
    private byte[] call(char direction, int operation, long... parameters) throws Exception {
        return callData(direction, operation, parameters, new byte[0]);
    }

    /**
     * Gate for operations that change camera state or read queued photos. It then delegates to
     * `callDataUnchecked`, which turns any rejection into an `IOException`.
     */
    private byte[] callData(char direction, int operation, long[] parameters, byte[] data) throws Exception {
        // 半按、快门、录像按钮的释放（值 1）不要求激活。
        boolean buttonRelease = operation == 0x9207 && parameters.length == 1
            && (parameters[0] == 0xd2c1 || parameters[0] == 0xd2c2 || parameters[0] == 0xd2c8)
            && data.length == 2 && data[0] == 1 && data[1] == 0;
        // Property writes (0x9205) and button presses (0x9207) require activation, except for the
        // release case above.
        if ((operation == 0x9205 || operation == 0x9207) && !buttonRelease) requireActivated();
        // 读取待传输照片（句柄 0xFFFFC001）同样要求激活。
        if ((operation == 0x1008 || operation == 0x1009) && parameters.length > 0
                && parameters[0] == 0xffffc001L) requireActivated();
        return callDataUnchecked(direction, operation, parameters, data);
    }

    /**
     * Returns the payload only when the reply is OK. Any other response becomes an `IOException`
     * naming the operation and the response code. `restoreJpegTransferSettings` and `close` call
     * this directly so their writes are not blocked by the activation gate.
     */
    private byte[] callDataUnchecked(char direction, int operation, long[] parameters, byte[] data) throws Exception {
        PtpTransport.Reply reply = transport.call(direction, operation, parameters, data);
        if (!reply.ok) throw new IOException(String.format(Locale.ROOT,
            "相机拒绝 0x%04X：PTP 0x%04X", operation, reply.response));
        return reply.data;
    }

    /** 初始化端点、建立会话并采集和校验协议/属性。 */
    public synchronized JSONObject connect() throws Exception {
        // Uses the PC-remote service. Calling this again while connected with the same service
        // just returns a fresh snapshot.
        return connectInternal(false);
    }

    /** 通过相机 DIRECT Wi-Fi 以智能手机遥控服务建立会话。 */
    public synchronized JSONObject connectSmartphoneRemote() throws Exception {
        // The smartphone service is refused on USB before any I/O happens.
        if (transport.isUsb()) throw new IOException("智能手机遥控会话需要相机 DIRECT Wi-Fi");
        return connectInternal(true);
    }

    private JSONObject connectInternal(boolean smartphone) throws Exception {
        // When already connected, a matching service makes this idempotent, and a different
        // service is refused instead of silently reconnecting.
        if (connected) {
            if (smartphoneRemote != smartphone) {
                throw new IOException("请先结束原功能会话，再切换连接服务");
            }
            return snapshot();
        }
        // From this point on, any exception runs `close()`, which resets the flags and closes the
        // transport before the exception is rethrown, so a failed connect leaves no half-open
        // state.
        transport.connect();
        try {
            // `Reader` is strictly sequential, so the fields must be read in exactly the order the
            // reply lays them out: five u16 arrays follow the header, then manufacturer, model,
            // firmware, one further string that is discarded, and finally a tail that must be all
            // zero.
            Reader ini = new Reader(call('r', 0x1001));
            info = new JSONObject().put("standard_version", ini.u16())
                .put("vendor_id", ini.u32()).put("vendor_version", ini.u16())
                .put("vendor_description", ini.string()).put("functional_mode", ini.u16());
            for (String key : new String[] {"operations", "events", "properties", "capture_formats", "image_formats"}) info.put(key, ini.array16());
            info.put("manufacturer", ini.string()).put("model", ini.string())
                .put("firmware", ini.string()); ini.string(); ini.zeroTail();
            // Exact string comparison. Any other model string, or a missing one, aborts the
            // connect.
            if (!"ZV-E10".equals(info.optString("model"))) throw new IOException("当前仅验证初代 ZV-E10");
            operations.clear(); JSONArray ops = info.getJSONArray("operations");
            for (int i = 0; i < ops.length(); i++) operations.add(ops.getInt(i));
            // The handshake, the capability read and the property read below depend on these three
            // operation codes.
            if (!operations.containsAll(Arrays.asList(0x9201, 0x9202, 0x9209)))
                throw new IOException("相机没有报告电脑遥控接口");
            // Example: a smartphone connect whose device info lists 0x9210 sends 0x9210 with
            // parameters (1, 0). Every other case sends 0x1002 with session parameter 1.
            int open = smartphone && operations.contains(0x9210) ? 0x9210 : 0x1002;
            PtpTransport.Reply opened = open == 0x9210
                ? transport.call('n', 0x9210, 1, 0) : transport.call('n', 0x1002, 1);
            // On USB only, a response of 0x201e leads to one close-and-retry. Either success or
            // 0x2003 from the close is accepted before reopening, and the result of the retry is
            // then checked below like any other open.
            if (transport.isUsb() && opened.response == 0x201e) {
                PtpTransport.Reply closed = transport.call('n', 0x1003);
                if (closed.ok || closed.response == 0x2003) opened = transport.call('n', 0x1002, 1);
                else throw new IOException("相机旧 USB 会话无法结束，请拔插 USB 数据线后重试");
            }
            if (!opened.ok) throw new IOException(String.format(Locale.ROOT, "无法打开相机会话：PTP 0x%04X", opened.response));
            // Set before the handshake so that a failure from here on makes `close` send the
            // session-close operation.
            session = true;
            // The handshake runs as step 1, step 2, capability read, step 3. `connected` only
            // becomes true after step 3.
            call('r', 0x9201, 1, 0, 0); call('r', 0x9201, 2, 0, 0);
            Reader capabilityReader = new Reader(call('r', 0x9202, 0x12c, 1));
            // The first u16 of the capability reply is the protocol version. Only 0xc8 and 0x12c
            // are accepted.
            protocolVersion = capabilityReader.u16();
            if (protocolVersion != 0xc8 && protocolVersion != 0x12c) throw new IOException("未支持的 Sony 遥控协议版本");
            // Property-code array followed by control-code array. Only the control codes feed
            // `prepareControl`.
            JSONArray properties = capabilityReader.array16();
            JSONArray controls = capabilityReader.array16();
            capabilities = new JSONObject().put("protocol_version", protocolVersion)
                .put("property_codes", properties).put("control_codes", controls);
            // Cleared before refilling so that codes from an earlier connection do not survive.
            this.controls.clear();
            for (int i = 0; i < controls.length(); i++) this.controls.add(controls.getInt(i));
            call('r', 0x9201, 3, 0, 0);
            connected = true; smartphoneRemote = smartphone; connectedAt = System.nanoTime();
            // Must come after `connected = true`, because `getProperties` calls `ready()`.
            getProperties();
            return snapshot();
        } catch (Exception e) {
            // `close()` never throws, so the caller receives the original failure.
            close(); throw e;
        }
    }

    public synchronized JSONObject snapshot() throws Exception {
        // Every nested JSON value is copied by serialising it and parsing it again, so callers
        // cannot modify the cached info, capabilities or properties.
        return new JSONObject().put("connected", connected)
            .put("connection_service", smartphoneRemote ? "smartphone" : "pc_remote")
            .put("camera", new JSONObject(info.toString()))
            .put("protocol_version", protocolVersion)
            .put("capabilities", new JSONObject(capabilities.toString()))
            .put("properties", new JSONArray(properties.toString()))
            .put("recording_owned", recordingOwned);
    }

    private void ready() throws IOException {
        if (!connected) throw new IOException("相机尚未连接");
    }

    /**
     * Each call sends a fresh property read and replaces the cache. Callers refresh before every
     * decision because any later `value`/`property` lookup sees only this cache.
     */
    public synchronized JSONArray getProperties() throws Exception {
        ready(); properties = parseProperties(call('r', 0x9209), protocolVersion);
        return new JSONArray(properties.toString());
    }

    /**
     * Linear scan of the cache. It returns null when the camera did not report the code.
     */
    private JSONObject property(int code) throws Exception {
        for (int i = 0; i < properties.length(); i++) {
            JSONObject item = properties.getJSONObject(i);
            if (item.getInt("code") == code) return item;
        }
        return null;
    }

    /**
     * Returns null when the property is absent or its current value is not a `Number`. That covers
     * strings, arrays, 128-bit values and uint64 values of 2^63 or more, which `Reader.value`
     * returns as strings.
     */
    private Long value(int code) throws Exception {
        JSONObject item = property(code);
        Object value = item == null ? null : item.opt("current");
        return value instanceof Number ? ((Number) value).longValue() : null;
    }

    /** 仅返回相机属性报告的 URL，不替相机猜测 Wi-Fi 地址。 */
    public synchronized String liveViewUrl() throws Exception {
        // Refreshes first. `optString` turns an absent or null current value into "", which is
        // then rejected below.
        ready(); getProperties(); JSONObject item = property(0xd278);
        String url = item == null ? "" : item.optString("current", "");
        if (url.isEmpty()) throw new IOException("相机未提供实时画面 URL");
        return url;
    }

    /** 通过 USB 读取一帧取景 JPEG。 */
    public synchronized byte[] usbLiveView() throws Exception {
        ready(); if (!transport.isUsb()) throw new IOException("当前不是 USB 连接");
        // The three timestamps split the frame into the info read, the data read and the
        // unpacking. They are stored only when a frame is returned.
        long startedAt = System.nanoTime();
        // Object-info read for the live-view handle. A not-ready or other rejection here throws
        // before the data read is attempted.
        usbPreviewRead(0x1008);
        long handleReadyAt = System.nanoTime();
        byte[] data = usbPreviewRead(0x1009);
        long frameReadyAt = System.nanoTime();
        // 8,454,144 is 65,536 + 8,388,608, the largest offset plus the largest length that the
        // header check below accepts.
        if (data.length > 8_454_144) throw new IOException("USB 取景帧超过大小上限");
        // A payload that starts with FF D8 is taken as a bare JPEG. Shorter or differently
        // prefixed payloads fall through to the header path.
        if (data.length >= 4 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) {
            byte[] frame = LiveViewPump.trimJpeg(data);
            usbFrameTimings = new long[] {
                handleReadyAt - startedAt, frameReadyAt - handleReadyAt,
                System.nanoTime() - frameReadyAt };
            return frame;
        }
        // 非 JPEG 开头时，载荷以 8 字节偏移/长度头开始，剥离后才是 JPEG。
        if (data.length < 8) throw new IOException("USB 取景包头被截断");
        // Both header fields are read as u32 values into longs, so `offset + length` cannot
        // overflow. Example: offset 16 and length 1000 pass on a 1016-byte payload but fail on a
        // 1015-byte one.
        long offset = PtpIpTransport.u32(data, 0);
        long length = PtpIpTransport.u32(data, 4);
        if (offset < 8 || offset > 65_536 || length < 4 || length > 8_388_608
                || offset + length > data.length) {
            throw new IOException("USB 取景帧偏移或长度无效");
        }
        byte[] frame = LiveViewPump.trimJpeg(
            Arrays.copyOfRange(data, (int) offset, (int) (offset + length)));
        usbFrameTimings = new long[] {
            handleReadyAt - startedAt, frameReadyAt - handleReadyAt,
            System.nanoTime() - frameReadyAt };
        return frame;
    }

    /** 最近一帧的 [对象信息, 载荷传输, 解包] 耗时（纳秒）。 */
    public synchronized long[] usbLiveViewTimings() {
        // Returns a copy, so callers cannot alter the stored timings.
        return usbFrameTimings.clone();
    }

    /** 相机以 0x2009/0x200F/0x2019 拒绝时视为取景帧尚未就绪，其余拒绝为故障。 */
    private byte[] usbPreviewRead(int operation) throws IOException {
        PtpTransport.Reply reply = transport.call('r', operation, 0xffffc002L);
        if (reply.ok) return reply.data;
        // These three responses become `LiveViewNotReady`, a subclass of `IOException`, so callers
        // can retry on them and treat everything else as an error.
        if (reply.response == 0x2009 || reply.response == 0x200f || reply.response == 0x2019) {
            throw new LiveViewNotReady(reply.response);
        }
        throw new IOException(String.format(Locale.ROOT,
            "USB 取景操作 0x%04X 被拒绝：PTP 0x%04X", operation, reply.response));
    }

    public synchronized JSONObject setProperty(int code, long desired) throws Exception {
        // Refreshes first so that the writable check uses current flags. The "writable" flag
        // requires the code to be in `SETTABLE` as well as camera-side settable.
        requireActivated(); ready(); getProperties(); JSONObject item = property(code);
        if (item == null || !item.optBoolean("writable")) throw new IOException("属性当前不可写或语义尚未确认");
        // Drive mode values are written only when `DriveMode` recognises them.
        if (code == 0x5013 && !DriveMode.safeCaptureMode(desired)) {
            throw new IOException("未识别此拍摄模式，不猜测写入原始值");
        }
        // Runs the type-width check and the choice/range check before anything is sent.
        validateValue(item, desired);
        // The single parameter is the property code. The payload is the value encoded at the
        // property's reported data type.
        callData('w', 0x9205, new long[] {code},
            encodeValue(item.getInt("data_type"), desired));
        // Polls every 150 ms for up to 5 s until the read-back equals the requested value. A
        // timeout throws even though the write itself was acknowledged.
        long deadline = System.nanoTime() + 5_000_000_000L;
        while (System.nanoTime() < deadline) {
            getProperties(); Long current = value(code);
            if (current != null && current == desired) return snapshot();
            Thread.sleep(150);
        }
        throw new IOException("相机未确认属性已应用");
    }

    /**
     * Calls `encodeValue` first, so a value too wide for the data type fails before the form
     * checks. Form 0 has no further check.
     */
    private static void validateValue(JSONObject item, long desired) throws Exception {
        encodeValue(item.getInt("data_type"), desired);
        int form = item.getInt("form");
        if (form == 2) {
            // For a dual-list enumeration, `choices` holds the second list parsed, so only the
            // currently offered values pass.
            boolean found = false; JSONArray choices = item.getJSONArray("choices");
            for (int i = 0; i < choices.length(); i++) {
                Object value = choices.get(i);
                if (value instanceof Number && ((Number) value).longValue() == desired) found = true;
            }
            if (!found) throw new IOException("取值不在相机当前可选值中");
        }
        if (form == 1) {
            JSONObject range = item.getJSONObject("range");
            long min = range.getLong("min"), max = range.getLong("max"), step = range.getLong("step");
            // Example: min 100, max 6400, step 100 and desired 250 gives (250 − 100) % 100 = 50,
            // so the value is rejected. A step of 0 skips the step test.
            if (desired < min || desired > max || (step != 0 && (desired - min) % step != 0)) {
                throw new IOException("取值不符合相机范围/步长");
            }
        }
    }

    private void prepareControl(int code) throws Exception {
        // Requires a live connection, protocol 0x12c, the control code in the reported controls
        // and operation 0x9207. Activation is not checked here.
        ready(); if (protocolVersion != 0x12c || !controls.contains(code) || !operations.contains(0x9207)) {
            throw new IOException("相机未报告此按钮控制");
        }
    }

    private void control(int code, int value) throws Exception {
        prepareControl(code);
        // Sends the value as two little-endian bytes, for example 2 becomes {2, 0}. Only values 1
        // and 2 are passed in.
        callData('w', 0x9207, new long[] {code}, new byte[] {(byte) value, (byte) (value >> 8)});
    }

    private void claimPriority() throws Exception {
        getProperties(); JSONObject item = property(0xd25a); Long value = value(0xd25a);
        // Returns without writing when the property is missing, the value is unreadable, it is
        // already 1, or it is not camera-writable.
        if (item == null || value == null || value == 1 || !item.optBoolean("camera_writable")) return;
        boolean available = false; JSONArray choices = item.getJSONArray("choices");
        // Non-numeric entries read as −1, so only an offered choice of exactly 1 allows the write.
        for (int i = 0; i < choices.length(); i++) if (choices.optLong(i, -1) == 1) available = true;
        if (!available) return;
        // Recorded before the write, so `close` attempts the restore even if the write or the
        // check below throws.
        priorityOriginal = value;
        callData('w', 0x9205, new long[] {0xd25a},
            encodeValue(item.getInt("data_type"), 1));
        // One read-back without polling. A value other than 1 aborts the calling action.
        getProperties(); if (!Objects.equals(value(0xd25a), 1L)) {
            throw new IOException("相机未交出控制优先权");
        }
    }

    /** 仅在已建立遥控接口时执行半按对焦控制。 */
    public synchronized JSONObject autofocus() throws Exception {
        // `claimPriority` runs before the try, so if it throws, no press has been sent and no
        // release follows.
        requireActivated(); prepareControl(0xd2c1); claimPriority(); boolean held = true;
        try {
            // Half-press (value 2), then poll focus status every 100 ms for up to 3 s. Statuses 2
            // and 6 count as focused, matching `isReportedFocused`.
            control(0xd2c1, 2); long deadline = System.nanoTime() + 3_000_000_000L;
            while (System.nanoTime() < deadline) {
                getProperties(); Long value = value(0xd213);
                if (Objects.equals(value, 2L) || Objects.equals(value, 6L)) {
                    return new JSONObject().put("focused", true).put("focus_status", value);
                }
                Thread.sleep(100);
            }
            return new JSONObject().put("focused", false).put("message", "未在等待时间内确认合焦");
        } finally { if (held) control(0xd2c1, 1); }
    }

    /** 报告坐标对焦当前是否可用及不可用的原因。 */
    public synchronized JSONObject touchFocusSupport() throws Exception {
        // Reads only the cached properties, without refreshing and without the activation check.
        // The reason chain below reports the first failing condition.
        boolean mechanism = connected && transport.isConnected() && protocolVersion == 0x12c
            && operations.contains(0x9207) && controls.contains(0xd2dc) && controls.contains(0xd2c1);
        Long mode = value(0x500a), area = value(0xd22c);
        String reason = "";
        if (!connected || !transport.isConnected()) reason = "相机尚未连接或会话已关闭";
        else if (protocolVersion != 0x12c) reason = "当前 Sony 协议版本未启用坐标对焦";
        else if (!mechanism) reason = "相机未报告 AF 区域坐标/半按对焦控制";
        else if (mode == null) reason = "无法读取对焦模式";
        else if (!isTouchAutofocusMode(mode)) {
            // Mode 1 is the MF value, so it gets a specific hint. Any other unsupported mode gets
            // a generic message.
            reason = mode == 1 ? "当前为 MF，请先选择 AF-S、AF-C、AF-A 或 DMF"
                : "当前对焦模式尚未确认支持自动对焦";
        } else if (area == null) reason = "无法读取对焦区域";
        // d22c 的 0x0001～0x0003 是广域、区与中间；只有自由点才接受触点坐标。
        else if (!isMovableSpotArea(area)) {
            reason = "请先把对焦区域设为自由点 S/M/L 或扩展自由点";
        }
        boolean supported = reason.isEmpty();
        // The 640×480 coordinate space matches the 639/479 scaling in `focusPointValue`.
        return new JSONObject().put("supported", supported).put("reason", reason)
            .put("mechanism_reported", mechanism)
            .put("focus_mode", mode == null ? JSONObject.NULL : mode)
            .put("focus_area", area == null ? JSONObject.NULL : area)
            .put("coordinate_control", 0xd2dc).put("coordinate_width", 640)
            .put("coordinate_height", 480).put("position_readback_available", false)
            .put("focus_status_available", value(0xd213) != null);
    }

    /** 在自由点 AF 区域下按取景画面归一化坐标移动对焦点并半按对焦。 */
    public synchronized JSONObject focusAt(double normalizedX, double normalizedY) throws Exception {
        // Coordinates are validated before any camera I/O, so bad input throws
        // `IllegalArgumentException` with no side effects.
        requireActivated();
        long point = focusPointValue(normalizedX, normalizedY);
        ready(); getProperties();
        // Support is checked before claiming priority and checked again afterwards, because
        // `claimPriority` refreshes the properties and may write to the camera.
        JSONObject capability = touchFocusSupport();
        if (!capability.getBoolean("supported")) throw new IOException(capability.getString("reason"));
        prepareControl(0xd2dc); prepareControl(0xd2c1); claimPriority();
        capability = touchFocusSupport();
        if (!capability.getBoolean("supported")) throw new IOException(capability.getString("reason"));
        // The status from before the move is kept so that `touchFocusConfirmed` can tell a new
        // focus result from one left over from an earlier focus.
        Long previous = value(0xd213), current = previous;
        boolean focused = false, focusTransitionObserved = false, held = true;
        int focusObservations = 0;
        // The packed point is encoded as type 6, four little-endian bytes, and sent as a control
        // payload.
        callData('w', 0x9207, new long[] {0xd2dc}, encodeValue(6, point));
        // The 120 ms minimum in `touchFocusConfirmed` is measured from after the coordinate write.
        long confirmedAt = System.nanoTime();
        try {
            control(0xd2c1, 2);
            long deadline = System.nanoTime() + 3_000_000_000L;
            while (System.nanoTime() < deadline) {
                getProperties(); current = value(0xd213); focusObservations++;
                // Seeing status 1 or 5 at any poll marks a transition, and the flag stays set for
                // the rest of the loop.
                if (Objects.equals(current, 1L) || Objects.equals(current, 5L)) focusTransitionObserved = true;
                long now = System.nanoTime();
                if (touchFocusConfirmed(previous, current, focusTransitionObserved,
                        focusObservations, now - confirmedAt)) {
                    focused = true; break;
                }
                Thread.sleep(100);
            }
        } finally { if (held) control(0xd2c1, 1); }
        // Three outcomes: confirmed; focused but with no sign of a fresh result; not focused.
        String message = focused ? "坐标请求已确认，相机报告新的合焦状态"
            : isReportedFocused(current) ? "坐标请求已确认，但合焦状态未观察到更新，无法确认此次对焦"
            : "坐标请求已确认，相机未确认合焦";
        return new JSONObject().put("coordinate_acknowledged", true)
            .put("position_verified", false).put("x", point >>> 16).put("y", point & 0xffff)
            .put("normalized_x", normalizedX).put("normalized_y", normalizedY)
            .put("focused", focused).put("reported_focused", isReportedFocused(current))
            .put("focus_status", current == null ? JSONObject.NULL : current)
            .put("focus_transition_observed", focusTransitionObserved)
            .put("focus_observations", focusObservations)
            .put("message", message);
    }

    // 自由点 S/M/L 与扩展自由点。
    public static boolean isMovableSpotArea(long value) {
        // Inclusive range 0x101–0x104, matching the four labels `displayValue` gives for 0xd22c.
        return value >= 0x101 && value <= 0x104;
    }

    /** AF-S、AF-C、AF-A 与 DMF。 */
    public static boolean isTouchAutofocusMode(long value) {
        return value == 0x2 || value == 0x8004 || value == 0x8005 || value == 0x8006;
    }

    /**
     * Rejects NaN, infinities and values outside [0, 1]. Example: (0.5, 0.5) rounds 319.5 to 320
     * and 239.5 to 240, packed as (320 << 16) | 240 = 0x014000F0.
     */
    public static long focusPointValue(double normalizedX, double normalizedY) {
        if (!Double.isFinite(normalizedX) || !Double.isFinite(normalizedY)
            || normalizedX < 0 || normalizedX > 1 || normalizedY < 0 || normalizedY > 1) {
            throw new IllegalArgumentException("请点击有效取景画面内的位置");
        }
        long x = Math.round(normalizedX * 639), y = Math.round(normalizedY * 479);
        return (x << 16) | y;
    }

    private static boolean isReportedFocused(Long value) {
        // Focus status 2 or 6. A null status is never focused.
        return Objects.equals(value, 2L) || Objects.equals(value, 6L);
    }

    /** 至少两次采样且 ≥120 ms，并观察到对焦过程或此前未合焦，才确认本次合焦。 */
    public static boolean touchFocusConfirmed(Long previous, Long current, boolean transitionObserved,
            int observations, long elapsedNanos) {
        // Example: previous 2, current 2, no transition, 3 polls, 300 ms gives false, because the
        // earlier status was already focused. Previous 3, current 6, 2 polls, 150 ms gives true.
        return observations >= 2 && elapsedNanos >= 120_000_000L && isReportedFocused(current)
            && (transitionObserved || Objects.equals(previous, 1L)
                || Objects.equals(previous, 3L) || Objects.equals(previous, 5L)
                || Objects.equals(previous, 7L));
    }

    /** 半按确认合焦（MF 下不等待）后按下并释放快门，返回驱动模式信息。 */
    public synchronized JSONObject capture() throws Exception {
        // Both buttons must be reported before any property check runs.
        requireActivated(); prepareControl(0xd2c1); prepareControl(0xd2c2); getProperties();
        Long recording = value(0xd21d), exposure = value(0x500e); Long focusMode = value(0x500a);
        // Recording status must be exactly 0. A null status, exposure mode or focus mode also
        // blocks the capture.
        if (!Objects.equals(recording, 0L)
                || exposure == null || !CameraMode.canCapture(exposure, property(0x500e))
                || focusMode == null)
            throw new IOException("请先选择相机报告的照片曝光模式并确认待机");
        // Priority is claimed before the wait, so the wait happens with priority already held.
        claimPriority();
        // 连接建立后至少等待 3 秒才按快门。
        long remaining = 3_000_000_000L - (System.nanoTime() - connectedAt);
        if (remaining > 0) Thread.sleep((remaining + 999_999) / 1_000_000);
        // Re-reads everything after the sleep, because the camera state may have changed while
        // waiting.
        getProperties(); recording = value(0xd21d); exposure = value(0x500e); focusMode = value(0x500a);
        if (!Objects.equals(recording, 0L) || exposure == null
                || !CameraMode.canCapture(exposure, property(0x500e)) || focusMode == null)
            throw new IOException("相机模式或待机状态已改变，未按快门");
        value(0x5013); boolean focused = false, held = true, shutterHeld = false;
        Long driveMode;
        try {
            // The half-press is sent inside the try, so the finally releases it on every path out
            // of this block.
            control(0xd2c1, 2);
            // Focus mode 1 skips the focus wait and proceeds to the shutter immediately.
            if (focusMode == 1) {
                // MF 不等待自动合焦确认。
            } else {
                long deadline = System.nanoTime() + 3_000_000_000L;
                while (System.nanoTime() < deadline) {
                    getProperties(); Long value = value(0xd213);
                    if (Objects.equals(value, 2L) || Objects.equals(value, 6L)) {
                        focused = true; break;
                    }
                    Thread.sleep(100);
                }
                // Returns without pressing the shutter. `shutterHeld` is still false, so only the
                // half-press is released.
                if (!focused) {
                    return captureDriveMetadata(new JSONObject().put("triggered", false).put("focused", false)
                        .put("message", "未确认合焦，未按快门"), value(0x5013), focusMode);
                }
            }
            // 按下快门前读取驱动模式，作为本次拍摄的结果信息。
            driveMode = value(0x5013);
            // Set before the press call, so the finally still attempts the shutter release if that
            // call throws.
            shutterHeld = true;
            control(0xd2c2, 2);
            // 200 ms press. `captureDriveMetadata` reports this same 200 ms as shutter_pulse_ms.
            Thread.sleep(200);
        } finally {
            // Nested finally blocks: the half-press release still runs if the shutter release
            // throws.
            try { if (shutterHeld) control(0xd2c2, 1); }
            finally { if (held) control(0xd2c1, 1); }
        }
        // Refreshes after both releases so that the save destination comes from the camera's state
        // after the press.
        getProperties();
        return captureDriveMetadata(new JSONObject().put("triggered", true)
            .put("save_destination", value(0xd222)).put("message", "快门按下/释放已确认，曝光、张数与文件以相机结果为准"),
            driveMode, focusMode);
    }

    private static JSONObject captureDriveMetadata(JSONObject result, Long drive,
            Long focusMode) throws Exception {
        // A null drive passes 0 to each `DriveMode` helper below, while drive_mode is reported as
        // JSON null and drive_mode_known as false.
        boolean known = drive != null && DriveMode.safeCaptureMode(drive);
        long safeDrive = drive == null ? 0 : drive;
        return result.put("drive_mode", drive == null ? JSONObject.NULL : drive)
            .put("drive_mode_known", known)
            .put("drive_mode_display", drive == null ? "未报告" : known
                ? DriveMode.displayName(safeDrive) : DriveMode.rawLabel(safeDrive))
            .put("drive_category", (drive == null ? DriveMode.Category.UNKNOWN
                : DriveMode.category(safeDrive)).name())
            .put("self_timer_seconds", DriveMode.selfTimerSeconds(safeDrive))
            .put("self_timer_source", "drive_mode_only")
            .put("frame_count", DriveMode.frameCountPerPress(safeDrive))
            .put("configured_frame_count", DriveMode.frameCount(safeDrive))
            .put("burst", DriveMode.isBurst(safeDrive))
            .put("requires_hold", DriveMode.requiresHold(safeDrive))
            .put("bracket_self_timer_unknown", DriveMode.bracketTimerUnknown(safeDrive))
            .put("sequence_completion_verified", false)
            .put("shutter_pulse_ms", result.optBoolean("triggered") ? 200 : 0)
            .put("focus_mode", focusMode == null ? JSONObject.NULL : focusMode);
    }

    public synchronized JSONObject startRecording() throws Exception {
        // The check runs twice, before and after `claimPriority`, and the press only happens if
        // both pass.
        requireActivated(); prepareControl(0xd2c8); getProperties();
        Long recording = value(0xd21d), exposure = value(0x500e);
        if (!Objects.equals(recording, 0L) || exposure == null
                || !CameraMode.canRecord(exposure, property(0x500e))) {
            throw new IOException("请先选择相机报告的视频或 S&Q 模式并确认待机");
        }
        claimPriority(); getProperties();
        Long confirmedRecording = value(0xd21d), confirmedExposure = value(0x500e);
        if (!Objects.equals(confirmedRecording, 0L) || confirmedExposure == null
                || !CameraMode.canRecord(confirmedExposure, property(0x500e))) {
            throw new IOException("相机模式或待机状态已改变，未开始录像");
        }
        // Ownership is taken before the press, so a failure after sending it still lets
        // `stopRecording` or `close` send a stop.
        recordingOwned = true; control(0xd2c8, 2);
        // Waits up to 4 s for 0xd21d to read 1, polling every 100 ms.
        Long value = waitRecording(1, 4000);
        // An unconfirmed start calls `stopRecording`, which sends a stop only if the status is
        // non-zero. If that stop fails, its exception replaces this one.
        if (!Objects.equals(value, 1L)) { stopRecording(); throw new IOException("未确认录像开始"); }
        return new JSONObject().put("requested", "start").put("recording", 1).put("confirmed", true);
    }

    public synchronized JSONObject stopRecording() throws Exception {
        // The stop press uses value 1 and is exempt from activation, so an owned recording can be
        // stopped after activation is lost.
        prepareControl(0xd2c8); getProperties(); Long value = value(0xd21d);
        // An unreadable status keeps ownership, so the caller can retry later.
        if (value == null) throw new IOException("无法确认录像状态，保留本应用录像归属");
        if (!recordingOwned) {
            return new JSONObject().put("requested", "stop").put("recording", value)
                .put("changed", false).put("message", "录像由相机/其他程序启动，未发送停止");
        }
        // When the status is already 0, no press is sent and ownership is simply released.
        if (value != 0) {
            // Waits up to 10 s for status 0.
            control(0xd2c8, 1); value = waitRecording(0, 10_000);
            if (!Objects.equals(value, 0L)) {
                // Ownership remains set, so `close` or a retry will attempt the stop again.
                throw new IOException("录像停止尚未确认，请重试");
            }
        }
        recordingOwned = false;
        return new JSONObject().put("requested", "stop").put("recording", 0).put("confirmed", true);
    }

    private Long waitRecording(long wanted, long timeoutMs) throws Exception {
        // Polls every 100 ms. On timeout it returns the last value seen, which may be null.
        long deadline = System.nanoTime() + timeoutMs * 1_000_000L; Long value = null;
        while (System.nanoTime() < deadline) {
            getProperties(); value = value(0xd21d);
            if (Objects.equals(value, wanted)) return value; Thread.sleep(100);
        }
        return value;
    }

    public synchronized boolean isRecordingOwned() { return recordingOwned; }

    /**
     * After this call, `stopRecording` sends a stop even for a recording this object did not
     * start.
     */
    public synchronized void adoptRecordingOwnership() { recordingOwned = true; }

    public synchronized JSONObject recoverOwnedRecording() throws Exception {
        adoptRecordingOwnership(); return stopRecording();
    }

    /** 只检查 JPEG 传输设置能否配置，不写任何传输参数。 */
    public synchronized JSONObject jpegTransferSupport() throws Exception {
        // Reads only cached values. No property is written.
        Long format = value(0xd253), destination = value(0xd222);
        // Only a known format other than 2 or 3 counts as needing a change. A null format is
        // reported separately below.
        boolean formatChange = format != null && format != 2 && format != 3;
        // True whenever the destination is not 0x11, including when it is unreadable.
        boolean destinationChange = !Objects.equals(destination, 0x11L);
        String reason = "";
        if (!connected || !transport.isConnected()) {
            reason = "相机尚未连接";
        } else if (protocolVersion != 0x12c || !operations.contains(0x9205)) {
            reason = "当前协议未支持已验证的 JPEG 传输设置";
        } else if (format == null) {
            reason = "无法确认卡内文件格式，不自动更改拍摄格式";
        } else if (formatChange) {
            reason = "相机当前不是 JPEG/RAW+JPEG，请在相机切换格式；应用不会更改卡内格式";
        } else if (!canConfigureTransferValue(0xd222, 0x11, 4, false)) {
            reason = "相机当前不允许相机+遥控端保存";
        } else if (format == 2 && !canConfigureTransferValue(0xd269,
                2, 2, destinationChange)) {
            reason = "RAW+JPEG 的仅 JPEG 发送项缺失或当前不可配置";
        }
        // The resize check is computed independently and never affects `supported`.
        boolean restrictedSize = canConfigureTransferValue(0xd268,
            2, 2, destinationChange);
        return new JSONObject().put("supported", reason.isEmpty()).put("reason", reason)
            .put("camera_resize_supported", restrictedSize)
            .put("requires_format_change", formatChange)
            .put("requires_destination_change", destinationChange)
            .put("card_file_format", format == null ? JSONObject.NULL : format)
            .put("current", currentTransferSettings())
            .put("original_settings", getJpegTransferOriginalSettings())
            .put("modified", !jpegTransferChanges.isEmpty());
    }

    private boolean canConfigureTransferValue(int code, long wanted, int expectedType,
            boolean transientRuleAllowed) throws Exception {
        // Requires the property, a readable value and the expected data type. A matching current
        // value then succeeds at once.
        JSONObject item = property(code); Long current = value(code);
        if (item == null || current == null || item.optInt("data_type") != expectedType) {
            return false;
        }
        if (current == wanted) return true;
        if (item.optBoolean("camera_writable")) {
            // A camera-writable item passes when the wanted value validates and the item has a
            // form, meaning choices or a range.
            try { validateValue(item, wanted); return item.optInt("form") != 0; }
            catch (Exception ignored) { return false; }
        }
        // Otherwise it passes only when the caller allows it, get/set is 1, enabled is 0, and the
        // wanted value appears in `full_choices` or `choices`.
        if (!transientRuleAllowed || item.optInt("get_set") != 1
                || item.optInt("enabled") != 0) return false;
        for (String key : new String[] {"full_choices", "choices"}) {
            JSONArray choices = item.optJSONArray(key);
            if (choices == null) continue;
            for (int j = 0; j < choices.length(); j++) {
                Object value = choices.opt(j);
                if (value instanceof Number && ((Number) value).longValue() == wanted) return true;
            }
        }
        return false;
    }
    private JSONObject currentTransferSettings() throws Exception {
        JSONObject values = new JSONObject();
        for (int code : new int[] {0xd222, 0xd269, 0xd268}) {
            Long value = value(code);
            // Keys use the low 12 bits, so 0xd222 becomes "d222", the same key format that
            // `adoptJpegTransferSettings` accepts.
            values.put(String.format(Locale.ROOT, "d%03x", code & 0xfff),
                value == null ? JSONObject.NULL : value);
        }
        return values;
    }

    public synchronized JSONObject getJpegTransferOriginalSettings() throws JSONException {
        JSONObject values = new JSONObject();
        // Lists only the recorded originals, in the map's insertion order.
        for (Map.Entry<Integer, TransferSetting> entry : jpegTransferChanges.entrySet()) {
            values.put(String.format(Locale.ROOT, "d%03x", entry.getKey() & 0xfff),
                entry.getValue().original);
        }
        return values;
    }

    /** 采用外部保存的原设置备份；已有的恢复记录不会被覆盖。 */
    public synchronized void adoptJpegTransferSettings(JSONObject backup) throws Exception {
        // A null backup is ignored.
        if (backup == null) return;
        // The backup is validated fully into this map before anything is merged, so one bad key or
        // value throws and leaves the existing records untouched.
        LinkedHashMap<Integer, TransferSetting> restored = new LinkedHashMap<>();
        Iterator<String> keys = backup.keys();
        while (keys.hasNext()) {
            // Keys are compared in lower case, so "D222" is accepted.
            String key = keys.next(), lower = key.toLowerCase(Locale.ROOT);
            int code;
            switch (lower) {
                case "d222" -> code = 0xd222;
                case "d269" -> code = 0xd269;
                case "d268" -> code = 0xd268;
                default -> throw new IOException("备份包含非传输设置");
            }
            Object raw = backup.get(key);
            // Only integral boxed types pass. A floating-point value such as 17.0 is rejected.
            if (!(raw instanceof Byte) && !(raw instanceof Short)
                    && !(raw instanceof Integer) && !(raw instanceof Long)) {
                throw new IOException("传输备份值必须为整数");
            }
            long value = ((Number) raw).longValue();
            if (!isTransferRestoreValue(code, value)) {
                throw new IOException("传输备份值不在已确认枚举内");
            }
            // The type and applied value match what `prepareJpegTransfer` writes: type 4 and 0x11
            // for the destination, type 2 and value 2 otherwise.
            int expectedType = code == 0xd222 ? 4 : 2;
            long applied = code == 0xd222 ? 0x11L : 2L;
            restored.put(code, new TransferSetting(value, applied, expectedType));
        }
        for (Map.Entry<Integer, TransferSetting> entry : restored.entrySet()) {
            // `putIfAbsent` keeps any record already held, so a backup cannot replace a recorded
            // original.
            jpegTransferChanges.putIfAbsent(entry.getKey(), entry.getValue());
        }
    }

    /** 同 adoptJpegTransferSettings：备份只补缺失原值，不替换已有恢复状态。 */
    public synchronized void adoptJpegTransferOriginalSettings(JSONObject backup)
            throws Exception {
        adoptJpegTransferSettings(backup);
    }

    public static boolean isTransferRestoreValue(int code, long value) {
        // Accepted originals per code. Any other code is rejected.
        if (code == 0xd222) return value == 1 || value == 0x10 || value == 0x11;
        if (code == 0xd268) return value == 1 || value == 2;
        if (code == 0xd269) return value == 1 || value == 2 || value == 3;
        return false;
    }

    /** 设置相机+遥控端保存、JPEG-only，并尽可能由相机缩小为 2MP。 */
    public synchronized JSONObject prepareJpegTransfer() throws Exception {
        // Requires activation, a connection and a fresh property read before any check.
        requireActivated(); ready(); getProperties();
        if (protocolVersion != 0x12c || !operations.contains(0x9205)) {
            throw new IOException("当前协议未支持已验证的 JPEG 传输设置");
        }
        Long format = value(0xd253);
        // Only formats 2 and 3 proceed. The card format itself is never written.
        if (format == null || (format != 2 && format != 3)) {
            throw new IOException("当前未确认拍摄 JPEG；请在相机选择 JPEG 或 RAW+JPEG，应用不会改变卡内文件格式");
        }
        JSONArray notices = new JSONArray();
        JSONArray changed = new JSONArray();
        boolean resizeApplied = false;
        try {
            // Writes in the order destination, then send type, then resize. Restore runs in the
            // reverse fixed order 0xd268, 0xd269, 0xd222.
            if (applyTransferSetting(0xd222, 0x11, 4)) changed.put(0xd222);
            // 仅 RAW+JPEG 时需要把遥控端保存类型设为仅 JPEG。
            if (format == 2) {
                if (applyTransferSetting(0xd269, 2, 2)) changed.put(0xd269);
            } else {
                notices.put("卡内格式已是 JPEG，不更改 RAW+J 选择项");
            }
            // A resize failure is tolerated and turned into a notice, unless it is a
            // `SecurityException` or the transport has disconnected.
            try {
                if (applyTransferSetting(0xd268, 2, 2)) changed.put(0xd268);
                resizeApplied = Objects.equals(value(0xd268), 2L);
            } catch (Exception resizeFailure) {
                // 激活失效或连接断开时不降级，直接失败。
                if (resizeFailure instanceof SecurityException || !transport.isConnected()) {
                    throw resizeFailure;
                }
                // 只有连接仍在而该单项不可用/未确认，才把手机端压缩保留为降级路径。
                notices.put("相机 2MP 缩小不可用/未确认，手机将对收到的 JPEG 做最终压缩："
                    + resizeFailure.getMessage());
            }
            // Final read-back. The destination must be 0x11 and, for format 2, 0xd269 must read 2.
            getProperties();
            boolean ready = Objects.equals(value(0xd222), 0x11L) && (format == 3
                || Objects.equals(value(0xd269), 2L));
            if (!ready) throw new IOException("相机未确认相机+遥控端/JPEG-only 设置");
        } catch (Exception failure) {
            // Any failure, including the final check, restores everything recorded so far. If the
            // restore is not confirmed, both failures are reported together. Otherwise the
            // original failure is rethrown.
            JSONObject restore = restoreJpegTransferSettings();
            if (!restore.optBoolean("restored")) throw new IOException(
                "JPEG 传输设置失败且恢复未确认："
                + failure.getMessage() + "；" + restore.optJSONArray("errors"), failure);
            throw failure;
        }
        // The resize flags read the cache as refreshed by the final read-back, so all three report
        // the same value.
        return new JSONObject().put("enabled", true).put("save_destination", 0x11)
            .put("jpeg_only", true)
            .put("camera_resize_2mp", resizeApplied && Objects.equals(
                value(0xd268), 2L))
            .put("card_file_format", format).put("card_file_format_unchanged", true)
            .put("card_originals_preserved", true)
            .put("changed_properties", changed).put("resized_by_camera",
                resizeApplied && Objects.equals(value(0xd268), 2L))
            .put("current", currentTransferSettings())
            .put("camera_resize_enabled", resizeApplied && Objects.equals(
                value(0xd268), 2L))
            .put("modified", !jpegTransferChanges.isEmpty())
            .put("original_settings", getJpegTransferOriginalSettings())
            .put("pending_restore_count", jpegTransferChanges.size())
            .put("notes", notices)
            .put("message", "后续遥控拍摄仅发送 JPEG；已有仅卡内照片不进入此待传输队列");
    }

    private boolean applyTransferSetting(int code, long wanted, int expectedType)
            throws Exception {
        // Only these three codes may be written by this path.
        if (code != 0xd222 && code != 0xd268 && code != 0xd269) {
            throw new IOException("超出 JPEG 传输设置范围");
        }
        getProperties(); JSONObject item = property(code); Long original = value(code);
        if (item == null || original == null || item.optInt("data_type") != expectedType) {
            throw new IOException(String.format(Locale.ROOT,
                "相机未报告已验证的 0x%04X 数据类型", code));
        }
        // Nothing is recorded and nothing is written when the camera already holds the wanted
        // value.
        if (original == wanted) return false;
        if (!item.optBoolean("camera_writable")) throw new IOException(String.format(Locale.ROOT,
            "0x%04X 当前不可写", code));
        // Form 0 means no choices or range were reported, so the wanted value could not be
        // validated.
        if (item.optInt("form") == 0) throw new IOException("传输设置没有报告可选值/范围");
        validateValue(item, wanted);
        TransferSetting recorded = jpegTransferChanges.get(code);
        // Keeps the first recorded original across repeated calls. Example: recorded original 0x10
        // and applied 0x11, and the camera now reads 0x10, so the record is kept. If it reads 1,
        // which matches neither, a new record stores 1 as the original.
        if (recorded == null || (original != recorded.applied
                && original != recorded.original)) {
            jpegTransferChanges.put(code, new TransferSetting(original, wanted, expectedType));
        }
        // Clearing the pending info here makes any earlier token unusable once the transfer setup
        // changes.
        pendingPhotoInfo = null;
        // Written through `callData`, so activation is required. It then polls every 120 ms for up
        // to 5 s.
        callData('w', 0x9205, new long[] {code}, encodeValue(expectedType, wanted));
        long deadline = System.nanoTime() + 5_000_000_000L;
        while (System.nanoTime() < deadline) {
            getProperties();
            if (Objects.equals(value(code), wanted)) return true;
            Thread.sleep(120);
        }
        throw new IOException(String.format(Locale.ROOT,
            "相机未确认传输设置 0x%04X", code));
    }

    /** 恢复失败或未确认时保留备份；只有确认后才清除记录。 */
    public synchronized JSONObject restoreJpegTransferSettings() {
        // Never throws. Per-code failures are collected in `errors`, and the loop continues with
        // the next code.
        JSONArray errors = new JSONArray(), preserved = new JSONArray();
        List<Integer> order = new ArrayList<>();
        // Fixed order 0xd268, 0xd269, 0xd222, whatever order the map was filled in.
        for (int code : new int[] {0xd268, 0xd269, 0xd222}) {
            if (jpegTransferChanges.containsKey(code)) order.add(code);
        }
        for (int code : order) {
            TransferSetting setting = jpegTransferChanges.get(code);
            try {
                getProperties();
                Long current = value(code); JSONObject item = property(code);
                if (item == null || current == null
                        || item.optInt("data_type") != setting.type) {
                    throw new IOException("无法读取原设置项，保留恢复备份");
                }
                // The camera already holds the original, so the record is dropped without a write.
                if (Objects.equals(current, setting.original)) {
                    jpegTransferChanges.remove(code); continue;
                }
                // 遥控发送项被相机停用（值为 0 且未启用）时无法恢复，保留备份。
                if (code != 0xd222 && current == 0
                        && item.optInt("enabled") != 1) {
                    throw new IOException("该遥控发送项当前未启用/格式不适用；需相机重新启用可写后恢复，应用不会更改卡内格式");
                }
                // A value that matches neither the original nor the applied value is left alone.
                // The record is dropped and the code is listed in manual_changes_retained.
                if (!Objects.equals(current, setting.applied)) {
                    preserved.put(code); jpegTransferChanges.remove(code); continue;
                }
                if (!item.optBoolean("camera_writable")) {
                    throw new IOException("恢复值当前不可写");
                }
                validateValue(item, setting.original);
                // Sent without the activation gate, so the restore works from `close` or after
                // activation is revoked.
                callDataUnchecked('w', 0x9205, new long[] {code},
                    encodeValue(setting.type, setting.original));
                long deadline = System.nanoTime() + 5_000_000_000L;
                boolean restored = false;
                while (System.nanoTime() < deadline) {
                    getProperties();
                    if (Objects.equals(value(code), setting.original)) {
                        restored = true;
                        break;
                    }
                    Thread.sleep(120);
                }
                if (!restored) throw new IOException("恢复读回未确认");
                jpegTransferChanges.remove(code);
            } catch (Exception e) {
                errors.put(String.format(Locale.ROOT, "0x%04X：%s", code, e.getMessage()));
            }
        }
        // Restoring changes the transfer setup, so any pending token is invalidated.
        pendingPhotoInfo = null;
        JSONObject result = new JSONObject();
        try {
            // "restored" is true only when every record has been removed.
            result.put("restored", jpegTransferChanges.isEmpty())
                .put("errors", errors).put("manual_changes_retained", preserved)
                .put("remaining_changes", jpegTransferChanges.size())
                .put("original_settings", getJpegTransferOriginalSettings());
        } catch (JSONException ignored) {}
        return result;
    }

    /** 读取相机待传输队列首项的信息，并记下供随后的下载核对。 */
    public synchronized JSONObject getPendingPhotoInfo() throws Exception {
        // The status packs a pending flag in bit 0x8000 and a count in the low 15 bits. Example:
        // 0x8003 means three photos. 0x0003 and 0x8000 both count as none.
        requireActivated(); ready(); getProperties(); Long pending = value(0xd215);
        // Cleared before the check, so even an empty queue invalidates an earlier token.
        pendingPhotoInfo = null;
        if (pending == null || (pending & 0x8000) == 0 || (pending & 0x7fff) == 0) {
            return new JSONObject().put("pending", false)
                .put("message", "没有相机报告的待传输照片；仅卡内旧照片不会自动进入此队列");
        }
        // Object-info read for handle 0xffffc001, which is activation-gated in `callData`.
        Reader info = new Reader(call('r', 0x1008, 0xffffc001L));
        long storage = info.u32();
        int format = info.u16(), protection = info.u16();
        long size = info.u32();
        // Fields are read strictly in order: storage, format, protection and size are kept, one
        // u16 and three u32s are skipped, width and height are kept, 18 bytes are skipped, then
        // come filename, captured, modified and keywords.
        info.u16(); info.u32(); info.u32(); info.u32();
        long width = info.u32(), height = info.u32(); info.take(18);
        String filename = info.string();
        JSONObject json = new JSONObject().put("storage_id", storage)
            .put("format", format).put("protected", protection).put("size", size)
            .put("image_width", width) .put("image_height", height)
            .put("filename", filename).put("captured", info.string())
            .put("modified", info.string()).put("keywords", info.string())
            .put("pending", true).put("is_jpeg", isJpegPhotoInfo(format, filename))
            // 下载只能绑定本次读取的 Info。
            .put("pending_token", ++pendingPhotoToken).put("token", pendingPhotoToken);
        // A non-JPEG head is still stored with its token, but the download below refuses it.
        if (!isJpegPhotoInfo(format, filename)) json.put("blocked_reason",
            "队列首文件不是已确认的 JPEG；不下载、不删除 RAW，也不假定读取 Info 能跳过它");
        // The stored copy is independent of the returned object, so a caller editing the returned
        // JSON cannot change what the download checks.
        pendingPhotoInfo = new JSONObject(json.toString());
        return json;
    }

    /** 读取队列首项信息并下载其中的 JPEG。 */
    public synchronized Photo downloadPendingJpeg() throws Exception {
        // Reads fresh info and downloads at once, so the token always matches unless that read
        // found no pending photo.
        return downloadPendingJpeg(getPendingPhotoInfo());
    }

    public synchronized Photo downloadPendingJpeg(JSONObject expected) throws Exception {
        requireActivated(); ready(); if (expected == null
            || !expected.optBoolean("pending")) throw new IOException("没有待传输 JPEG");
        // Prefers "token" and falls back to "pending_token". The stored side defaults to −2, so
        // info that carries neither key never matches.
        long requestedToken = expected.optLong("token", expected.optLong("pending_token", -1));
        if (pendingPhotoInfo == null || requestedToken
            != pendingPhotoInfo.optLong("pending_token", -2)) {
            throw new IOException("待传输信息已失效，请重新读取");
        }
        // Format, name and size come from the stored copy, not from the caller's JSON.
        JSONObject info = new JSONObject(pendingPhotoInfo.toString());
        if (!isJpegPhotoInfo(info.getInt("format"), info.getString("filename"))) {
            throw new IOException(info.optString("blocked_reason", "RAW/未知格式不会下载或跳过"));
        }
        long size = info.getLong("size");
        // 0xffffffff is treated as an unknown size and skips this 64 MiB (67,108,864-byte) cap.
        if (size != 0xffffffffL && size > 67_108_864) throw new IOException("JPEG 超过 64MiB 传输上限");
        // Cleared before the read, so a token works for one attempt even if the read fails.
        pendingPhotoInfo = null;
        byte[] data = call('r', 0x1009, 0xffffc001L);
        // Sizes 0 and 0xffffffff skip the length comparison.
        if (size != 0 && size != 0xffffffffL && data.length != size) throw new IOException("JPEG 传输不完整");
        // received_size is the length of the bytes returned in the `Photo`.
        LiveViewPump.trimJpeg(data); info.put("received_size", data.length); return new Photo(info, data);
    }

    /** 同 downloadPendingJpeg()，只下载经 Info 确认的单个 JPEG。 */
    public synchronized Photo downloadPendingPhoto() throws Exception {
        return downloadPendingJpeg();
    }

    public static boolean isJpegPhotoInfo(int format, String filename) {
        // Requires format 0x3801 together with a .jpg or .jpeg name, compared case-insensitively.
        if (format != 0x3801 || filename == null) return false;
        String lower = filename.toLowerCase(Locale.ROOT);
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg");
    }

    /**
     * Never throws. Problems are collected into the result, and the flags are reset and the
     * transport closed on every path.
     */
    public synchronized JSONObject close() {
        JSONArray closeProblems = new JSONArray();
        if (session) {
            // Stopping needs a live connection. `recordingOwned` is not cleared here, so an
            // unconfirmed stop can be retried after reconnecting.
            if (recordingOwned && connected) {
                try { stopRecording(); }
                catch (Exception e) { closeProblems.put("录像停止未确认：" + e.getMessage()); }
            }
            // Unrestored records remain in the map and are reported below.
            if (!jpegTransferChanges.isEmpty()) {
                JSONArray restoreProblems = restoreJpegTransferSettings()
                    .optJSONArray("errors");
                if (restoreProblems != null) {
                    for (int i = 0; i < restoreProblems.length(); i++) {
                        closeProblems.put("传输设置恢复：" + restoreProblems.optString(i));
                    }
                }
            }
            // Uses the cached property's data type and writes without a read-back. No write is
            // attempted if the property is missing from the cache.
            if (priorityOriginal != null) try {
                JSONObject item = property(0xd25a);
                if (item != null) callDataUnchecked('w', 0x9205, new long[] {0xd25a},
                    encodeValue(item.getInt("data_type"), priorityOriginal));
            } catch (Exception e) { closeProblems.put("优先权恢复未确认：" + e.getMessage()); }
            // Session close goes through `call`, but 0x1003 is not a gated operation.
            try { call('n', 0x1003); } catch (Exception e) {
                closeProblems.put("会话关闭：" + e.getMessage());
            }
        }
        // Reset even after errors, so a later connect starts from scratch. The transfer records
        // and recording ownership are kept.
        connected = false; session = false; priorityOriginal = null; pendingPhotoInfo = null;
        transport.close();
        JSONObject result = new JSONObject();
        try {
            result.put("closed", true).put("errors", closeProblems)
                .put("original_settings", getJpegTransferOriginalSettings())
                .put("jpeg_transfer_restored", jpegTransferChanges.isEmpty());
        } catch (JSONException ignored) {}
        return result;
    }

    public static JSONArray parseProperties(byte[] data, int version) throws Exception {
        // A u32 record count is followed by a u32 that is skipped.
        Reader reader = new Reader(data); long count = reader.u32(); reader.u32();
        // Each record needs at least 9 bytes: 2 for the code, 2 for the type, 1 each for get/set,
        // enabled and form, and at least 1 each for the default and current values. So a 100-byte
        // remainder allows at most 11 records.
        if (count > 4096 || count > reader.remaining() / 9) throw new IOException("属性记录数量超出包");
        JSONArray result = new JSONArray(); Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < count; i++) {
            int code = reader.u16(), type = reader.u16(), getSet = reader.u8(), enabled = reader.u8();
            // A duplicate code aborts the whole parse.
            if (!seen.add(code)) throw new IOException("重复属性代码");
            Object defaultValue = reader.value(type), current = reader.value(type);
            // Form 1 reads min, max and step. Form 2 reads an enumeration. Form 0 reads nothing
            // more, and any other form throws.
            int form = reader.u8(); JSONArray choices = new JSONArray(), full = new JSONArray(); JSONObject range = null;
            if (form == 1) range = new JSONObject().put("min", reader.value(type))
                .put("max", reader.value(type)).put("step", reader.value(type));
            else if (form == 2) {
                // Every value takes at least one byte, so a count larger than the remaining bytes
                // cannot be valid.
                int n = reader.u16(); if (n > reader.remaining()) throw new IOException("枚举计数越界");
                for (int j = 0; j < n; j++) choices.put(reader.value(type));
                if (reader.remaining() >= 2) {
                    // `peek16` does not advance, so if the value is 512 or more the next record
                    // starts at this position unchanged.
                    int pre = reader.peek16();
                    // 其后若紧跟小于 512 的 u16 计数，则为第二组枚举：
                    // 前一组是全部可选值，后一组是当前可选值。
                    if (pre < 512) {
                        // For a dual list, the first list becomes `full_choices` and the second
                        // becomes `choices`, which validation and the labels use.
                        int fullCount = reader.u16();
                        if (fullCount > reader.remaining()) {
                            throw new IOException("动态枚举计数越界");
                        }
                        full = choices;
                        choices = new JSONArray();
                        for (int j = 0; j < fullCount; j++) {
                            choices.put(reader.value(type));
                        }
                    }
                }
            } else if (form != 0) throw new IOException("未知属性形态");
            // Get/set 1 and enabled 1 give "camera_writable". "writable" adds the checks listed
            // for `SETTABLE`.
            boolean cameraWritable = enabled == 1 && getSet == 1;
            boolean writable = version == 0x12c && cameraWritable && SETTABLE.contains(code)
                && type >= 1 && type <= 8 && current instanceof Number && (choices.length() > 0 || range != null);
            JSONArray labels = new JSONArray();
            // Labels follow `choices`, not `full_choices`.
            for (int j = 0; j < choices.length(); j++) labels.put(displayValue(code, choices.get(j), version));
            result.put(new JSONObject().put("code", code).put("code_hex", String.format(Locale.ROOT, "0x%04X", code))
                .put("name", NAMES.getOrDefault(code, String.format(Locale.ROOT, "属性 0x%04X", code)))
                .put("data_type", type).put("type_name", typeName(type))
                .put("camera_writable", cameraWritable).put("writable", writable)
                .put("enabled", enabled).put("get_set", getSet)
                .put("default", defaultValue).put("current", current).put("form", form)
                .put("choices", choices).put("full_choices", full)
                .put("range", range == null ? JSONObject.NULL : range).put("display", displayValue(code, current, version))
                .put("choice_labels", labels));
        }
        // Any bytes left after the last record must be zero.
        reader.zeroTail(); return result;
    }

    private static String typeName(int type) {
        // Types 1–10 have names and 0xffff is "string". Every other value, including 0 and
        // array-flagged types, gets an "array 0x…" label.
        String[] names = {"", "int8", "uint8", "int16", "uint16", "int32", "uint32", "int64", "uint64", "int128", "uint128"};
        if (type == 0xffff) return "string";
        return type > 0 && type < names.length ? names[type] : String.format(Locale.ROOT, "array 0x%04X", type);
    }

    /**
     * Only types 1–8 are encoded. Bytes are written least-significant first, so 0x1234 as type 4
     * becomes {0x34, 0x12}.
     */
    public static byte[] encodeValue(int type, long value) throws IOException {
        if (type < 1 || type > 8) throw new IOException("仅支持已识别整数属性");
        // Width: types 1–2 give 8 bits, 3–4 give 16, 5–6 give 32, 7–8 give 64. Odd types are
        // signed. Example: type 4 with 70000 exceeds 65535 and throws, while type 3 with −1
        // encodes as {0xFF, 0xFF}.
        int bits = 8 << ((type - 1) / 2); boolean signed = (type & 1) != 0;
        if (bits < 64) {
            long min = signed ? -(1L << (bits - 1)) : 0L;
            long max = signed ? (1L << (bits - 1)) - 1 : (1L << bits) - 1;
            if (value < min || value > max) throw new IOException("属性值越界");
        } else if (!signed && value < 0) throw new IOException("无符号属性值越界");
        byte[] out = new byte[bits / 8];
        for (int i = 0; i < out.length; i++) out[i] = (byte) (value >>> (i * 8));
        return out;
    }

    public static String displayValue(int code, Object raw, int version) {
        // Non-numeric values, such as strings or arrays, are shown as text. Numbers go through the
        // code-specific cases and fall back to decimal.
        if (!(raw instanceof Number)) return String.valueOf(raw);
        long value = ((Number) raw).longValue();
        // The exposure-mode name from `CameraMode` wins when it is non-null.
        String alphaMode = code == 0x500e ? CameraMode.displayName(value) : null;
        if (alphaMode != null) return alphaMode;
        if (code == 0x500a) {
            if (value == 1) return "MF 手动";
            if (value == 2) return "AF-S";
            if (value == 0x8004) return "AF-C";
            if (value == 0x8005) return "AF-A";
            if (value == 0x8006) return "DMF";
        }
        if (code == 0xd22c) {
            if (value == 1) return "广域";
            if (value == 2) return "区";
            if (value == 3) return "中间";
            if (value == 0x101) return "自由点 S";
            if (value == 0x102) return "自由点 M";
            if (value == 0x103) return "自由点 L";
            if (value == 0x104) return "扩展自由点";
        }
        if (code == 0x5005) switch ((int) value) {
            case 2: return "自动";
            case 4: return "日光";
            case 5: return "荧光灯";
            case 6: return "白炽灯";
            case 7: return "闪光灯";
            case 0x8001: return "荧光灯：暖白";
            case 0x8002: return "荧光灯：冷白";
            case 0x8003: return "荧光灯：日光白";
            case 0x8004: return "荧光灯：日光";
            case 0x8010: return "阴天";
            case 0x8011: return "阴影";
            case 0x8020: return "自定义 1";
            case 0x8021: return "自定义 2";
            case 0x8022: return "自定义 3";
            case 0x8030: return "水中自动";
            default: break;
        }
        // Example: 560 gives "f/5.6" and 400 gives "f/4.0". Values of 0xfffd or more show "--".
        if (code == 0x5007) return value < 0xfffd ? "f/" + String.format(Locale.ROOT, "%s", value / 100.0) : "--";
        if (code == 0x5010 || code == 0xd200) {
            // Reads the value as a signed 16-bit number in thousandths. Example: 0xfc18 is 64536 −
            // 65536 = −1000, shown as "-1.0 EV".
            long adjusted = value >= 0x8000 && value <= 0xffff ? value - 0x10000 : value;
            return String.format(Locale.ROOT, "%+.1f EV", adjusted / 1000.0);
        }
        if (code == 0xd20d) {
            if (value == 0) return "BULB";
            if (value == 0xffffffffL) return "--";
            // Upper 16 bits are the numerator and lower 16 the denominator. Example: 0x0001000A
            // gives "1/10 秒" and 0x000F0001 gives "15 秒". A zero in either part falls through to
            // the later cases.
            long num = value >>> 16, den = value & 0xffff;
            if (num != 0 && den != 0) return (den == 1 ? num : num + "/" + den) + " 秒";
        }
        if (code == 0x500f || code == 0xd21e) {
            // Only the low 24 bits are shown. Example: 0x10000064 gives "ISO 100".
            long iso = value & 0xffffff;
            return iso == 0 || iso == 0xffffff ? "AUTO" : "ISO " + iso;
        }
        if (code == 0x5001 || code == 0xd218) return value <= 100 ? value + " %" : "--";
        // These format and quality labels apply only under protocol 0x12c.
        if (version == 0x12c && code == 0xd253) {
            if (value == 1) return "RAW";
            if (value == 2) return "RAW+JPEG";
            if (value == 3) return "JPEG";
        }
        if (version == 0x12c && code == 0xd252) {
            if (value == 0) return "不适用";
            if (value == 1) return "超精细";
            if (value == 2) return "精细";
            if (value == 3) return "标准";
            if (value == 4) return "轻量";
        }
        if (code == 0xd20f) return value + " K";
        if (code == 0xd222) return value == 1 ? "仅遥控端" : value == 0x10 ? "仅相机" : value == 0x11 ? "遥控端 + 相机" : Long.toString(value);
        if (code == 0xd268) return value == 1 ? "原始尺寸"
            : value == 2 ? "约 2MP（非 2MB 文件上限）" : Long.toString(value);
        if (code == 0xd269) return value == 0 ? "当前未启用" : value == 1 ? "RAW + JPEG"
            : value == 2 ? "仅 JPEG" : value == 3 ? "仅 RAW" : Long.toString(value);
        if (code == 0xd21d) return value == 0 ? "待机" : value == 1 ? "录像中" : "录像状态未确认";
        // Uses the same flag-and-count packing that `getPendingPhotoInfo` reads.
        if (code == 0xd215) return (value & 0x8000) != 0 ? (value & 0x7fff) + " 张待传输" : "无待传输照片";
        if (code == 0xd231 || code == 0xd221) {
            return value == 1 ? "开启" : value == 0 || value == 2 ? "关闭" : Long.toString(value);
        }
        if (code == 0xd211) {
            String[] ratios = {"", "3:2", "16:9", "4:3", "1:1"};
            // Indices 1–4 map to ratios. Anything else falls through to the later cases.
            if (value > 0 && value < ratios.length) return ratios[(int) value];
        }
        if (code == 0x5013) {
            String drive = DriveMode.displayName(value);
            return drive != null ? drive : "拍摄模式 " + DriveMode.rawLabel(value);
        }
        return Long.toString(value);
    }
    /**
     * Sequential cursor over one payload. Every read goes through a bounds check, so truncated
     * data raises `IOException` instead of an index error.
     */
    private static final class Reader {
        final byte[] data; int pos;
        Reader(byte[] data) { this.data = data; }
        int remaining() { return data.length - pos; }
        byte[] take(int count) throws IOException {
            // Negative or oversized counts are both treated as truncation.
            if (count < 0 || count > remaining()) throw new IOException("协议数据截断");
            byte[] result = Arrays.copyOfRange(data, pos, pos + count); pos += count; return result;
        }
        int peek16() throws IOException {
            if (remaining() < 2) throw new IOException("截断");
            return PtpIpTransport.u16(data, pos);
        }
        int u16() throws IOException { return PtpIpTransport.u16(take(2), 0); }
        long u32() throws IOException { return PtpIpTransport.u32(take(4), 0); }
        int u8() throws IOException { return take(1)[0] & 0xff; }
        /**
         * The u8 is a character count that includes the terminator. Example: count 4 reads 8
         * bytes, checks the last two are zero, and decodes 3 characters. Malformed UTF-16 throws
         * rather than being replaced.
         */
        String string() throws Exception {
            int chars = u8(); if (chars == 0) return ""; byte[] raw = take(chars * 2);
            if (raw[raw.length - 1] != 0 || raw[raw.length - 2] != 0) throw new IOException("UTF16字符串缺少终止符");
            return StandardCharsets.UTF_16LE.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(raw, 0, raw.length - 2)).toString();
        }
        JSONArray array16() throws Exception {
            // Bounded both by 4096 entries and by the two bytes each entry needs.
            long length = u32(); if (length > 4096 || length > remaining() / 2) throw new IOException("PTP数组越界");
            JSONArray array = new JSONArray(); for (int i = 0; i < length; i++) array.put(u16()); return array;
        }
        Object value(int type) throws Exception {
            if (type == 0xffff) return string();
            // Type bit 0x4000 marks an array of the base scalar type. Its u32 count is capped by
            // the remaining bytes and by 65536.
            if ((type & 0x4000) != 0) {
                int scalar = type & ~0x4000; long count = u32(); if (count > remaining() || count > 65536) throw new IOException("属性数组越界");
                JSONArray array = new JSONArray(); for (int i = 0; i < count; i++) array.put(value(scalar)); return array;
            }
            if (type < 1 || type > 10) throw new IOException("未知属性数据类型");
            // Types 1–8 take 1, 2, 4 or 8 bytes. Types 9–10 take 16 bytes.
            int width = type <= 8 ? 1 << ((type - 1) / 2) : 16; byte[] raw = take(width);
            if (width <= 8) {
                long value = 0; for (int i = 0; i < width; i++) value |= ((long) raw[i] & 0xff) << (8 * i);
                // Sign-extends odd types narrower than 8 bytes. Example: type 3 with bytes {0xFF,
                // 0xFF} becomes −1.
                if ((type & 1) != 0 && width < 8 && (raw[width - 1] & 0x80) != 0) value |= -1L << (8 * width);
                // uint64 values of 2^63 or more come back as decimal strings, so `value()` later
                // treats them as non-numeric.
                if (type == 8 && value < 0) return Long.toUnsignedString(value);
                return value;
            }
            byte[] little = new byte[width];
            // Reverses the little-endian bytes into the big-endian order `BigInteger` expects. Odd
            // types are read as signed, and the result is returned as a decimal string.
            for (int i = 0; i < width; i++) little[i] = raw[width - i - 1];
            return (type & 1) != 0 ? new BigInteger(little).toString() : new BigInteger(1, little).toString();
        }
        /**
         * Consumes the rest of the buffer, failing on the first non-zero byte.
         */
        void zeroTail() throws IOException {
            while (remaining() > 0) if (data[pos++] != 0) throw new IOException("未识别的非零协议尾部");
        }
    }
}
