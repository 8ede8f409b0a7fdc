// Stand-in for the collage views library's touch callback, written for this app.
// It is not that library's code.
package com.android.collageviews;

import android.view.MotionEvent;
import android.view.View;

public interface OnTouchCallback {
    void onTouch(View view, MotionEvent event);
}
