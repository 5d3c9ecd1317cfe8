// Stand-in for com.google.android.ump.ConsentForm (UMP consent), which the code names
// consent.ConsentDialog; only its dismissed listener is used.
package consent;

public interface ConsentDialog {
    interface OnDismissedListener {
        /** formError is null when the form was not needed or closed normally. */
        void onDismissed(ConsentError formError);
    }
}
