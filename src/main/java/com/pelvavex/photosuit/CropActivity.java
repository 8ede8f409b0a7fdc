package com.pelvavex.photosuit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.pelvavex.photosuit.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Frames the photo given as "image-path": pinch and pan it, and done returns the visible part as
 * a new picture under "cropp_path".
 */
public class CropActivity extends LocalBaseActivity {

    private ImageView cropImage;
    private PhotoViewAttacher attacher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        String path = getIntent().getStringExtra("image-path");
        Bitmap photo = path == null ? null : BitmapFactory.decodeFile(path);
        if (photo == null) {
            dialogHelper.showMessage(this, getString(R.string.unable_to_load_photo));
            finish();
            return;
        }
        cropImage = (ImageView) findViewById(R.id.crop_image);
        cropImage.setImageBitmap(photo);
        // The attacher hands out the visible part through the view's drawing cache.
        cropImage.setDrawingCacheEnabled(true);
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
            Bitmap visible = attacher.getVisibleRectangleBitmap().copy(Bitmap.Config.ARGB_8888, false);
            File file = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".png");
            try (OutputStream out = new FileOutputStream(file)) {
                visible.compress(Bitmap.CompressFormat.PNG, 100, out);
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
        if (attacher != null) {
            attacher.cleanup();
        }
        super.onDestroy();
    }
}
