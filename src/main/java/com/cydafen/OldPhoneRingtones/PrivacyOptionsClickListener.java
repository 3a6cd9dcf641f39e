package com.cydafen.OldPhoneRingtones;

import android.app.Activity;
import android.view.View;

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
        clicked[0] = true;
        t1.f_2.c(activity, formError -> {});
    }
}
