/*
 * Stores received JPEG bytes with their JSON metadata in a private directory until the caller has
 * published them elsewhere. add writes each file to a .part name, syncs it and renames it, so list
 * sees only finished files. Items come back oldest first. complete stores the published URI in
 * SharedPreferences before deleting the files. The marker is removed only once both files are
 * gone, so leftovers are deleted on a later list instead of being returned again.
 */
package com.talnelor.remote;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/** 私有区先保存 JPEG 与元数据；写入媒体库后删除缓存，删除失败时保留去重标记。 */
public final class PendingJpegStore {
    /**
     * Limit on the combined size of every file in the directory: 128 MiB.
     */
    private static final long MAX_SPOOL = 128L * 1024 * 1024;
    private final File directory;
    private final SharedPreferences published;

    public static final class Item {
        public final JSONObject info; private final File image; private final File metadata;
        Item(JSONObject info, File image, File metadata) {
            this.info = info; this.image = image; this.metadata = metadata;
        }
        /**
         * Rejects empty images or images over 64 MiB. The loop repeats because a single read may
         * return fewer bytes than asked.
         */
        public byte[] read() throws IOException {
            long size = image.length();
            if (size <= 0 || size > 64L * 1024 * 1024)
                throw new IOException("缓存 JPEG 大小无效");
            try (FileInputStream input = new FileInputStream(image)) {
                byte[] value = new byte[(int)size];
                for (int offset = 0; offset < value.length; ) {
                    int count = input.read(value, offset, value.length - offset);
                    if (count < 0) throw new EOFException("缓存 JPEG 不完整");
                    offset += count;
                }
                return value;
            }
        }
    }

    public PendingJpegStore(Context context) {
        directory = new File(context.getFilesDir(), "pending_jpeg");
        published = context.getSharedPreferences("published_jpegs", Context.MODE_PRIVATE);
    }

    public void checkCapacity(long expected) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("无法建立照片接收缓存");
        long total = 0;
        int count = 0;
        File[] files = directory.listFiles();
        if (files != null) for (File file : files) {
            total += file.length();
            if (file.getName().endsWith(".jpg")) count++;
        }
        // An unknown, zero or oversized expected size reserves the 64 MiB maximum. For example,
        // 100 MiB already stored plus a 30 MiB reserve exceeds 128 MiB and throws.
        long reserve = expected > 0 && expected <= 64L * 1024 * 1024
                ? expected : 64L * 1024 * 1024;
        // Also refuses at 32 stored JPEGs, or when free disk space would fall below 4 MiB after
        // the reserve.
        if (count >= 32 || total + reserve > MAX_SPOOL
                || directory.getUsableSpace() < 4L * 1024 * 1024 + reserve)
            throw new IOException("照片缓存空间不足，请先重试保存已有照片");
    }

    public Item add(JSONObject info, byte[] data) throws Exception {
        checkCapacity(data.length);
        String uuid = UUID.randomUUID().toString();
        File image = new File(directory, uuid + ".jpg");
        File metadata = new File(directory, uuid + ".json");
        File temporaryImage = new File(directory, uuid + ".part");
        File temporaryMetadata = new File(directory, uuid + ".json.part");
        try {
            try (FileOutputStream output = new FileOutputStream(temporaryImage)) {
                output.write(data); output.getFD().sync();
            }
            // The image is committed before the metadata. If the process stops between the two, a
            // .jpg without .json remains, which list recovers with default metadata.
            if (!temporaryImage.renameTo(image)) throw new IOException("照片缓存提交失败");
            try (FileOutputStream output = new FileOutputStream(temporaryMetadata)) {
                output.write(info.toString().getBytes(StandardCharsets.UTF_8));
                output.getFD().sync();
            }
            if (!temporaryMetadata.renameTo(metadata)) throw new IOException("照片缓存信息提交失败");
            // Returns a copy of info, so later changes by the caller do not affect the item.
            return new Item(new JSONObject(info.toString()), image, metadata);
        } catch (Exception e) {
            // Only temporary files are removed; the exception is rethrown.
            temporaryImage.delete(); temporaryMetadata.delete(); throw e;
        }
    }

    public List<Item> list() throws Exception {
        List<Item> result = new ArrayList<>();
        // Only names shaped like a UUID followed by .jpg are listed, oldest modification first.
        File[] files = directory.listFiles((dir, name) -> name.matches("[0-9a-f-]{36}\\.jpg"));
        if (files == null) return result;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (File image : files) {
            File metadata = new File(directory, image.getName().replace(".jpg", ".json"));
            String key = image.getName();
            // A marker means the image was published but deletion failed, so deletion is retried
            // and the item skipped.
            if (published.contains(key)) {
                cleanup(image, metadata, key); continue;
            }
            JSONObject info;
            try {
                if (!metadata.isFile() || metadata.length() > 64 * 1024)
                    throw new IOException("恢复缓存信息");
                byte[] bytes = new byte[(int)metadata.length()];
                try (DataInputStream input = new DataInputStream(new FileInputStream(metadata))) {
                    input.readFully(bytes);
                }
                info = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Missing, oversized or unparsable metadata is replaced by a generated name, a
                // fixed format value and the image size.
                info = new JSONObject().put("filename", "recovered-" + key)
                        .put("format", 14337).put("size", image.length());
            }
            result.add(new Item(info, image, metadata));
        }
        return result;
    }

    public boolean hasPending() {
        // Counts any .jpg not yet marked as published.
        File[] files = directory.listFiles((dir, name) ->
                name.endsWith(".jpg") && !published.contains(name));
        return files != null && files.length > 0;
    }

    public boolean complete(Item item, String uri) {
        String key = item.image.getName();
        // Writes synchronously. If the marker cannot be stored, the files stay and false is
        // returned.
        if (!published.edit().putString(key, uri).commit()) return false;
        cleanup(item.image, item.metadata, key);
        return true;
    }

    private void cleanup(File image, File metadata, String key) {
        metadata.delete(); image.delete();
        // The marker is kept until both files are really gone.
        if (!metadata.exists() && !image.exists()) published.edit().remove(key).apply();
    }
}
