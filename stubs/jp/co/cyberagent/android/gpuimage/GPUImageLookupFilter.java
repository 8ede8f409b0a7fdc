// Stand-in for GPUImage's lookup filter, written for this app. It is not that
// library's code: it only holds the lookup table bitmap that GPUImage applies.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

public class GPUImageLookupFilter {

    private Bitmap lookupTable;

    public GPUImageLookupFilter() {
    }

    public void setBitmap(Bitmap lookupTable) {
        this.lookupTable = lookupTable;
    }

    public Bitmap getBitmap() {
        return lookupTable;
    }
}
