package com.pelvavex.photosuit.download;

import com.android.objects.MyQueue;

/**
 * Told when a wallpaper download has ended.
 */
public interface DownloadListener {
    /**
     * Called on the main thread. success is false only after every attempt has failed.
     */
    void onDownloadFinished(Boolean success, MyQueue myQueue);
}
