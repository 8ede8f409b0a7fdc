/*
 * Shows short toasts and dialogs with one or two buttons: a plain message, an alert that can close
 * its screen, and an update offer that opens a URL. Every dialog is built on the context returned
 * by AppUtils.getDialogContext for the given context.
 */
package com.pelvavex.photosuit.alerts;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.pelvavex.photosuit.R;
import com.pelvavex.photosuit.utils.AppUtils;
import com.pelvavex.photosuit.utils.Logger;

/**
 * Toasts and the app's message, update and disabled dialogs.
 */
public class AlertHelper {

    public void showMessage(Context context, String message) {
        // Short-length toast; nothing needs to be dismissed.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public void showDialog(Context context, String title, String message) {
        // The OK button has no listener, so a tap only closes the dialog.
        new AlertDialog.Builder(AppUtils.getDialogContext(context))
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * A message with one button. closeScreen finishes the calling activity when the dialog is
     * left, so a disabled app cannot be used past it.
     */
    public void showAlert(final Context context, String message, boolean cancelable, final boolean closeScreen) {
        new AlertDialog.Builder(AppUtils.getDialogContext(context))
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // This runs on every dismissal: OK, or back and an outside tap when the
                        // dialog is cancelable. A context that is not an Activity leaves nothing
                        // to finish.
                        if (closeScreen && context instanceof Activity) {
                            ((Activity) context).finish();
                        }
                    }
                })
                .show();
    }

    /**
     * Mode 1 offers the update with a cancel button; mode 2 has only the update button.
     */
    public void showUpdateDialog(final Context context, int mode, final String url) {
        // Any mode other than 2 is handled like mode 1, with a cancel button and cancelable. Mode
        // 2 can only be left through the update button, which still closes the dialog after
        // opening the URL.
        AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.getDialogContext(context))
                .setTitle(R.string.app_name)
                .setMessage(R.string.update_message)
                .setCancelable(mode != 2)
                .setPositiveButton(R.string.update_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // A null URL, no app able to open it, or a context that cannot start
                            // activities makes this throw; the error is logged and the dialog just
                            // closes.
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (Exception e) {
                            Logger.logException(e);
                        }
                    }
                });
        if (mode != 2) {
            builder.setNegativeButton(R.string.label_cancel, null);
        }
        builder.show();
    }
}
