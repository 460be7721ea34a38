/* Stand-in for Google Play's Install Referrer listener (com.android.installreferrer.api.InstallReferrerStateListener), for builds without Play. */
package com.android.installreferrer.api;

public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
