/*
 * Stores a language and country choice in a private preferences file and pushes it into resource
 * configurations. Until setLocale stores values, getLanguage and getCountry fall back to the
 * device locale. Both updateConfig variants end in apply, which sets the process default locale
 * and the context's resources together. The String variant builds a context for attachBaseContext.
 * The Configuration variant re-applies the stored choice after a configuration change.
 */
package com.medio.locale;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

/**
 * Keeps the language the user chose (else the system's) and applies it to a context's resources.
 */
public class LocaleManager {

    private static final String PREFERENCES = "ARpreferences";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_COUNTRY = "country";

    /** The stored language, or the system's when none is stored. */
    public static String getLanguage(Context context) {
        // The default is read through Resources.getSystem, not through the context, so it is the
        // device's language rather than the app's.
        return preferences(context).getString(KEY_LANGUAGE, Resources.getSystem().getConfiguration().locale.getLanguage());
    }

    /** The stored country, or the system's when none is stored. */
    public static String getCountry(Context context) {
        return preferences(context).getString(KEY_COUNTRY, getSystemCountry(context));
    }

    /** Stores the choice that getLanguage and getCountry return from now on. */
    public static void setLocale(Context context, String language, String country) {
        // apply writes to disk in the background, but the getters see the new values at once.
        preferences(context).edit().putString(KEY_LANGUAGE, language).putString(KEY_COUNTRY, country).apply();
    }

    public static String getSystemCountry(Context context) {
        return Resources.getSystem().getConfiguration().locale.getCountry();
    }

    /** The locale that the context's resources use now. */
    public static Locale getLocale(Context context) {
        return context.getResources().getConfiguration().locale;
    }

    public static boolean isRTL(String language) {
        // Only the bare language code decides the direction; for example, "ar" gives RTL and "en"
        // gives LTR.
        return TextUtils.getLayoutDirectionFromLocale(new Locale(language)) == View.LAYOUT_DIRECTION_RTL;
    }

    public static void setLayoutDirection(Activity activity, String language) {
        activity.getWindow().getDecorView().setLayoutDirection(isRTL(language) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
    }

    /**
     * Applies language (with the stored country) to the context's resources and returns a context
     * whose resources use it, for attachBaseContext.
     */
    public static Context updateConfig(Context context, String language) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        // The language comes from the argument and the country from the stored choice or the
        // system. For example, "fr" with a stored country of "CA" gives fr_CA.
        apply(context, config, new Locale(language, getCountry(context)));
        return context.createConfigurationContext(config);
    }

    /** Applies the stored language again to a configuration that the system has just changed. */
    public static void updateConfig(Context context, Configuration newConfig) {
        // newConfig is copied, so the caller's object stays unchanged; the updated copy only goes
        // into the context's resources.
        apply(context, new Configuration(newConfig), new Locale(getLanguage(context), getCountry(context)));
    }

    @SuppressWarnings("deprecation")
    private static void apply(Context context, Configuration config, Locale locale) {
        // Setting the default locale changes formatting for the whole process, not just this
        // context.
        Locale.setDefault(locale);
        config.setLocale(locale);
        // This updates the context's existing resources in place; it is deprecated, hence the
        // suppression.
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
