package com.pellezo.stop.dialog;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

/**
 * A dialog that asks for a rating; the subclass gives its content and buttons.
 */
public abstract class BaseRateDialog {
    protected final Activity activity;
    private boolean dismissible = true;

    protected BaseRateDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * False keeps back and a touch outside from closing the dialog.
     */
    public void setDismissible(boolean dismissible) {
        this.dismissible = dismissible;
    }

    public void showDialog() {
        AlertDialog dialog = build(new AlertDialog.Builder(activity)).setCancelable(dismissible).create();
        dialog.setCanceledOnTouchOutside(dismissible);
        dialog.show();
    }

    protected abstract AlertDialog.Builder build(AlertDialog.Builder builder);
}
