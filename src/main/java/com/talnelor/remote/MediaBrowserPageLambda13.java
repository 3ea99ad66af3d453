package com.talnelor.remote;

public final class MediaBrowserPageLambda13 implements Runnable {
    public final MediaBrowserPage page;
    public final long time;
    public final byte[] data;
    public final String key;
    public final MediaBrowserPage.ThumbnailRequest request;
    public final CameraMediaItem item;

    public MediaBrowserPageLambda13(MediaBrowserPage page, long time, byte[] data, String key,
                                    MediaBrowserPage.ThumbnailRequest request, CameraMediaItem item) {
        this.page = page;
        this.time = time;
        this.data = data;
        this.key = key;
        this.request = request;
        this.item = item;
    }

    @Override
    public final void run() {
        MediaBrowserPage.applyThumbnail(page, time, data, key, request, item);
    }
}
