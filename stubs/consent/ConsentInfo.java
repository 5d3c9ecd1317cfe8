// Stand-in for com.google.android.ump.ConsentInformation (UMP consent), which the code names
// consent.ConsentInfo. No consent is required on this host: an update sets the status to
// NOT_REQUIRED, after which ads may be requested.
package consent;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentInfo {

    public @interface ConsentStatus {
        int UNKNOWN = 0;
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    private volatile int consentStatus = ConsentStatus.UNKNOWN;

    ConsentInfo() {
    }

    public int getConsentStatus() {
        return consentStatus;
    }

    public boolean canRequestAds() {
        return consentStatus == ConsentStatus.NOT_REQUIRED || consentStatus == ConsentStatus.OBTAINED;
    }

    /** Success is reported on the main thread. */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParams params,
                                         OnUpdateSuccessListener onSuccess, OnUpdateFailureListener onFailure) {
        new Handler(Looper.getMainLooper()).post(() -> {
            consentStatus = ConsentStatus.NOT_REQUIRED;
            onSuccess.onConsentInfoUpdateSuccess();
        });
    }

    public interface OnUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnUpdateFailureListener {
        void onConsentInfoUpdateFailure(ConsentError formError);
    }
}
