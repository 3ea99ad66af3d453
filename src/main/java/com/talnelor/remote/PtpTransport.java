package com.talnelor.remote;

import java.io.IOException;

import org.json.JSONArray;

/** A PTP camera transport. Implementations supply the low-level call. */
public interface PtpTransport extends AutoCloseable {
  int MAX_DATA = 64 * 1024 * 1024;

  class Reply {
    public final boolean ok;
    public final int code;
    public final int response;
    public final byte[] data;
    public final long[] params;

    public Reply(int response, byte[] data, long[] params) {
      this.ok = response == 0x2001;
      this.code = response;
      this.response = response;
      this.data = data;
      this.params = params;
    }
  }

  void connect() throws IOException;

  boolean isConnected();

  String getHost();

  /** Runs one PTP transaction with the given direction, operation code, parameters and payload. */
  Reply call(char dir, int opcode, long[] params, byte[] data) throws IOException;

  /** Convenience form with an empty payload. */
  default Reply call(char dir, int opcode, long... params) throws IOException {
    return call(dir, opcode, params, new byte[0]);
  }

  /** Like {@link #call(char, int, long[], byte[])} with a deadline; the default ignores it. */
  default Reply callWithin(char dir, int opcode, long[] params, byte[] data, long deadline)
      throws IOException {
    return call(dir, opcode, params, data);
  }

  /** Whether this transport is USB. */
  default boolean isUsb() {
    return false;
  }

  JSONArray pollEvents() throws Exception;

  String getEventError();

  @Override
  void close();
}
