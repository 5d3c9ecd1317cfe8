/*
 * Runs the User Messaging Platform consent flow for an activity and reports the outcome through a
 * callback. One shared instance keeps the ConsentInformation set in requestConsent, and
 * canRequestAds and getConsentStatus read it. The steps run in a fixed order: refresh the consent
 * info, then load and show the form when the platform requires it, then save the status to
 * preferences and call onSuccess. A failure at either stage calls onError instead and skips saving
 * the status.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.google.android.ump.ConsentRequestParameters;

public class ConsentManager {

    /**
     * null until requestConsent first runs. Until then canRequestAds() is false and
     * getConsentStatus() returns 0.
     */
    private ConsentInformation consentInformation;

    /**
     * Returns the single instance held by the nested holder class.
     */
    public static ConsentManager getInstance() {
        return SingletonHolder.getInstance();
    }

    private ConsentManager() {
    }

    public boolean canRequestAds() {
        return consentInformation != null && consentInformation.canRequestAds();
    }

    public int getConsentStatus() {
        return consentInformation != null ? consentInformation.getConsentStatus() : 0;
    }

    public void requestConsent(final Activity activity, final ConsentCallback callback) {

        // With no activity the method returns at once, and neither callback method is ever called.
        if (activity == null) return;

        // Builder defaults only; no debug or age settings are added.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .build();

        // Assigned before the update request starts, so canRequestAds and getConsentStatus read
        // this object from here on, even while the request is still running.
        consentInformation = UserMessagingPlatform.getConsentInformation(activity);

        consentInformation.requestConsentInfoUpdate(
                activity,
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        // On success, loads and, when required, shows the form. onConsentFormDismissed
                        // carries any error from that step.
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                                activity,
                                new ConsentForm.OnConsentFormDismissedListener() {
                                    @Override
                                    public void onConsentFormDismissed(FormError loadAndShowError) {
                                        // A load or show error ends the flow here: the status is
                                        // not saved and onSuccess is not called.
                                        if (loadAndShowError != null) {
                                            callback.onError(loadAndShowError.getMessage());
                                            return;
                                        }

                                        AppHelper settings = AppHelper.INSTANCE;
                                        Context context = activity.getApplicationContext();
                                        // The status is written only when both preferences and an
                                        // editor are available, but onSuccess runs in every case
                                        // that reaches this point.
                                        SharedPreferences prefs = settings.getPrefs(context);
                                        if (prefs != null) {
                                            SharedPreferences.Editor editor = prefs.edit();
                                            if (editor != null) {
                                                editor.putInt("consentStatus", consentInformation.getConsentStatus());
                                                // apply writes asynchronously, so the value may not
                                                // be on disk yet when onSuccess runs.
                                                editor.apply();
                                            }
                                        }

                                        callback.onSuccess();
                                    }
                                }
                        );
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        // A failed info update never reaches the form step.
                        callback.onError(formError.getMessage());
                    }
                });

    }

    public interface ConsentCallback {
        void onSuccess();
        void onError(String error);
    }

    /**
     * The JVM initialises this holder only on its first use and does so once, so the instance is
     * created lazily and without explicit locking.
     */
    private static abstract class SingletonHolder {
        private static final ConsentManager INSTANCE = new ConsentManager();

        static ConsentManager getInstance() {
            return INSTANCE;
        }
    }

}
