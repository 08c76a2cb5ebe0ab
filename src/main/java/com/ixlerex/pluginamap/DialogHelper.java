/*
 * Wraps an AlertDialog.Builder whose setters queue title, message, view, buttons and cancelable,
 * each returning the helper for chaining. show() creates the dialog, shows it and replaces the
 * builder, and dismiss() and isShowing() act on the last dialog shown.
 */
package com.ixlerex.pluginamap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * A reusable framework AlertDialog. Each show() builds the dialog from what was set since the last
 * show(), so one helper can be filled and shown again after dismiss().
 */
public class DialogHelper {

    private final Activity activity;
    /**
     * Replaced in show(), so anything set afterwards belongs to the next dialog.
     */
    private AlertDialog.Builder builder;
    /**
     * Null until the first show(); only the latest dialog is tracked.
     */
    private AlertDialog dialog;

    public DialogHelper(Activity activity) {
        this.activity = activity;
        this.builder = new AlertDialog.Builder(activity);
    }

    public DialogHelper setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    public DialogHelper setMsg(String msg) {
        builder.setMessage(msg);
        return this;
    }

    public DialogHelper setView(View view) {
        builder.setView(view);
        return this;
    }

    public DialogHelper setLeftBtn(String text, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(text, listener);
        return this;
    }

    public DialogHelper setRightBtn(String text, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(text, listener);
        return this;
    }

    public DialogHelper setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
        return this;
    }

    public void show() {
        dialog = builder.create();
        // Setters must be called again before the next show(); the new dialog does not reuse the
        // old one's settings.
        builder = new AlertDialog.Builder(activity);
        dialog.show();
    }

    public void dismiss() {
        // Before any show() there is nothing to dismiss and the call does nothing.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }
}
