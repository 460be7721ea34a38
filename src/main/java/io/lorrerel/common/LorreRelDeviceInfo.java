/*
 * Reads the network type, OS version, model, package name and app version from the platform for
 * the SDK to report. When a value can't be read it falls back to "none" or an empty string. The
 * advertising id arrives later through a callback instead of a return value.
 */
package io.lorrerel.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import github.nisrulz.easydeviceinfo.ads.EasyAdsMod;

/**
 * What LorreRel reports of the device and the app.
 */
public class LorreRelDeviceInfo {

    private final Context context;

    public LorreRelDeviceInfo(Context context) {
        this.context = context;
    }

    public String getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Any connected network that isn't Wi-Fi, such as ethernet, is reported as "cellular".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "cellular";
    }

    public String getDeviceOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getPackageName() {
        return context.getPackageName();
    }

    public String getAppVersion() {
        PackageInfo info = getPackageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public String getAppVersionCode() {
        PackageInfo info = getPackageInfo();
        // getLongVersionCode joins versionCodeMajor and versionCode; with no major part, a
        // versionCode of 42 gives "42".
        return info == null ? "" : String.valueOf(info.getLongVersionCode());
    }

    public void getAdid(EasyAdsMod.AdIdentifierCallback callback) {
        new EasyAdsMod(context).getAndroidAdId(callback);
    }

    /**
     * Any lookup failure is logged and gives null, which both version getters turn into an empty
     * string.
     */
    private PackageInfo getPackageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            LorreRelLog.e("package info error", e);
            return null;
        }
    }
}
