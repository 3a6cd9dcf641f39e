/*
 * Keeps small per-app state in one private SharedPreferences file and offers screen helpers around
 * it. registerLaunch and markRated write the launch count and rated mark, which getRatingInfo
 * reads back as one RatingInfo snapshot. markPermissionRequested writes a per-permission mark, and
 * isPermissionBlocked combines it with the live grant state and the platform's rationale flag. The
 * other helpers keep no state: the dialog builder, the about WebView, the adaptive banner size,
 * keyboard hiding and the language picker. The language picker needs an AdActivity as its context
 * because it recreates that activity and resumes its banner.
 */
package helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cydafen.OldPhoneRingtones.AdActivity;
import com.cydafen.OldPhoneRingtones.R;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.medio.locale.LocaleManager;

import java.util.Locale;

import app.ui.DefaultLanguages;
import app.ui.LanguageListAdapter;

/**
 * Small activity tasks shared by the screens: dialogs, permissions, rating counters, keyboard.
 * Counters and marks are kept in the "ARpreferences" preferences.
 */
public class ActivityHelper {

    private static final String KEY_RATED = "rated";
    private static final String KEY_LAUNCH_COUNT = "launchCount";
    /**
     * Prefix only: the permission string is appended to it, so each permission gets its own
     * boolean key.
     */
    private static final String KEY_PERMISSION_REQUESTED = "permissionRequested_";

    /** What the rating prompts read. */
    public static class RatingInfo {
        /** The user went to the store page to rate. */
        public final boolean rated;
        /** No more rating prompts: true once rated. */
        public final boolean ratingDisabled;
        /** Launches so far, counted by registerLaunch; appRunCount is the same count. */
        public final int launchCount;
        public final int appRunCount;

        RatingInfo(boolean rated, int launchCount) {
            this.rated = rated;
            this.ratingDisabled = rated;
            this.launchCount = launchCount;
            this.appRunCount = launchCount;
        }
    }

    /**
     * Missing keys give false and 0, so a fresh install reports not rated and no launches. The
     * fields are final, so a returned RatingInfo does not follow later writes.
     */
    public static RatingInfo getRatingInfo(Context context) {
        SharedPreferences prefs = preferences(context);
        return new RatingInfo(prefs.getBoolean(KEY_RATED, false), prefs.getInt(KEY_LAUNCH_COUNT, 0));
    }

    public static void markRated(Context context) {
        // apply() writes to disk in the background, but the in-memory preferences already hold
        // true, so an immediate getRatingInfo sees the mark.
        preferences(context).edit().putBoolean(KEY_RATED, true).apply();
    }

    /** Counts one more launch. */
    public static void registerLaunch(Context context) {
        SharedPreferences prefs = preferences(context);
        // Reads the stored count and writes it back plus one; on a fresh install the first call
        // stores 0 + 1 = 1.
        prefs.edit().putInt(KEY_LAUNCH_COUNT, prefs.getInt(KEY_LAUNCH_COUNT, 0) + 1).apply();
    }

    /** Records that the user has already been asked for permission once (and refused). */
    public static void markPermissionRequested(Context context, String permission) {
        // Nothing here clears this mark, so it stays after a later grant; isPermissionBlocked
        // checks the grant first for that reason.
        preferences(context).edit().putBoolean(KEY_PERMISSION_REQUESTED + permission, true).apply();
    }

    /**
     * True when the system will no longer ask for permission: not granted, refused before, and no
     * rationale to show any more ("don't ask again"). Only the settings screen can grant it then.
     */
    public static boolean isPermissionBlocked(Activity activity, String permission) {
        // All three conditions must hold. The stored mark is needed because
        // shouldShowRequestPermissionRationale also returns false before the first request, which
        // would otherwise look like a block.
        return ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED
                && preferences(activity).getBoolean(KEY_PERMISSION_REQUESTED + permission, false)
                && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    public static AlertDialog.Builder createDialogBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    /** Shows the about page (string about_text, HTML) in the dialog's WebView and returns it. */
    public static WebView setupWebView(Context context, View dialogView) {
        WebView webView = dialogView.findViewById(R.id.about_web_view);
        // The string is read in the context's current locale; with a null base URL the page has no
        // base for relative links.
        webView.loadDataWithBaseURL(null, context.getString(R.string.about_text), "text/html", "utf-8", null);
        return webView;
    }

    /** An anchored adaptive banner as wide as the screen. */
    public static void applyBannerSize(Activity activity, AdView adView) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // widthPixels / density converts the screen width to dp, truncated by the cast; for
        // example, 1080 px at density 2.75 gives 392 dp.
        adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, (int) (metrics.widthPixels / metrics.density)));
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With nothing focused, the decor view's window token still names the window, so the
        // keyboard can be hidden anyway.
        if (view == null) view = activity.getWindow().getDecorView();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 put no condition on how the keyboard was opened.
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Lists the languages with their flags, the current one checked. A choice is stored and the
     * activity is recreated in it; closing the list resumes the activity's banner.
     */
    public static void showLanguageDialog(final Context context, final DefaultLanguages languages) {
        // Precondition: context must be an AdActivity, or this cast throws ClassCastException
        // before any dialog is built.
        final AdActivity activity = (AdActivity) context;
        AlertDialog dialog = createDialogBuilder(context)
                .setAdapter(new LanguageListAdapter(context, R.layout.language_row, languages), (d, which) -> {
                    Locale locale = languages.langList.get(which).langListLocale;
                    // selectedItem lives on the shared DefaultLanguages object and decides which
                    // row the adapter shows checked.
                    languages.selectedItem = which;
                    // Stores the chosen language and country through LocaleManager; the recreate
                    // below rebuilds the screen so its resources load in that locale.
                    LocaleManager.setLocale(context, locale.getLanguage(), locale.getCountry());
                    // Dismissing also triggers the dismiss listener set below, so choosing a
                    // language resumes the banner as well.
                    d.dismiss();
                    activity.recreate();
                })
                .create();
        // Runs on every close, whether a language was chosen or the list was cancelled.
        dialog.setOnDismissListener(d -> activity.resumeBanner());
        dialog.show();
    }

    /**
     * Every helper uses this one private file, so the counters and marks survive restarts and are
     * shared by all screens.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("ARpreferences", Context.MODE_PRIVATE);
    }
}
