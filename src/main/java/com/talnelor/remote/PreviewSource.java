package com.talnelor.remote;

import org.json.JSONObject;

/** A live preview source with a start/close lifecycle. */
public interface PreviewSource extends AutoCloseable {
  void start(LiveViewPump.Listener listener);

  @Override
  void close();

  boolean isRunning();

  /** Current counters of this source. */
  JSONObject getStats();
}
