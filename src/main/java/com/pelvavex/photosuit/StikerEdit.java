/*
 * Copies the picked sticker from the app's assets into a timestamped file in the cache directory
 * and broadcasts the file's path to this app as ACTION_DASH. The screen has no layout and finishes
 * at once, whether or not the copy worked. A failure only shows a toast.
 */
package com.pelvavex.photosuit;

import android.content.Intent;
import android.os.Bundle;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.pelvavex.photosuit.utils.AppUtils;
import com.pelvavex.photosuit.utils.Logger;

import java.io.File;
import java.io.InputStream;

/**
 * Writes the sticker picked in StickerActivity ("sticker_path", an assets:// uri) to a file and
 * hands that file to the editor with the ACTION_DASH broadcast.
 */
public class StikerEdit extends LocalBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String stickerUri = getIntent().getStringExtra("sticker_path");
        File file = new File(getCacheDir(), "sticker_" + System.currentTimeMillis() + ".png");
        // crop removes the assets scheme prefix from the URI, leaving the relative path that
        // AssetManager.open expects. The stream is closed after the copy.
        try (InputStream in = getAssets().open(ImageDownloader.Scheme.ASSETS.crop(stickerUri))) {
            AppUtils.saveStream(in, file);
            Intent intent = new Intent("ACTION_DASH");
            // setPackage limits delivery to receivers in this app.
            intent.setPackage(getPackageName());
            intent.putExtra("sticker_path", file.getAbsolutePath());
            sendBroadcast(intent);
        } catch (Exception e) {
            Logger.logException(e);
            dialogHelper.showMessage(this, getString(R.string.image_loading_failed));
        }
        // Runs on both paths, so the screen never stays open.
        finish();
    }
}
