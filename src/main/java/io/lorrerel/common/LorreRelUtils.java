/*
 * Stateless static helpers for the SDK's other classes; most wrap a single Android or Java call.
 * The helpers that take no Context read the LorreRel singleton for its application context, member
 * id and token. Those helpers therefore depend on the singleton having been set up.
 */
package io.lorrerel.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

public class LorreRelUtils {

    /**
     * 62 characters: each of the 26 upper, 26 lower and 10 digits is picked with equal chance.
     */
    private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    public static boolean hasClass(String className) {
        try {
            // forName also initializes the class when found, running its static initializers.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * The string in the SDK's language (LorreRelLocale), which may differ from the system's.
     */
    public static String getStringByRes(Context context, int id) {
        Locale locale = LorreRelLocale.getPersistedData(context, Locale.getDefault());
        // Changes a copy, so the app's own configuration keeps the system locale.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        // A new configuration context is made on each call.
        return context.createConfigurationContext(config).getResources().getString(id);
    }

    public static String getStringByRes(int id) {
        return getStringByRes(LorreRel.getInstance().getApplicationContext(), id);
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    public static boolean isConnectivity(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager and no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The server's global id is base64 of "Type:id"; this gives the id.
     */
    public static String getGraphQLId(String globalId) {
        // Invalid Base64 makes decode throw IllegalArgumentException.
        String decoded = new String(Base64.decode(globalId, Base64.DEFAULT), StandardCharsets.UTF_8);
        // Keeps everything after the first colon, e.g. "Type:12:3" gives "12:3"; with no colon
        // indexOf gives -1, so the whole decoded text is returned.
        return decoded.substring(decoded.indexOf(':') + 1);
    }

    public static String getRandomString(int length) {
        // Length 0 gives ""; a negative length throws from the StringBuilder constructor.
        SecureRandom random = new SecureRandom();
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
        }
        return builder.toString();
    }

    /**
     * Base64 of the SHA-1 of the signing certificate, the form of the server's hash_key list; ""
     * when the app has none.
     */
    public static String getApplicationSignature(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) {
                return "";
            }
            // Only the first certificate is hashed, even if more are present.
            Signature signature = info.signatures[0];
            // "SHA" is the JCA name for SHA-1: 20 bytes, which become 28 characters in Base64 with
            // padding.
            MessageDigest md = MessageDigest.getInstance("SHA");
            md.update(signature.toByteArray());
            return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
        } catch (Exception e) {
            LorreRelLog.e("getApplicationSignature error", e);
            return "";
        }
    }

    public static void runningOnUiThread() {
        // Only warns; the caller's work still goes on off the main thread.
        if (!Looper.getMainLooper().equals(Looper.myLooper())) {
            LorreRelLog.w("This api must be called on the main thread.");
        }
    }

    /**
     * The query string that the project's web pages take.
     */
    public static String getWebviewParams(String projectId, String store) {
        LorreRel lorrerel = LorreRel.getInstance();
        // Values are appended as they are, without URL encoding, and the leading "?" means the
        // result is meant to follow a bare path.
        return "?projectid=" + projectId +
                "&storeid=" + store +
                "&memberid=" + lorrerel.getMemberId() +
                "&token=" + lorrerel.getToken() +
                "&language=" + LorreRelLocale.getServerLanguage(lorrerel.getApplicationContext());
    }
}
