/* Stand-in for EasyDeviceInfo's ads module (github.nisrulz.easydeviceinfo.ads), for builds and tests without Play services. */
package github.nisrulz.easydeviceinfo.ads;

import android.content.Context;

import java.util.UUID;

/**
 * Answers an advertising id made once for this install, with ad tracking not limited.
 */
public class EasyAdsMod {

    private static final String PREF_NAME = "easydeviceinfo_ads";
    private static final String KEY_AD_ID = "ad_id";

    private final Context context;

    public EasyAdsMod(Context context) {
        this.context = context;
    }

    public void getAndroidAdId(AdIdentifierCallback callback) {
        android.content.SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String adId = pref.getString(KEY_AD_ID, null);
        if (adId == null) {
            adId = UUID.randomUUID().toString();
            pref.edit().putString(KEY_AD_ID, adId).apply();
        }
        // Answered at once, always unlimited; the real module asks Play services.
        callback.onSuccess(adId, false);
    }

    public interface AdIdentifierCallback {
        void onSuccess(String adId, boolean isLimitAdTrackingEnabled);
    }
}
