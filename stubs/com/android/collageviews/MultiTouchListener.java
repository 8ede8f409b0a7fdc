// Stand-in for the collage views library's MultiTouchListener, written for this app.
// It is not that library's code: it only drags the touched view with one finger.
package com.android.collageviews;

import android.view.MotionEvent;
import android.view.View;

public class MultiTouchListener implements View.OnTouchListener {

    private final OnTouchCallback callback;
    private float lastRawX;
    private float lastRawY;

    public MultiTouchListener(OnTouchCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (callback != null) {
            callback.onTouch(view, event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float rawX = event.getRawX();
                float rawY = event.getRawY();
                view.setTranslationX(view.getTranslationX() + rawX - lastRawX);
                view.setTranslationY(view.getTranslationY() + rawY - lastRawY);
                lastRawX = rawX;
                lastRawY = rawY;
                break;
            default:
                break;
        }
        return true;
    }
}
