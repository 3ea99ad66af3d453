/*
 * Stores one received JPEG in the device's shared image collection through MediaStore and returns
 * the new item's Uri. The bytes must be between 1 and 2,000,000; the display name is a millisecond
 * timestamp joined to a cleaned copy of the event's "filename". The item is inserted as pending,
 * written, then published by clearing the pending flag. Activation is checked again before each
 * resolver step, and a failure after the insert deletes the item before rethrowing.
 */
package com.talnelor.remote;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/** Saves JPEG results through MediaStore. */
public final class JpegPhotoStore {
    private JpegPhotoStore() {}

    public static Uri save(Context context, JSONObject event, JpegCompressor.Result jpeg) throws IOException {
        ActivationManager activationManager = ActivationManager.get(context);
        activationManager.requireActivated();
        if (jpeg.data.length == 0 || jpeg.data.length > 2000000) {
            throw new IOException("JPEG 超过 2 MB 或为空，未保存");
        }
        // Drops everything up to the last slash or backslash, so "dcim/sub\\IMG 1.JPG" becomes
        // "IMG 1.JPG".
        String source = event.optString("filename", "photo.jpg").replaceAll(".*[/\\\\]", "");
        // Each disallowed character becomes an underscore and one trailing jpg/jpeg extension is
        // removed in any case before ".jpg" is added, so "IMG 1.JPEG" becomes "IMG_1.jpg".
        String sanitized = source.replaceAll("[^a-zA-Z0-9._-]", "_")
                .replaceFirst("(?i)\\.(jpg|jpeg)$", "") + ".jpg";
        String timestamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.ROOT).format(new Date());

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, timestamp + "-" + sanitized);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/ZVE10Remote");
        values.put(MediaStore.MediaColumns.WIDTH, jpeg.width);
        values.put(MediaStore.MediaColumns.HEIGHT, jpeg.height);
        // A capture time of zero or below falls back to the current time.
        values.put(MediaStore.Images.Media.DATE_TAKEN,
                jpeg.captureTimeMillis > 0 ? jpeg.captureTimeMillis : System.currentTimeMillis());
        // The pending flag keeps the item hidden from other apps until the bytes are written and
        // the flag is cleared.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        Uri item = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        activationManager.requireActivated();
        Uri created = context.getContentResolver().insert(item, values);
        if (created == null) {
            throw new IOException("无法建立相册图片记录");
        }
        try {
            try (OutputStream output = context.getContentResolver().openOutputStream(created)) {
                if (output == null) {
                    throw new IOException("无法写入 JPEG");
                }
                activationManager.requireActivated();
                output.write(jpeg.data);
            }
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            activationManager.requireActivated();
            // Publishing counts as done only if exactly one row changed; any other count goes to
            // the cleanup below.
            if (context.getContentResolver().update(created, values, null, null) != 1) {
                throw new IOException("照片发布到相册未确认");
            }
            return created;
        } catch (Exception e) {
            try {
                context.getContentResolver().delete(created, null, null);
            } catch (RuntimeException ignored) {
            }
            if (e instanceof SecurityException) {
                throw (SecurityException) e;
            }
            throw new IOException("照片保存失败，接收文件保留供重试", e);
        }
    }
}
