/*
 * Packs the arguments of MediaBrowserPage.applyThumbnail into a Runnable, so the call can be
 * queued or posted and run later on whichever thread executes it.
 */
package com.talnelor.remote;

public final class ThumbnailDecodeTask implements Runnable {
    public final MediaBrowserPage page;
    public final long generation;
    public final byte[] bytes;
    public final String key;
    public final MediaBrowserPage.ThumbnailRequest request;
    public final CameraMediaItem item;

    public ThumbnailDecodeTask(MediaBrowserPage page, long generation, byte[] bytes, String key,
                               MediaBrowserPage.ThumbnailRequest request, CameraMediaItem item) {
        this.page = page;
        this.generation = generation;
        this.bytes = bytes;
        this.key = key;
        this.request = request;
        this.item = item;
    }

    @Override
    public final void run() {
        // generation and key are final, so applyThumbnail receives the values captured when the
        // task was built, not later ones.
        MediaBrowserPage.applyThumbnail(page, generation, bytes, key, request, item);
    }
}
