/*
 * Runs a wallpaper download on a background thread. Each attempt opens an HTTP connection to the
 * entry's image URL, and only a 200 reply is saved, into the file for the entry's id. Attempts
 * repeat with no pause until one succeeds or the count runs out. The listener gets the result and
 * the same queue entry on the main thread.
 */
package com.pelvavex.photosuit.download;

import android.app.Activity;
import android.os.AsyncTask;

import com.android.objects.MyQueue;
import com.pelvavex.photosuit.imageuri.FrameImageUri;
import com.pelvavex.photosuit.utils.AppUtils;
import com.pelvavex.photosuit.utils.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the wallpaper of a queue entry from the server into the download folder, trying up to
 * the given number of times, then tells the listener.
 */
public class DownloadTask extends AsyncTask<Void, Void, Boolean> {

    private final Activity activity;
    private final MyQueue myQueue;
    /**
     * With a value of 0 or less, the loop makes no attempt and the task reports false.
     */
    private final int attempts;
    private final DownloadListener listener;

    public DownloadTask(Activity activity, MyQueue myQueue, int attempts, DownloadListener listener) {
        this.activity = activity;
        this.myQueue = myQueue;
        this.attempts = attempts;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // A failed attempt, whether from a non-200 reply or an exception, just moves on to the
        // next one.
        for (int i = 0; i < attempts; i++) {
            if (download()) {
                return true;
            }
        }
        return false;
    }

    private boolean download() {
        try {
            // Uses the same URL arguments, 0 and false, that the dashboard grid uses for its
            // images.
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    FrameImageUri.getImageUrl(activity, myQueue.photo, 0, false)).openConnection();
            try {
                // Any status other than 200 fails this attempt without reading the body.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                try (InputStream in = connection.getInputStream()) {
                    AppUtils.saveStream(in, AppUtils.getDownloadFile(myQueue.photo.id));
                }
                return true;
            } finally {
                // Runs on every path, including the early return and a successful save, so no
                // connection is left open.
                connection.disconnect();
            }
        } catch (Exception e) {
            // Exceptions are logged and counted as a failed attempt, so they never leave
            // doInBackground.
            Logger.logException(e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The listener may be null, in which case the result is dropped.
        if (listener != null) {
            listener.onDownloadFinished(success, myQueue);
        }
    }
}
