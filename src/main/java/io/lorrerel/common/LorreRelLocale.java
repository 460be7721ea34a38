package io.lorrerel.common;

import android.content.Context;
import android.text.TextUtils;

import java.util.Locale;

/**
 * The SDK's own language, kept in the device preference file apart from the system's.
 */
public class LorreRelLocale {

    private static final String PREF_NAME = "name_gamepotdevice";
    private static final String KEY_LANGUAGE = "key_locale_language";
    private static final String KEY_COUNTRY = "key_locale_country";

    public static void setLocale(Context context, Locale locale) {
        // Language and country are stored separately; the country may be "".
        LorreRelSharedPref.set(context, PREF_NAME, KEY_LANGUAGE, locale.getLanguage());
        LorreRelSharedPref.set(context, PREF_NAME, KEY_COUNTRY, locale.getCountry());
    }

    public static Locale getPersistedData(Context context, Locale defaultLocale) {
        // With no context, the preferences are never read.
        if (context == null) {
            return defaultLocale;
        }

        String language = LorreRelSharedPref.get(context, PREF_NAME, KEY_LANGUAGE, "");
        // Without a stored language, the default is returned even if a country was stored.
        if (TextUtils.isEmpty(language)) {
            return defaultLocale;
        }

        // Stored "ko" with no country gives new Locale("ko", "").
        return new Locale(language, LorreRelSharedPref.get(context, PREF_NAME, KEY_COUNTRY, ""));
    }

    /**
     * The language the server's pages take, such as "ko" or "en".
     */
    public static String getServerLanguage(Context context) {
        // Falls back to the device's default locale when nothing is stored.
        return getPersistedData(context, Locale.getDefault()).getLanguage();
    }
}
