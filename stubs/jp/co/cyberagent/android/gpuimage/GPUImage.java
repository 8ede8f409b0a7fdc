// Stand-in for GPUImage, written for this app. It is not that library's code:
// the real library renders with OpenGL, which cannot run here, so this class
// does the same colour lookup on the CPU.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

public class GPUImage {

    private Bitmap image;
    private GPUImageLookupFilter filter;

    public GPUImage(Context context) {
        // No OpenGL surface is needed, so the context is not kept.
    }

    public void setImage(Bitmap bitmap) {
        image = bitmap;
    }

    public void setFilter(GPUImageLookupFilter filter) {
        this.filter = filter;
    }

    public Bitmap getBitmapWithFilterApplied() {
        if (image == null) {
            return null;
        }
        Bitmap table = filter != null ? filter.getBitmap() : null;
        if (table == null) {
            return image.copy(Bitmap.Config.ARGB_8888, true);
        }

        // The table is the standard 512x512 one: 8x8 tiles of 64x64 pixels.
        int tableWidth = table.getWidth();
        int[] tablePixels = new int[tableWidth * table.getHeight()];
        table.getPixels(tablePixels, 0, tableWidth, 0, 0, tableWidth, table.getHeight());

        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);

        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i];
            // Uses the nearest tile only, unlike GPUImage's lookup shader, which blends the two
            // nearest blue tiles.
            int r6 = ((color >> 16) & 0xFF) >> 2;
            int g6 = ((color >> 8) & 0xFF) >> 2;
            int b6 = (color & 0xFF) >> 2;
            int x = (b6 % 8) * 64 + r6;
            int y = (b6 / 8) * 64 + g6;
            int lookedUp = tablePixels[y * tableWidth + x];
            pixels[i] = (color & 0xFF000000) | (lookedUp & 0x00FFFFFF);
        }

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }
}
