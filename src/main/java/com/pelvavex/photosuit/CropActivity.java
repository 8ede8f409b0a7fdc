/*
 * Shows a photo in a zoomable view and, on done, saves the part that is visible on screen as a PNG
 * in the cache directory. The path of that PNG is returned to the caller with RESULT_OK. If the
 * photo cannot be decoded, a toast is shown and the screen closes with no result. If the save
 * fails, a toast is shown and the screen stays open so the user can try again.
 */
package com.pelvavex.photosuit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.pelvavex.photosuit.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Frames the photo given as "image-path": pinch and pan it, and done returns the visible part,
 * cut from the photo at its own resolution, as a new picture under "cropp_path".
 */
public class CropActivity extends LocalBaseActivity {

    private ImageView cropImage;
    private Bitmap photo;
    private PhotoViewAttacher attacher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        String path = getIntent().getStringExtra("image-path");
        // A missing path gives a null photo, which is handled the same way as a file that cannot
        // be decoded.
        photo = path == null ? null : BitmapFactory.decodeFile(path);
        if (photo == null) {
            dialogHelper.showMessage(this, getString(R.string.unable_to_load_photo));
            // The return keeps the rest of setup from running on a screen that is closing, so
            // attacher stays null.
            finish();
            return;
        }
        cropImage = (ImageView) findViewById(R.id.crop_image);
        cropImage.setImageBitmap(photo);
        attacher = new PhotoViewAttacher(cropImage);
        findViewById(R.id.crop_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCrop();
            }
        });
    }

    private void saveCrop() {
        try {
            // The photo's place on screen, cut to the view and mapped back into the photo's pixels.
            RectF shown = attacher.getDisplayRect();
            // The view's own bounds; the photo may be panned partly outside them.
            RectF visible = new RectF(0, 0, cropImage.getWidth(), cropImage.getHeight());
            visible.intersect(shown);
            // The rectangle is shifted so it is measured from the photo's displayed top-left
            // corner instead of the view's.
            visible.offset(-shown.left, -shown.top);
            // One factor, taken from the width, converts display pixels to photo pixels on both
            // axes. For example, a 2000 px wide photo shown 1000 px wide gives a scale of 2.
            float scale = photo.getWidth() / shown.width();
            // Example: a view of 1000×1000 showing a 2000×1500 photo at scale 1, panned to left
            // -500, gives visible (0,0,1000,1000). After the shift this becomes (500,0,1500,1000),
            // so left is 500 and top is 0.
            int left = Math.round(visible.left * scale), top = Math.round(visible.top * scale);
            // Math.min keeps rounding from reaching past the photo's edge. In the example the
            // width is min(2000,1500)-500 = 1000 and the height is min(1500,1000)-0 = 1000. A
            // width or height of zero or less throws, and the catch reports the failure.
            Bitmap visiblePart = Bitmap.createBitmap(photo, left, top,
                    Math.min(photo.getWidth(), Math.round(visible.right * scale)) - left,
                    Math.min(photo.getHeight(), Math.round(visible.bottom * scale)) - top);
            // The timestamp in the name keeps each crop from overwriting an earlier one.
            File file = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".png");
            // The stream is closed before the result is set, so the caller gets a file that is
            // fully written.
            try (OutputStream out = new FileOutputStream(file)) {
                visiblePart.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Intent result = new Intent();
            result.putExtra("cropp_path", file.getAbsolutePath());
            setResult(Activity.RESULT_OK, result);
            finish();
        } catch (Exception e) {
            Logger.logException(e);
            dialogHelper.showMessage(this, getString(R.string.failed_to_save));
        }
    }

    @Override
    protected void onDestroy() {
        // attacher is null when onCreate closed early on a photo that could not be loaded.
        if (attacher != null) {
            attacher.cleanup();
        }
        super.onDestroy();
    }
}
