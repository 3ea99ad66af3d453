/*
 * Exports camera media items into the phone's shared media collections one item at a time. Each
 * file is pulled in bounded chunks from a Source, written into a pending entry created by a
 * Backend, checked for size and then published. All batch and per-item progress lives in Record
 * objects guarded by lock and is saved as JSON through an AtomicFile, so load() can reconcile an
 * interrupted batch at construction: it recovers published files, deletes half-written entries and
 * marks unfinished items failed. A run or retry prepares its work under the lock and then executes
 * outside it, while snapshot(), cancel() and the Listener observe or steer it from other threads.
 */
package com.talnelor.remote;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Resumable original-file export state machine isolated from camera session I/O. */
public final class MediaExportManager {
  /**
   * Largest chunk requested from the Source per call is 1 << 20 = 1,048,576 bytes, so a 2.5 MiB
   * file is read as 1 MiB, 1 MiB, then 0.5 MiB.
   */
  public static final int MAX_CHUNK_BYTES = 1 << 20;
  /**
   * Free space kept back beyond the file size (4 MiB). With 10 MiB free, a 7 MiB file is refused
   * because 7 > 10 - 4, while a 6 MiB file passes.
   */
  private static final long SPACE_RESERVE = 4L << 20;
  /**
   * Throttles used while chunks arrive: progress is saved at most once per second and non-forced
   * listener callbacks fire at most every 250 ms. Forced notifications and explicit saves bypass
   * both.
   */
  private static final long SAVE_INTERVAL_MS = 1000L, CALLBACK_INTERVAL_MS = 250L;
  /**
   * Upper bound on the items in one selection and on the items in a loaded state file.
   */
  private static final int MAX_ITEMS = 10_000;
  /**
   * Cap of 16 MiB on the serialized state, enforced both when saving and while reading it back in
   * load().
   */
  private static final int MAX_STATE_BYTES = 16 << 20;

  /**
   * Supplies file bytes starting at position. exportOne rejects a null or empty result and any
   * result longer than maxBytes. A SourceUnavailableException thrown here ends the whole batch,
   * not only the current item.
   */
  public interface Source {
    byte[] readChunk(CameraMediaItem media, long position, int maxBytes) throws Exception;
  }

  /**
   * Receives a fresh JSON snapshot from notifyListener, which calls it outside the lock and
   * swallows any runtime exception it throws.
   */
  public interface Listener {
    void onChanged(JSONObject state);
  }

  /**
   * Storage used by the state machine. create returns a pending entry's URI string, open writes to
   * it, inspect reports existence, pending flag, size and name, publish clears the pending flag,
   * and delete removes the entry.
   */
  interface Backend {
    long availableBytes() throws IOException;
    String create(Target target) throws IOException;
    OutputStream open(String uri) throws IOException;
    Probe inspect(String uri) throws IOException;
    void publish(String uri) throws IOException;
    void delete(String uri) throws IOException;
  }

  /**
   * Destination produced by target(): collection selects which store receives the entry and path
   * is its relative folder, alongside the sanitized name and MIME type.
   */
  static final class Target {
    final String collection, path, name, mime;

    Target(String collection, String path, String name, String mime) {
      this.collection = collection;
      this.path = path;
      this.name = name;
      this.mime = mime;
    }
  }

  /**
   * Result of Backend.inspect. MediaStoreBackend reports a missing row as exists=false,
   * pending=true, size -1.
   */
  static final class Probe {
    final boolean exists, pending;
    final long size;
    final String name;

    Probe(boolean exists, boolean pending, long size, String name) {
      this.exists = exists;
      this.pending = pending;
      this.size = size;
      this.name = name;
    }
  }

  /**
   * Mutable per-item export state. status is pending, running, succeeded, failed or cancelled,
   * while stage also tracks preparing, receiving and committing during an attempt. uri is
   * non-empty while a backend entry exists for the item.
   */
  private static final class Record {
    final CameraMediaItem media;
    String status = "pending", stage = "pending", error = "", uri = "";
    String savedName = "", availability = "unknown";
    /**
     * Wall-clock time at which savedName was last confirmed by inspecting the published entry;
     * zero when unknown.
     */
    long savedNameAtMillis;
    /**
     * Bytes written by the current attempt. exportOne resets it to zero on each attempt, so every
     * attempt restarts from the start of the file.
     */
    long bytes;
    int attempts;

    Record(CameraMediaItem media) { this.media = media; }
  }

  /**
   * Thrown by checkCancelled. exportOne treats it as a cancellation rather than as a failure.
   */
  private static final class Cancelled extends IOException {
    Cancelled() { super("导出已取消；再次执行会从文件开头接收"); }
  }

  /**
   * Signals that the camera itself is unreachable. execute catches it to stop the batch and marks
   * the remaining items with its message.
   */
  public static final class SourceUnavailableException extends IOException {
    public SourceUnavailableException(String message, Throwable cause) { super(message, cause); }
  }

  /**
   * Guards records and all batch fields below. The backend delete in cleanup and the Source reads
   * run outside it.
   */
  private final Object lock = new Object();
  private final AtomicFile stateFile;
  private final Backend backend;
  private final BooleanSupplier activated;
  /**
   * Read without the lock by checkCancelled inside chunk loops. beginLocked clears it, and
   * cancel() sets it only while a batch is running.
   */
  private final AtomicBoolean cancellation = new AtomicBoolean();
  private final List<Record> records = new ArrayList<>();
  /**
   * volatile so notifyListener can read it without taking the lock.
   */
  private volatile Listener listener;
  /**
   * True from beginLocked until execute's finally block; requireIdle rejects a second run in that
   * span.
   */
  private boolean running;
  /**
   * Elapsed-realtime timestamps for the save and callback throttles. Zero lets the next throttled
   * check pass.
   */
  private long lastSave, lastCallback;
  /**
   * Batch-level progress for the item currently being exported. These fields are mirrored into the
   * snapshot JSON and restored from the state file.
   */
  private String taskId = "", error = "", currentName = "";
  private long currentBytes, currentSize;

  /**
   * Keeps state in the app's private files directory and gates all work on ActivationManager's
   * isActivated result.
   */
  public MediaExportManager(Context context) {
    this(new File(context.getFilesDir(), "media_export_state.json"),
        mediaStoreBackend(context), ActivationManager.get(context)::isActivated);
  }

  static Backend mediaStoreBackend(Context context) {
    return new MediaStoreBackend(context.getApplicationContext().getContentResolver());
  }

  /**
   * The activation check here always returns false, so runSelected and retryFailed throw
   * SecurityException on an instance built this way.
   */
  MediaExportManager(File file, Backend backend) { this(file, backend, () -> false); }

  /**
   * Loading runs inside the constructor, so any recovery inspect or delete calls on the backend
   * happen before the object is returned.
   */
  MediaExportManager(File file, Backend backend, BooleanSupplier activated) {
    if (file == null || backend == null) throw new IllegalArgumentException("Missing export storage");
    stateFile = new AtomicFile(file);
    this.backend = backend;
    this.activated = Objects.requireNonNull(activated);
    load();
  }

  public void setListener(Listener listener) { this.listener = listener; }

  /**
   * Built under the lock, so callers get a consistent view of every record and batch field.
   */
  public JSONObject snapshot() {
    synchronized (lock) { return jsonLocked(); }
  }

  /**
   * Only sets the flag; the exporting thread notices it at its next check. A call while idle is
   * ignored, so it cannot cancel a later run.
   */
  public void cancel() {
    synchronized (lock) { if (running) cancellation.set(true); }
  }

  /**
   * Keeps earlier records for items whose metadata matches exactly, so items that already
   * succeeded are re-verified instead of exported again.
   */
  public void run(List<CameraMediaItem> items, Source source) throws IOException {
    runSelected(items, source, false);
  }

  /** Replaces the current batch; previous records are not reused. */
  public void runNew(List<CameraMediaItem> items, Source source) throws IOException {
    runSelected(items, source, true);
  }

  /**
   * Builds the new record list under the lock, then exports outside it on the calling thread, so
   * this call blocks until the batch ends. A record is reused only when sameMedia matches;
   * otherwise a fresh Record starts with zero attempts.
   */
  private void runSelected(List<CameraMediaItem> items, Source source, boolean replace) throws IOException {
    requireActivated();
    if (source == null) throw new IllegalArgumentException("Missing camera source");
    List<CameraMediaItem> selection = validateSelection(items);
    List<Record> work = new ArrayList<>();
    synchronized (lock) {
      requireIdle();
      Map<String, Record> previous = new HashMap<>();
      if (!replace) for (Record old : records) previous.put(old.media.id, old);
      List<Record> next = new ArrayList<>();
      for (CameraMediaItem media : selection) {
        Record record = previous.get(media.id);
        if (record == null || !sameMedia(record.media, media)) record = new Record(media);
        // A committing-stage record whose entry is already published is promoted to succeeded
        // here. An IOException from its size check aborts the call before running is set.
        recoverPublished(record);
        next.add(record);
        // Only items that have not succeeded are exported; succeeded ones just get their
        // availability refreshed.
        if (!"succeeded".equals(record.status)) work.add(record);
        else checkPreviousSuccess(record);
      }
      // Dropped records that still own an unpublished entry have it deleted so pending entries are
      // not orphaned. A published committing entry is kept.
      for (Record old : records) {
        if (!next.contains(old) && !old.uri.isEmpty() && !"succeeded".equals(old.status) && !recoverPublished(old))
          cleanup(old);
      }
      records.clear();
      records.addAll(next);
      // Every run gets a new task id, even when its records are reused.
      taskId = UUID.randomUUID().toString();
      beginLocked(work);
    }
    execute(work, source);
  }

  /**
   * Retries only records marked failed. A failed record that recoverPublished finds already
   * published becomes succeeded and is skipped. Cancelled records are not retried.
   */
  public void retryFailed(Source source) throws IOException {
    requireActivated();
    if (source == null) throw new IllegalArgumentException("Missing camera source");
    List<Record> work = new ArrayList<>();
    synchronized (lock) {
      requireIdle();
      for (Record record : records) if ("failed".equals(record.status) && !recoverPublished(record)) work.add(record);
      beginLocked(work);
    }
    execute(work, source);
  }

  private void requireIdle() {
    if (running) throw new IllegalStateException("原文件导出仍在执行");
  }

  /**
   * Resets batch fields and marks each work item pending before saving. If that first save fails,
   * running is reset so the batch never starts and later calls are not blocked.
   */
  private void beginLocked(List<Record> work) throws IOException {
    cancellation.set(false);
    error = currentName = "";
    currentBytes = currentSize = 0;
    for (Record record : work) {
      record.status = "pending";
      record.stage = "pending";
      record.error = "";
    }
    running = true;
    lastSave = lastCallback = 0;
    try { saveLocked(); } catch (IOException e) { running = false; error = message(e); throw e; }
  }

  /**
   * Exports items in order until cancellation. exportOne records per-item failures itself and
   * rethrows only for a lost source, a post-publish failure or a storage or save error, which
   * reach the catches below. The finally block turns still-pending items into cancelled or failed,
   * clears running and saves.
   */
  private void execute(List<Record> work, Source source) throws IOException {
    IOException persistenceFailure = null;
    String sourceUnavailable = "";
    notifyListener(true);
    try {
      for (Record record : work) {
        if (cancellation.get()) break;
        exportOne(record, source);
      }
    } catch (SourceUnavailableException e) {
      // The camera source is gone; the remaining items are marked below.
      sourceUnavailable = "相机连接中断：" + message(e);
      // The batch error stays empty when the stop was a cancellation.
      synchronized (lock) { if (!cancellation.get()) error = sourceUnavailable; }
    } catch (IOException e) {
      // A state-save/storage failure stops the batch without leaving it marked as running.
      persistenceFailure = e;
      synchronized (lock) { error = "导出任务提前停止：" + message(e); }
    } finally {
      synchronized (lock) {
        for (Record record : work) if ("pending".equals(record.status)) {
          record.status = cancellation.get() ? "cancelled" : "failed";
          record.stage = record.status;
          record.error = cancellation.get() ? "本次导出已取消"
              : sourceUnavailable.isEmpty() ? "任务提前停止，请重试" : sourceUnavailable;
        }
        running = false;
        // A failed final save is reported through error and thrown only if no earlier persistence
        // failure exists.
        try { saveLocked(); } catch (IOException e) {
          error = "无法保存导出记录：" + message(e);
          if (persistenceFailure == null) persistenceFailure = e;
        }
      }
      notifyListener(true);
    }
    if (persistenceFailure != null) throw persistenceFailure;
  }

  /**
   * Runs one attempt through the preparing, receiving and committing stages, saving state at each
   * boundary so load() can tell how far it got. Failures before publishing delete the pending
   * entry and mark the item failed or cancelled. Failures after publishing keep the entry and
   * rethrow.
   */
  private void exportOne(Record record, Source source) throws IOException {
    boolean published = false;
    try {
      checkCancelled();
      // A leftover entry from an earlier attempt is deleted first, because each attempt creates a
      // new entry and writes from offset zero.
      if (!record.uri.isEmpty()) cleanup(record);
      synchronized (lock) {
        record.status = "running";
        record.stage = "preparing";
        record.bytes = 0;
        record.error = "";
        record.savedName = "";
        record.savedNameAtMillis = 0;
        record.availability = "unknown";
        record.attempts++;
        currentName = record.media.name;
        currentBytes = 0;
        currentSize = record.media.size;
        saveLocked();
      }
      notifyListener(true);
      // A zero or unknown size is rejected before any entry is created.
      if (record.media.size <= 0) throw new IOException("原文件大小为零或未知，未建立导出文件");
      long free = backend.availableBytes();
      if (free < SPACE_RESERVE || record.media.size > free - SPACE_RESERVE) {
        throw new IOException("手机空间不足，未导出此文件");
      }
      checkCancelled();
      String uri = backend.create(target(record.media));
      // The URI is saved before writing starts, so after a crash load() has what it needs to
      // delete the pending entry.
      synchronized (lock) { record.uri = uri; record.stage = "receiving"; saveLocked(); }
      checkCancelled();

      // Each request starts at the byte offset already written.
      try (OutputStream output = backend.open(uri)) {
        if (output == null) throw new IOException("无法打开原文件输出");
        while (record.bytes < record.media.size) {
          checkCancelled();
          long offset = record.bytes;
          // A request never exceeds the remaining bytes: for a 2,500,000-byte file at offset
          // 2,097,152 the request is 402,848.
          int request = (int) Math.min(MAX_CHUNK_BYTES, record.media.size - offset);
          byte[] chunk = source.readChunk(record.media, offset, request);
          checkCancelled();
          // Short chunks are accepted and the loop asks again from the new offset. Only an empty
          // chunk ends the attempt.
          if (chunk == null || chunk.length == 0) throw new IOException("相机提前返回空数据，原文件未接收完整");
          if (chunk.length > request) throw new IOException("相机分块超过请求长度，已停止保存");
          output.write(chunk);
          synchronized (lock) {
            record.bytes += chunk.length;
            currentBytes = record.bytes;
            // Progress saves are throttled. Losing an unsaved byte count matters little because
            // every attempt restarts at offset zero.
            if (SystemClock.elapsedRealtime() - lastSave >= SAVE_INTERVAL_MS) saveLocked();
          }
          notifyListener(false);
        }
        // With MediaStoreBackend, closing the stream also syncs the descriptor before the size is
        // inspected.
        output.flush();
      }
      checkCancelled();
      Probe probe = backend.inspect(uri);
      // Before publishing, the entry must still exist, still be pending and match the expected
      // size exactly.
      if (!probe.exists || !probe.pending || probe.size != record.media.size) {
        throw new IOException("写入后的原文件大小不符，未发布半文件");
      }
      synchronized (lock) {
        // The committing stage is saved before publish. If the process dies after publishing,
        // recoverPublished or load() can then recognise the published file instead of deleting it.
        record.stage = "committing";
        record.savedName = probe.name;
        saveLocked();
      }
      checkCancelled();
      backend.publish(uri);
      published = true;

      // Re-inspection confirms that the pending flag cleared and the size did not change.
      probe = backend.inspect(uri);
      if (!probe.exists || probe.pending || probe.size != record.media.size) {
        throw new IOException("发布后的原文件状态或大小无法确认；保留 URI 供重新核对");
      }
      synchronized (lock) {
        record.status = "succeeded";
        record.stage = "succeeded";
        record.error = "";
        record.availability = "available";
        record.savedName = probe.name;
        record.savedNameAtMillis = System.currentTimeMillis();
        saveLocked();
      }
    } catch (Exception e) {
      // A published file is never deleted. The record stays in the committing stage so a later
      // run, retry or load can promote it after inspection.
      if (published) {
        synchronized (lock) {
          if (!"succeeded".equals(record.status)) {
            record.status = "failed";
            record.stage = "committing";
            record.error = "文件已发布，但完成信息回读失败：" + message(e);
            saveLocked();
          }
        }
        throw asIo(e);
      }
      // Lost activation or an interrupt also counts as cancellation. It is copied into the shared
      // flag so execute stops the remaining items.
      boolean cancelled = e instanceof Cancelled || e instanceof InterruptedException
          || !activated.getAsBoolean() || cancellation.get() || Thread.currentThread().isInterrupted();
      if (cancelled) cancellation.set(true);
      // Restores the interrupt status that was cleared when InterruptedException was thrown.
      if (e instanceof InterruptedException) Thread.currentThread().interrupt();
      String message = cancelled ? "本次导出已取消；再次执行会从文件开头接收" : message(e);
      // A cleanup failure is appended to the item's message instead of replacing the original
      // error.
      try { cleanup(record); } catch (IOException cleanupFailure) {
        message += "；未能清理待发布文件：" + message(cleanupFailure);
      }
      synchronized (lock) {
        record.status = cancelled ? "cancelled" : "failed";
        record.stage = record.status;
        record.error = message;
        saveLocked();
      }
      // A lost source is rethrown so execute stops the batch. Other failures are recorded and the
      // loop moves to the next item.
      if (!cancelled && e instanceof SourceUnavailableException) {
        notifyListener(true);
        throw (SourceUnavailableException) e;
      }
    }
    notifyListener(true);
  }

  /**
   * Lost activation counts as cancellation here, so an export stops at its next checkpoint.
   */
  private void checkCancelled() throws Cancelled {
    if (!activated.getAsBoolean() || cancellation.get() || Thread.currentThread().isInterrupted()) throw new Cancelled();
  }

  private void requireActivated() {
    if (!activated.getAsBoolean()) throw new SecurityException("请先激活设备");
  }

  /**
   * Deletes the backend entry outside the lock, then clears the fields derived from it. If delete
   * throws, uri stays set so a later attempt can try again.
   */
  private void cleanup(Record record) throws IOException {
    if (record.uri.isEmpty()) return;
    backend.delete(record.uri);
    synchronized (lock) {
      record.uri = "";
      record.savedName = "";
      record.savedNameAtMillis = 0;
      record.availability = "unknown";
    }
  }

  /** Never regress or delete a published file for which completion metadata could not be written. */
  private boolean recoverPublished(Record record) throws IOException {
    if (!"committing".equals(record.stage) || record.uri.isEmpty()) return false;
    Probe probe = backend.inspect(record.uri);
    if (!probe.exists || probe.pending) return false;
    if (probe.size != record.media.size || record.media.size <= 0) {
      throw new IOException("此前已发布文件的大小已改变，保留旧 URI，请先核对手机文件");
    }
    record.status = "succeeded";
    record.stage = "succeeded";
    record.error = "";
    record.availability = "available";
    record.savedName = probe.name;
    record.savedNameAtMillis = System.currentTimeMillis();
    return true;
  }

  /**
   * Verifies a previously succeeded record without changing its status. The outcome lives only in
   * availability and error, and an IOException is recorded as unverified rather than propagated.
   */
  private void checkPreviousSuccess(Record record) {
    try {
      Probe probe = backend.inspect(record.uri);
      if (probe.exists && !probe.pending && probe.size == record.media.size) {
        record.availability = "available";
        record.error = "";
        record.savedName = probe.name;
        record.savedNameAtMillis = System.currentTimeMillis();
      } else {
        record.availability = "missing";
        record.error = "此前导出已成功，但手机上的文件已不存在或已更改；保留旧记录，如需重新导出请新建批次";
      }
    } catch (IOException e) {
      record.availability = "unverified";
      record.error = "此前导出已成功，当前无法核对旧 URI：" + message(e);
    }
  }

  /**
   * Non-forced calls are dropped within 250 ms of the previous callback. The snapshot is built
   * under the lock but delivered outside it, so a slow listener does not hold the lock.
   */
  private void notifyListener(boolean force) {
    Listener target = listener;
    if (target == null) return;
    JSONObject state;
    synchronized (lock) {
      long now = SystemClock.elapsedRealtime();
      if (!force && now - lastCallback < CALLBACK_INTERVAL_MS) return;
      lastCallback = now;
      state = jsonLocked();
    }
    try { target.onChanged(state); } catch (RuntimeException ignored) {}
  }

  /**
   * Serves both the snapshot and the saved file, so every field here is what load() reads back.
   * Succeeded items add their full size to bytes_done and a running item adds its written bytes;
   * failed and cancelled items add nothing.
   */
  private JSONObject jsonLocked() {
    JSONObject json = new JSONObject();
    JSONArray array = new JSONArray();
    int succeeded = 0, failed = 0, cancelled = 0, pending = 0;
    long bytesDone = 0, bytesTotal = 0;
    for (Record record : records) {
      JSONObject item = new JSONObject();
      try { item.put("media", record.media.toJson()); } catch (JSONException e) { throw new IllegalStateException(e); }
      put(item, "status", record.status);
      put(item, "stage", record.stage);
      put(item, "error", record.error);
      put(item, "uri", record.uri);
      put(item, "bytes", record.bytes);
      put(item, "attempts", record.attempts);
      put(item, "saved_name", record.savedName);
      put(item, "saved_name_at_ms", record.savedNameAtMillis);
      put(item, "uri_availability", record.availability);
      array.put(item);
      bytesTotal = addSaturated(bytesTotal, record.media.size);
      switch (record.status) {
        case "succeeded": succeeded++; bytesDone = addSaturated(bytesDone, record.media.size); break;
        case "running": bytesDone = addSaturated(bytesDone, record.bytes); break;
        case "failed": failed++; break;
        case "cancelled": cancelled++; break;
        default: pending++; break;
      }
    }
    // While running the status is cancelling or running. Otherwise it is idle with no records,
    // then failed, cancelled, pending and completed in that order, so a single failed item marks
    // the batch failed.
    String status = running ? (cancellation.get() ? "cancelling" : "running")
        : records.isEmpty() ? "idle"
            : failed > 0 ? "failed" : cancelled > 0 ? "cancelled" : pending > 0 ? "pending" : "completed";
    put(json, "version", 1);
    put(json, "id", taskId);
    // The id is written under two keys; load() prefers task_id and falls back to id.
    put(json, "task_id", taskId);
    put(json, "status", status);
    put(json, "running", running);
    put(json, "cancel_requested", cancellation.get());
    put(json, "error", error);
    put(json, "current_name", currentName);
    put(json, "current_bytes", currentBytes);
    put(json, "current_size", currentSize);
    put(json, "total", records.size());
    put(json, "succeeded", succeeded);
    put(json, "failed", failed);
    put(json, "cancelled", cancelled);
    put(json, "pending", pending);
    put(json, "bytes_done", bytesDone);
    put(json, "bytes_total", bytesTotal);
    put(json, "items", array);
    return json;
  }

  /**
   * Writes the whole state through AtomicFile, so a crash leaves either the old file or the new
   * one. On failure the partial write is discarded and the exception goes to the caller.
   */
  private void saveLocked() throws IOException {
    byte[] bytes = jsonLocked().toString().getBytes(StandardCharsets.UTF_8);
    if (bytes.length > MAX_STATE_BYTES) throw new IOException("导出记录超过大小上限");
    FileOutputStream output = null;
    try {
      output = stateFile.startWrite();
      output.write(bytes);
      stateFile.finishWrite(output);
      lastSave = SystemClock.elapsedRealtime();
    } catch (IOException e) {
      if (output != null) stateFile.failWrite(output);
      throw e;
    }
  }

  /**
   * A missing file leaves an empty state. Any other read, parse or validation error discards all
   * records and reports the problem through error.
   */
  private void load() {
    synchronized (lock) {
      try (InputStream input = stateFile.openRead()) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = input.read(buffer)) != -1;) {
          // A read returning zero is treated as an error, so the loop cannot spin without
          // progress.
          if (count == 0) throw new IOException("导出记录读取未前进");
          // The check is written as a subtraction so it cannot overflow.
          if (bytes.size() > MAX_STATE_BYTES - count) throw new IOException("导出记录超过大小上限");
          bytes.write(buffer, 0, count);
        }
        JSONObject json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
        if (json.optInt("version") != 1) throw new IOException("无法识别导出记录版本");
        taskId = json.optString("task_id", json.optString("id"));
        error = json.optString("error");
        currentName = json.optString("current_name");
        currentBytes = json.optLong("current_bytes");
        currentSize = json.optLong("current_size");
        JSONArray array = json.getJSONArray("items");
        if (array.length() > MAX_ITEMS) throw new IOException("导出记录项目过多");
        Map<String, Boolean> seen = new HashMap<>();
        for (int i = 0; i < array.length(); i++) {
          JSONObject item = array.getJSONObject(i);
          Record record = new Record(CameraMediaItem.fromJson(item.getJSONObject("media")));
          // Duplicate ids would make runSelected's lookup of earlier records ambiguous, so the
          // whole file is rejected.
          if (seen.put(record.media.id, Boolean.TRUE) != null) throw new IOException("导出记录含重复标识");
          record.status = item.getString("status");
          record.stage = item.optString("stage", record.status);
          if (!List.of("pending", "running", "succeeded", "failed", "cancelled").contains(record.status)) {
            throw new IOException("导出状态无效");
          }
          record.error = item.optString("error");
          record.uri = item.optString("uri");
          record.savedName = item.optString("saved_name");
          record.savedNameAtMillis = item.optLong("saved_name_at_ms");
          record.availability = item.optString("uri_availability", "unknown");
          record.bytes = item.optLong("bytes");
          record.attempts = item.optInt("attempts");
          if (record.bytes < 0 || record.bytes > record.media.size || record.attempts < 0) {
            throw new IOException("导出进度无效");
          }
          // A succeeded record must carry a URI, a positive size and a byte count equal to that
          // size.
          if ("succeeded".equals(record.status) && (record.uri.isEmpty() || record.bytes != record.media.size
              || record.media.size <= 0)) {
            throw new IOException("成功导出记录不完整");
          }
          records.add(record);
        }
        // The batch counts as interrupted if the file says running or if any item was mid-export.
        boolean restoredRunning = json.optBoolean("running");
        for (Record record : records) if ("running".equals(record.status)) restoredRunning = true;
        boolean changed = false;
        for (Record record : records) {
          // Reconciles items that were running, and items that still own an entry without having
          // succeeded.
          if ("running".equals(record.status) || (!"succeeded".equals(record.status) && !record.uri.isEmpty())) {
            boolean interrupted = "running".equals(record.status);
            changed = true;
            boolean published = false;
            boolean publicationUnverifiable = false;
            // Only a record saved in the committing stage with every byte written can have been
            // published. It is promoted when inspection shows a published entry of the right size.
            if ("committing".equals(record.stage) && record.bytes == record.media.size && !record.uri.isEmpty()) {
              try {
                Probe probe = backend.inspect(record.uri);
                published = probe.exists && !probe.pending && probe.size == record.media.size && record.media.size > 0;
                if (published) {
                  record.status = "succeeded";
                  record.stage = "succeeded";
                  record.error = "";
                  record.savedName = probe.name;
                  record.savedNameAtMillis = System.currentTimeMillis();
                  record.availability = "available";
                } else if (probe.exists && !probe.pending) publicationUnverifiable = true;
              } catch (IOException ignored) { publicationUnverifiable = true; }
            }
            if (!published) {
              if (publicationUnverifiable) {
                record.status = "failed";
                record.stage = "committing";
                record.error = "上次文件可能已发布，但完成信息未能确认；保留 URI，重试时先核对";
              } else {
                // Interrupted items become failed and restart later. Items already failed or
                // cancelled keep their status and only lose their leftover pending entry.
                if (interrupted) {
                  record.status = "failed";
                  record.stage = "failed";
                  record.error = "上次导出被中断；重试将从文件开头接收";
                }
                try { cleanup(record); } catch (IOException e) {
                  record.error += "；待发布文件清理失败：" + message(e);
                }
              }
            }
          }
        }
        // Items that an interrupted batch never reached become failed, so retryFailed picks them
        // up.
        if (restoredRunning) for (Record record : records) if ("pending".equals(record.status)) {
          changed = true;
          record.status = "failed";
          record.stage = "failed";
          record.error = "上次批量导出被中断，此文件尚未执行；重试将从头接收";
        }
        if (changed) {
          // A failed save here is reported but does not discard the reconciled records.
          try { saveLocked(); } catch (IOException e) { error = "恢复导出记录未能保存：" + message(e); }
        }
      } catch (FileNotFoundException ignored) {
      } catch (Exception e) {
        records.clear();
        taskId = "";
        error = "无法读取上次导出记录：" + message(e);
      }
    }
  }

  /**
   * Collapses repeated ids, keeping first-occurrence order; a repeat is allowed only when
   * sameMedia matches. Zero sizes pass here and are rejected per item in exportOne.
   */
  private static List<CameraMediaItem> validateSelection(List<CameraMediaItem> items) throws IOException {
    if (items == null) throw new IllegalArgumentException("Missing selection");
    if (items.size() > MAX_ITEMS) throw new IOException("本次最多导出 10000 个文件");
    Map<String, CameraMediaItem> unique = new LinkedHashMap<>();
    for (CameraMediaItem media : items) {
      if (media == null || media.id == null || media.id.isEmpty() || media.size < 0) {
        throw new IOException("所选文件信息不完整");
      }
      CameraMediaItem previous = unique.putIfAbsent(media.id, media);
      if (previous != null && !sameMedia(previous, media)) {
        throw new IOException("所选文件标识冲突，请重新读取存储卡目录");
      }
    }
    return new ArrayList<>(unique.values());
  }

  /**
   * Decides whether saved state may be reused: the id, storage, handle, size, name, type, date and
   * MIME must all match.
   */
  private static boolean sameMedia(CameraMediaItem a, CameraMediaItem b) {
    return a.id.equals(b.id) && a.storage == b.storage && a.handle == b.handle && a.size == b.size
        && a.name.equals(b.name) && a.type.equals(b.type) && a.date.equals(b.date)
        && a.mime.equals(b.mime);
  }

  /**
   * Type jpg in any case goes to the images collection as image/jpeg, video goes to the video
   * collection with a checked MIME type, and anything else goes to downloads.
   */
  static Target target(CameraMediaItem media) {
    String type = media.type.toLowerCase(Locale.ROOT);
    String name = sanitizeName(media.name);
    if ("jpg".equals(type)) return new Target("images", "DCIM/ZVE10Remote/Exports", name, "image/jpeg");
    if ("video".equals(type)) return new Target("video", "Movies/ZVE10Remote", name, safeMime(media.mime, "video/mp4"));
    return new Target("downloads", "Download/ZVE10Remote", name, safeMime(media.mime, "application/octet-stream"));
  }

  /**
   * Replaces control, path and reserved characters with underscores, trims whitespace and edge
   * dots or spaces, and caps the name at 128 code points while keeping the extension. For example,
   * a/b:c.JPG becomes a_b_c.JPG, and a 200-character stem with .mp4 is cut to 124 code points plus
   * .mp4.
   */
  static String sanitizeName(String input) {
    String name = input == null ? "" : input.replaceAll("[\\p{Cntrl}/\\\\:*?\"<>|]", "_").strip();
    name = name.replaceAll("^[. ]+|[. ]+$", "");
    if (name.isEmpty()) name = "camera-export.bin";
    int dot = name.lastIndexOf('.');
    // dot > 0 excludes a name that is only an extension. A suffix longer than 20 chars, dot
    // included, stays part of the stem.
    String suffix = dot > 0 && name.length() - dot <= 20 ? name.substring(dot) : "";
    int maximum = 128 - suffix.codePointCount(0, suffix.length());
    String stem = suffix.isEmpty() ? name : name.substring(0, dot);
    if (stem.codePointCount(0, stem.length()) > maximum) {
      stem = stem.substring(0, stem.offsetByCodePoints(0, maximum));
    }
    return stem + suffix;
  }

  /**
   * Accepts only a bare type/subtype token pair. Anything else, including a value with parameters,
   * gets the fallback.
   */
  private static String safeMime(String value, String fallback) {
    return value != null && value.matches("[A-Za-z0-9!#$&^_.+-]+/[A-Za-z0-9!#$&^_.+-]+") ? value : fallback;
  }

  private static final class MediaStoreBackend implements Backend {
    private final ContentResolver resolver;

    MediaStoreBackend(ContentResolver resolver) { this.resolver = resolver; }

    @Override public long availableBytes() throws IOException {
      // Usable space on the primary external storage. Zero or a negative value is treated as
      // unknown rather than as a full disk.
      long free = Environment.getExternalStorageDirectory().getUsableSpace();
      if (free <= 0) throw new IOException("无法确认手机可用空间");
      return free;
    }

    @Override public String create(Target target) throws IOException {
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, target.name);
      values.put(MediaStore.MediaColumns.MIME_TYPE, target.mime);
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, target.path);
      // Created pending, so the entry stays hidden from other apps until publish clears the flag.
      values.put(MediaStore.MediaColumns.IS_PENDING, 1);
      Uri collection;
      if ("images".equals(target.collection)) {
        collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
      } else if ("video".equals(target.collection)) {
        collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
      } else {
        collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
      }
      try {
        Uri uri = resolver.insert(collection, values);
        if (uri == null) throw new IOException("无法建立待发布原文件");
        return uri.toString();
      } catch (RuntimeException e) {
        throw new IOException("无法建立原文件记录", e);
      }
    }

    @Override public OutputStream open(String uri) throws IOException {
      ParcelFileDescriptor descriptor = resolver.openFileDescriptor(Uri.parse(uri), "w");
      if (descriptor == null) throw new IOException("无法打开待发布文件");
      // close() syncs the descriptor to disk before closing, reporting the first failure with any
      // later one suppressed.
      return new ParcelFileDescriptor.AutoCloseOutputStream(descriptor) {
        @Override public void close() throws IOException {
          IOException failure = null;
          try { getFD().sync(); } catch (IOException e) { failure = e; }
          try { super.close(); } catch (IOException e) {
            if (failure == null) failure = e; else failure.addSuppressed(e);
          }
          if (failure != null) throw failure;
        }
      };
    }

    @Override public Probe inspect(String uri) throws IOException {
      try (Cursor cursor = resolver.query(Uri.parse(uri), new String[] {
          MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE,
          MediaStore.MediaColumns.IS_PENDING}, null, null, null)) {
        if (cursor == null) throw new IOException("无法查询导出文件");
        // A missing row is reported as non-existent rather than as an error.
        if (!cursor.moveToFirst()) return new Probe(false, true, -1, "");
        String name = cursor.getString(0);
        long rowSize = cursor.isNull(1) ? -1 : cursor.getLong(1);
        boolean pending = cursor.getInt(2) != 0;
        try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(Uri.parse(uri), "r")) {
          if (descriptor == null) throw new IOException("无法确认已写文件大小");
          // Prefer the descriptor's size over the row's recorded size.
          long size = descriptor.getStatSize();
          if (size >= 0) rowSize = size;
        }
        // The size counts as unverifiable only when neither the descriptor nor the row reports
        // one.
        if (rowSize < 0) throw new IOException("文件大小无法校验");
        return new Probe(true, pending, rowSize, name == null ? "" : name);
      } catch (RuntimeException e) {
        throw new IOException("无法校验导出文件", e);
      }
    }

    @Override public void publish(String uri) throws IOException {
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.IS_PENDING, 0);
      try {
        // Exactly one updated row counts as success.
        if (resolver.update(Uri.parse(uri), values, null, null) != 1) {
          throw new IOException("原文件发布未确认");
        }
      } catch (RuntimeException e) {
        throw new IOException("原文件发布失败", e);
      }
    }

    @Override public void delete(String uri) throws IOException {
      try {
        // A zero delete count is an error only if the entry still exists, so deleting an entry
        // that is already gone succeeds.
        if (resolver.delete(Uri.parse(uri), null, null) == 0 && inspect(uri).exists) {
          throw new IOException("待发布文件未能删除");
        }
      } catch (RuntimeException e) {
        throw new IOException("无法清理待发布文件", e);
      }
    }
  }

  /**
   * Clamps at Long.MAX_VALUE instead of wrapping: (Long.MAX_VALUE - 5) + 10 gives Long.MAX_VALUE.
   */
  private static long addSaturated(long left, long right) {
    return right > Long.MAX_VALUE - left ? Long.MAX_VALUE : left + right;
  }

  private static IOException asIo(Exception e) {
    return e instanceof IOException ? (IOException) e : new IOException(message(e), e);
  }

  /**
   * Falls back to the exception's simple class name when the message is null or blank.
   */
  private static String message(Throwable throwable) {
    String value = throwable.getMessage();
    return value == null || value.isBlank() ? throwable.getClass().getSimpleName() : value;
  }

  /**
   * Rethrows a JSONException as IllegalStateException so callers need no checked handling.
   */
  private static void put(JSONObject json, String name, Object value) {
    try { json.put(name, value); } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
  }
}
