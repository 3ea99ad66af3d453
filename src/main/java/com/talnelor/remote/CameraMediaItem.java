/*
 * Immutable description of one file on camera storage, validated when constructed and
 * round-tripped through JSON, with an id string derived from its storage and handle numbers.
 */
package com.talnelor.remote;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class CameraMediaItem {
    public final String id, name, mime, date, type;
    public final long storage, handle, size;

    public CameraMediaItem(long storage, long handle, String name, long size,
            String type, String mime, String date) {
        // Both numbers must fit in 32 bits: storage from 1 to 0xffffffff inclusive, handle from 1
        // to 0xfffffffe, and size must not be negative.
        if (storage <= 0 || storage > 0xffff_ffffL || handle <= 0
                || handle >= 0xffff_ffffL || size < 0) {
            throw new IllegalArgumentException("无效的相机文件标识或大小");
        }
        // The name must be a single path component: not empty, at most 255 characters, not "." or
        // "..", and free of slashes, backslashes and control characters.
        if (name == null || name.isEmpty() || name.length() > 255
                || name.equals(".") || name.equals("..")) {
            throw new IllegalArgumentException("无效的相机文件名");
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < 0x20 || c == 0x7f || "/\\".indexOf(c) >= 0) {
                throw new IllegalArgumentException("相机文件名含路径或控制字符");
            }
        }
        if (!"jpg".equals(type) && !"raw".equals(type) && !"video".equals(type)
                && !"other".equals(type)) throw new IllegalArgumentException("未知文件类别");
        // Only lowercase is accepted, so "image/jpeg" passes and "Image/JPEG" throws.
        if (mime == null || !mime.matches("[a-z0-9.+-]+/[a-z0-9.+-]+")) {
            throw new IllegalArgumentException("无效的文件类型");
        }
        this.storage = storage;
        this.handle = handle;
        this.name = name;
        this.size = size;
        this.type = type;
        this.mime = mime;
        this.date = date == null ? "" : date;
        // For storage 0x10001 and handle 42 this gives "00010001:0000002a".
        this.id = String.format(Locale.ROOT, "%08x:%08x", storage, handle);
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("id", id).put("storage", storage).put("handle", handle)
                .put("name", name).put("size", size).put("type", type).put("mime", mime)
                .put("date", date);
    }

    public static CameraMediaItem fromJson(JSONObject o) throws JSONException {
        try {
            CameraMediaItem item = new CameraMediaItem(o.getLong("storage"), o.getLong("handle"),
                    o.getString("name"), o.getLong("size"), o.getString("type"),
                    o.getString("mime"), o.optString("date", ""));
            // An id in the JSON is optional, but when present it must equal the one recomputed
            // from storage and handle; every validation error leaves as a JSONException, so
            // callers handle a single exception type.
            if (o.has("id") && !item.id.equals(o.getString("id")))
                throw new IllegalArgumentException("文件标识不匹配");
            return item;
        } catch (IllegalArgumentException e) {
            throw new JSONException(e.getMessage());
        }
    }
}
