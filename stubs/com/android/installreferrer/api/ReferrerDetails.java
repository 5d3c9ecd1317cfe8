// Stand-in for com.android.installreferrer.api.ReferrerDetails (Install Referrer): the referrer the
// store service returns, read from its Bundle ("install_referrer").
package com.android.installreferrer.api;

import android.os.Bundle;

public class ReferrerDetails {
    private final Bundle bundle;

    public ReferrerDetails(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getInstallReferrer() {
        return bundle.getString("install_referrer");
    }
}
