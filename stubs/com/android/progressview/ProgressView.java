// Stand-in for the progress view library's ProgressView dialog, written for this app.
// It is not that library's code: a plain dialog holding an indeterminate ProgressBar.
package com.android.progressview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Window;
import android.widget.ProgressBar;

public class ProgressView extends Dialog {

    private final Context context;
    private final ProgressBar progressBar;

    public ProgressView(Context context) {
        super(context);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        setContentView(progressBar);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setCancelable(false);
    }

    public void setColor(int color) {
        Drawable drawable = progressBar.getIndeterminateDrawable();
        if (drawable != null) {
            drawable.mutate().setColorFilter(
                    new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }
    }

    /**
     * Back is the screen's to handle, as SplashActivity's onBackPressed expects (it hides a
     * progress view left over from an external intent, then counts the press); it is not
     * swallowed here.
     */
    @Override
    public void onBackPressed() {
        if (context instanceof Activity) {
            ((Activity) context).onBackPressed();
        }
    }

    public void run() {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        if (!isShowing()) {
            show();
        }
    }
}
