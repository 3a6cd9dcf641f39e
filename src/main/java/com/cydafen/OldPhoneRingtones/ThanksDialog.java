/*
 * A one-button alert whose only effect when it closes is to resume the activity's banner.
 */
package com.cydafen.OldPhoneRingtones;

import androidx.appcompat.app.AlertDialog;

/**
 * Thanks the user for a rating below five stars. Shows itself as soon as it is constructed; the
 * banner, left paused by RatingDialog, resumes when it closes.
 */
public class ThanksDialog {

    public ThanksDialog(final AdActivity activity) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(R.string.thanks_message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        // The dismiss listener fires on every way the dialog closes, by OK or by cancel, so the
        // banner always resumes.
        dialog.setOnDismissListener(d -> activity.resumeBanner());
        dialog.show();
    }
}
