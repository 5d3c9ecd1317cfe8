// Stand-in for com.google.android.ump.ConsentForm (UMP consent); only its dismissed listener is used.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        /** formError is null when the form was not needed or closed normally. */
        void onConsentFormDismissed(FormError formError);
    }
}
