/*
 * A click handler that shares a one-element boolean array with its caller as an out-flag, then
 * opens the consent form.
 */
package com.cydafen.OldPhoneRingtones;

import android.app.Activity;
import android.view.View;

import com.google.android.ump.UserMessagingPlatform;

/**
 * Opens the consent privacy options form and records in clicked[0] that it was opened, so the
 * about dialog refreshes the ads state when it closes.
 */
public class PrivacyOptionsClickListener implements View.OnClickListener {

    private final Activity activity;
    private final boolean[] clicked;

    public PrivacyOptionsClickListener(Activity activity, boolean[] clicked) {
        this.activity = activity;
        this.clicked = clicked;
    }

    @Override
    public void onClick(View v) {
        // The flag is set before the form is requested, so it is true even when the form fails to
        // show.
        clicked[0] = true;
        // The empty listener drops any form error.
        UserMessagingPlatform.showPrivacyOptionsForm(activity, formError -> {});
    }
}
