package com.google.android.ump;

/** Stand-in for the User Messaging Platform's ConsentForm, for its dismissed listener (null: no error). */
public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
