/*
 * Fills the builder that the base class's showDialog passes in, with a title, a message and two
 * buttons. The positive button calls rate(), and the negative one has no listener. rate() first
 * tries a market: link, which only a store app handles. If no activity takes that link, it opens
 * the store's web page instead.
 */
package com.pellezo.stop.dialog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.pellezo.stop.apps.R;
import com.pellezo.stop.utils.AppInit;

/**
 * Rating opens the store page and sets "is_no_show", so MainActivity asks no more; Later only
 * closes the dialog.
 */
public class RateDialog extends BaseRateDialog {
    /**
     * The id sent as the query value in both store links.
     */
    private static final String PACKAGE = "com.pellezo.stop.apps";

    public RateDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected AlertDialog.Builder build(AlertDialog.Builder builder) {
        return builder.setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, (dialog, which) -> rate())
                .setNegativeButton(R.string.rate_later, null);
    }

    private void rate() {
        // The flag is written before any launch, so it stays set even if the store page never
        // opens.
        AppInit.getInstance().putBoolean("is_no_show", true);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + PACKAGE)));
        }
    }
}
