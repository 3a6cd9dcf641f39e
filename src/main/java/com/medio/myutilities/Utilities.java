/*
 * Small static helpers: network and debug checks, the device's Android ID, and matching a
 * requested language against a LanguagesBase list.
 */
package com.medio.myutilities;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.medio.locale.LocaleManager;

import java.util.Locale;

public class Utilities {

    /** A language and country pair. */
    public static class LocaleHolder {
        public final String lang;
        public final String country;

        public LocaleHolder(String lang, String country) {
            this.lang = lang;
            this.country = country;
        }
    }

    @SuppressWarnings("deprecation")
    public static boolean checkNetworkConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null result means no active network, which counts as offline.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isDebugable(Context context) {
        // This tests the debuggable flag of the installed app, not whether a debugger is attached.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static String getDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Selects in languages the entry of lang and returns its language and country. A language
     * missing from the list selects languages' default entry (its selectedItem as constructed),
     * which is then applied to the context.
     */
    public static LocaleHolder checkAndPrepareLanguage(Context context, LanguagesBase languages, String lang, String country) {
        // lang passes through Locale, so it is compared in the same form as the list's locales;
        // only the language part matters, and country plays no part in matching.
        String wanted = new Locale(lang).getLanguage();
        for (int i = 0; i < languages.langList.size(); i++) {
            Locale locale = languages.langList.get(i).langListLocale;
            if (locale.getLanguage().equals(wanted)) {
                // The first matching entry wins. The caller's lang and country come back
                // unchanged, and the configuration is left alone.
                languages.selectedItem = i;
                return new LocaleHolder(lang, country);
            }
        }
        // selectedItem must be a valid index here, so an empty list throws.
        Locale fallback = languages.langList.get(languages.selectedItem).langListLocale;
        // Only the fallback path changes resources. The context that updateConfig returns is
        // discarded, so the change takes effect through apply's in-place update.
        LocaleManager.updateConfig(context, fallback.getLanguage());
        return new LocaleHolder(fallback.getLanguage(), fallback.getCountry());
    }
}
