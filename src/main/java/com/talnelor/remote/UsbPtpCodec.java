/*
 * Encodes and decodes USB PTP containers, each a 12-byte little-endian header of total length,
 * container type, code and transaction id, followed by parameters or payload. On the way out,
 * command and data containers go through a BulkWriter in writes of at most 64 KiB. A zero-length
 * write follows any container whose total length is a whole multiple of the endpoint packet size.
 * On the way in, Stream buffers bulk reads and parses an optional data container and then a
 * response container for one transaction, returning a Result. TransactionIds supplies each
 * command's id and must be told every completed opcode and response code to move to the next id.
 */
package com.talnelor.remote;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Locale;
import java.util.function.LongSupplier;

final class UsbPtpCodec {
    static final int HEADER_SIZE = 12;
    static final int COMMAND = 1;
    static final int DATA = 2;
    static final int RESPONSE = 3;
    /**
     * Equals 64 MiB and caps both outbound data and the inbound container length minus the header.
     */
    static final int MAX_DATA = 64 * 1024 * 1024; // 固定硬上限，防止协议异常导致内存爆炸。
    /**
     * Size of Stream's read buffer and the largest single write made by writeData.
     */
    static final int BULK_BUFFER_SIZE = 64 * 1024;
    /**
     * Shared zero-length array, used as the default inbound payload and for the terminating
     * zero-length write.
     */
    private static final byte[] EMPTY = new byte[0];

    // ---- Validation ----

    static void validate(char phase, int opcode, long[] params, byte[] data) {
        // Only phase 'w' may carry outbound data, while Stream treats 'r' as the phase that
        // accepts an inbound data container.
        if (phase != 'r' && phase != 'n' && phase != 'w') {
            throw new IllegalArgumentException("Invalid phase");
        }
        if (opcode < 0 || opcode > 0xFFFF) {
            throw new IllegalArgumentException("Invalid opcode");
        }
        if (params.length > 5) {
            throw new IllegalArgumentException("At most five parameters");
        }
        for (long value : params) {
            if (value < 0 || value > 0xFFFFFFFFL) {
                throw new IllegalArgumentException("Invalid uint32 parameter");
            }
        }
        // For example, phase 'n' with one data byte fails here, while phase 'w' with an empty
        // array passes.
        if (data.length > MAX_DATA || (phase != 'w' && data.length != 0)) {
            throw new IllegalArgumentException("Invalid data phase");
        }
    }

    // ---- Command container ----

    static byte[] command(int opcode, long transactionId, long[] parameters) {
        // The length field becomes 12 plus 4 per parameter, so two parameters give a 20-byte
        // frame.
        byte[] frame = header(COMMAND, opcode, transactionId, parameters.length * 4);
        for (int i = 0; i < parameters.length; i++) {
            put32(frame, HEADER_SIZE + i * 4, parameters[i]);
        }
        return frame;
    }

    static void writeCommand(BulkWriter writer, int packetSize, int opcode, long transactionId,
                             long[] parameters, long deadline) throws IOException {
        byte[] frame = command(opcode, transactionId, parameters);
        writeExact(writer, frame, 0, frame.length, deadline);
        // With a 512-byte packet size, a 20-byte command is not a multiple of it and needs no
        // zero-length write.
        terminate(writer, packetSize, frame.length, deadline);
    }

    // ---- Data container ----

    static void writeData(BulkWriter writer, int packetSize, int opcode, long transactionId,
                          byte[] data, long deadline) throws IOException {
        if (data.length > MAX_DATA) {
            throw new IllegalArgumentException("Invalid data phase");
        }
        // The first write joins the header with as much payload as fits in 64 KiB: 100 data bytes
        // give a 112-byte buffer, while 1 MiB gives 65536 bytes holding 65524 payload bytes.
        byte[] header = new byte[Math.min(BULK_BUFFER_SIZE, data.length + HEADER_SIZE)];
        byte[] frameHeader = header(DATA, opcode, transactionId, 0);
        // header() was called with no parameter bytes and so wrote 12; this overwrites that with
        // the full container length, which fits in an int because data is capped at MAX_DATA.
        put32(frameHeader, 0, data.length + HEADER_SIZE);
        System.arraycopy(frameHeader, 0, header, 0, HEADER_SIZE);
        int firstPayload = header.length - HEADER_SIZE;
        System.arraycopy(data, 0, header, HEADER_SIZE, firstPayload);
        writeExact(writer, header, 0, header.length, deadline);
        // For 1 MiB of data, the 983052 bytes left after the first write go out as 15 full 64 KiB
        // slices and one 12-byte slice.
        for (int offset = firstPayload; offset < data.length; ) {
            int length = Math.min(BULK_BUFFER_SIZE, data.length - offset);
            writeExact(writer, data, offset, length, deadline);
            offset += length;
        }
        // The check uses the whole container length, not the size of the last slice.
        terminate(writer, packetSize, data.length + HEADER_SIZE, deadline);
    }

    private static void writeExact(BulkWriter writer, byte[] data, int offset, int length,
                                   long deadline) throws IOException {
        // Any return other than the requested length counts as failure, including for the
        // zero-length terminating write, which must return 0.
        if (writer.write(data, offset, length, deadline) != length) {
            throw new IOException("USB PTP 写入失败或不完整，不重试残留事务");
        }
    }

    private static void terminate(BulkWriter writer, int packetSize, long length,
                                  long deadline) throws IOException {
        if (packetSize <= 0) {
            throw new IOException("USB 批量端点包大小无效");
        }
        // With a 512-byte packet size, a 1024-byte container gets a zero-length write and a
        // 1000-byte one does not.
        if (length % packetSize == 0) {
            writeExact(writer, EMPTY, 0, 0, deadline);
        }
    }

    // ---- Header ----

    private static byte[] header(int type, int code, long transactionId, int paramLength) {
        // Layout: bytes 0–3 hold the total length, 4–5 the type, 6–7 the code and 8–11 the
        // transaction id, all little-endian.
        byte[] frame = new byte[HEADER_SIZE + paramLength];
        put32(frame, 0, frame.length);
        put16(frame, 4, type);
        put16(frame, 6, code);
        put32(frame, 8, transactionId);
        return frame;
    }

    // ---- Byte helpers ----

    static int u16(byte[] data, int offset) {
        // Little-endian unsigned read, giving a value from 0 to 65535.
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    /**
     * Masking with 0xFFL keeps the top byte from sign-extending, so the result lies between 0 and
     * 0xFFFFFFFF.
     */
    static long u32(byte[] data, int offset) {
        return (data[offset] & 0xFFL)
                | ((data[offset + 1] & 0xFFL) << 8)
                | ((data[offset + 2] & 0xFFL) << 16)
                | ((data[offset + 3] & 0xFFL) << 24);
    }

    static void put16(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
    }

    /**
     * Writes only the low four bytes in little-endian order, so 0x12345678 becomes 78 56 34 12 and
     * higher bits are dropped.
     */
    static void put32(byte[] data, int offset, long value) {
        for (int i = 0; i < 4; i++) {
            data[offset + i] = (byte) (value >> (i * 8));
        }
    }

    // ---- Transaction management ----

    static final class TransactionIds {
        /**
         * Set only by a successful OpenSession and cleared by a successful CloseSession.
         */
        private boolean sessionOpen;
        private long next;

        /**
         * Returns 0 while no session is open, and otherwise the counter kept by complete.
         */
        long forOpcode(int opcode) throws IOException {
            // OpenSession (0x1002) always uses transaction 0.
            long id = opcode != 0x1002 && sessionOpen ? next : 0;
            // The counter only grows while a session is open, so this fires once it passes the
            // uint32 range.
            if (id > 0xFFFFFFFFL) {
                throw new IOException("USB PTP 事务编号已用尽，请重连");
            }
            return id;
        }

        // OpenSession / CloseSession reset the counter; any other response advances it while a session is open.
        void complete(int opcode, int response) {
            // After OpenSession succeeds, next is 1, and a command sent with id 1 moves it to 2
            // whatever its response code is.
            if (opcode == 0x1002
                    && (response == 0x2001 || response == 0x201E)) {
                sessionOpen = true;
                next = 1;
            } else if (opcode == 0x1003
                    && (response == 0x2001 || response == 0x2003)) {
                sessionOpen = false;
                next = 0;
            } else if (sessionOpen) {
                next++;
            }
        }
    }

    // ---- Stream receiver ----

    static final class Stream {
        private final BulkReader reader;
        private final LongSupplier clock;
        /**
         * Holds the bytes of the latest bulk read, with position..limit still unconsumed, and
         * persists between receive calls.
         */
        private final byte[] buffer = new byte[BULK_BUFFER_SIZE];
        private int position;
        private int limit;

        Stream(BulkReader reader) {
            // The default clock is System.nanoTime, so deadlines must be given in the same
            // nanosecond units.
            this(reader, System::nanoTime);
        }

        Stream(BulkReader reader, LongSupplier clock) {
            this.reader = reader;
            this.clock = clock;
        }

        Result receive(char phase, int opcode, long transactionId, long deadline) throws IOException {
            return receive(phase, opcode, transactionId, deadline, MAX_DATA);
        }

        Result receive(char phase, int opcode, long transactionId, long deadline,
                       int maxDataBytes) throws IOException {
            // This limit bounds only the data payload, never the response parameters.
            if (maxDataBytes < 0 || maxDataBytes > MAX_DATA) {
                throw new IllegalArgumentException("Invalid inbound data limit");
            }
            byte[] data = EMPTY;
            boolean dataReceived = false;
            while (true) {
                byte[] header = new byte[HEADER_SIZE];
                exact(header, 0, header.length, deadline);
                long length = u32(header, 0);
                long id = u32(header, 8);
                int type = u16(header, 4);
                int code = u16(header, 6);
                // For example, a length of 8 is rejected, and so is one above 12 plus 64 MiB.
                if (length < HEADER_SIZE || length > HEADER_SIZE + MAX_DATA) {
                    throw new IOException(String.format(Locale.ROOT,
                            "USB PTP 容器长度无效：len=0x%08X type=%d code=0x%04X tid=%d expected=%d buffered=%d",
                            length, type, code, id, transactionId, limit - position));
                }
                if (id != transactionId) {
                    throw new IOException("USB PTP 响应事务号不匹配：actual=" + id
                            + " expected=" + transactionId + " type=" + type + " code=" + code);
                }
                // The cast is safe because the length was just bounded by HEADER_SIZE + MAX_DATA.
                int payloadLength = (int) length - HEADER_SIZE;
                if (type == DATA) {
                    // A data container is accepted only in phase 'r', only once, and only when it
                    // echoes the command's opcode.
                    if (phase != 'r' || dataReceived || code != opcode) {
                        throw new IOException(String.format(Locale.ROOT,
                                "USB PTP 数据阶段不匹配：actual=0x%04X expected=0x%04X phase=%s duplicate=%s",
                                code, opcode, phase, dataReceived));
                    }
                    if (payloadLength > maxDataBytes) {
                        throw new IOException("USB PTP 数据超过本次读取上限："
                                + payloadLength + " > " + maxDataBytes);
                    }
                    data = new byte[payloadLength];
                    exact(data, 0, data.length, deadline);
                    dataReceived = true;
                    // The loop goes back to read the response container that must follow the data.
                    continue;
                }
                if (type != RESPONSE) {
                    throw new IOException("USB PTP 命令通道容器类型不匹配：" + type + " length=" + length);
                }
                // The payload must be whole uint32 parameters, at most five: 8 bytes give two
                // parameters, while 6 or 24 bytes are rejected.
                if (payloadLength % 4 != 0 || payloadLength > 5 * 4) {
                    throw new IOException("USB PTP 响应参数长度无效");
                }
                // Standard (0x2xxx) or vendor (0xAxxx) response codes only.
                if ((code & 0xF000) != 0x2000
                        && (code & 0xF000) != 0xA000) {
                    throw new IOException("USB PTP 响应码无效");
                }
                byte[] parameterBytes = new byte[payloadLength];
                exact(parameterBytes, 0, parameterBytes.length, deadline);
                // Other response codes in phase 'r' may arrive without data, but 0x2001 may not.
                if (phase == 'r' && code == 0x2001 && !dataReceived) {
                    throw new IOException("USB PTP 成功响应缺少数据阶段");
                }
                // The response must end exactly where the buffered bulk reads end, so any leftover
                // bytes fail the transaction.
                if (position != limit) {
                    throw new IOException("USB PTP 响应后存在多余数据：remaining=" + (limit - position));
                }
                long[] parameters = new long[payloadLength / 4];
                for (int i = 0; i < parameters.length; i++) {
                    parameters[i] = u32(parameterBytes, i * 4);
                }
                return new Result(code, data, parameters);
            }
        }

        private void exact(byte[] target, int offset, int length, long deadline) throws IOException {
            while (length > 0) {
                // Comparing by subtraction stays correct if nanoTime wraps, and the deadline is
                // rechecked before every read.
                if (deadline - clock.getAsLong() <= 0) {
                    throw new SocketTimeoutException("USB 相机通信超时");
                }
                if (position == limit) {
                    int read = reader.read(buffer, deadline);
                    if (read < 0) {
                        throw new EOFException("USB 相机批量读取失败或已断开");
                    }
                    if (read > buffer.length) {
                        throw new IOException("USB 批量读取长度无效");
                    }
                    // An empty read goes back to the deadline check instead of resetting the
                    // buffer.
                    if (read == 0) {
                        continue;
                    }
                    position = 0;
                    limit = read;
                }
                // Copies whatever is buffered, up to the bytes still needed, so one bulk read can
                // feed several containers.
                int chunk = Math.min(length, limit - position);
                System.arraycopy(buffer, position, target, offset, chunk);
                position += chunk;
                offset += chunk;
                length -= chunk;
            }
        }
    }

    // ---- Result type ----

    static final class Result {
        final int response;
        /**
         * Empty when no data container came before the response.
         */
        final byte[] data;
        final long[] parameters;

        Result(int response, byte[] data, long[] parameters) {
            this.response = response;
            this.data = data;
            this.parameters = parameters;
        }
    }

    // ---- IO interfaces ----

    interface BulkReader {
        /**
         * Fills the buffer and returns the byte count, where a negative count is treated as end of
         * stream and zero is retried until the deadline.
         */
        int read(byte[] buffer, long deadline) throws IOException;
    }

    interface BulkWriter {
        /**
         * Must return exactly the requested length for the write to count as successful.
         */
        int write(byte[] data, int offset, int length, long deadline) throws IOException;
    }
}
