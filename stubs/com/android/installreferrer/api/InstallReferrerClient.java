/* Stand-in for Google Play's Install Referrer client (com.android.installreferrer.api.InstallReferrerClient), for builds
   without Play. It answers as Play does for an install that came from no campaign: an organic referrer and the time
   the package was first installed. */
package com.android.installreferrer.api;

import android.content.Context;

public class InstallReferrerClient {

    public static final class InstallReferrerResponse {
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
        public static final int FEATURE_NOT_SUPPORTED = 2;

        private InstallReferrerResponse() {
        }
    }

    public static final class Builder {
        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        public InstallReferrerClient build() {
            return new InstallReferrerClient(context);
        }
    }

    private final Context context;
    private boolean connected = false;

    private InstallReferrerClient(Context context) {
        this.context = context;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(InstallReferrerStateListener listener) {
        connected = true;
        // Answers OK at once, inside the call, whereas the library reports only after binding to
        // the Play Store service and can report SERVICE_UNAVAILABLE or FEATURE_NOT_SUPPORTED.
        listener.onInstallReferrerSetupFinished(InstallReferrerResponse.OK);
    }

    public ReferrerDetails getInstallReferrer() throws android.os.RemoteException {
        if (!connected) {
            throw new IllegalStateException("Service not connected. Please start a connection before using the service.");
        }
        try {
            long installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            return new ReferrerDetails("utm_source=(not%20set)&utm_medium=(not%20set)", 0, installed / 1000);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new android.os.RemoteException(e.getMessage());
        }
    }

    public void endConnection() {
        connected = false;
    }
}
