/*
 * Robolectric tests that drive ImagesActivity through its rating dialog, its article web overlay,
 * its language-dependent article buttons and its rename dialog. Each static helper performs one
 * user action and then idles the main looper, so that posted work has run before the next
 * assertion. Dialogs are found through ShadowDialog.getLatestDialog, so each helper acts on
 * whichever dialog was shown last. Launch counts and the rated flag outlive an activity within one
 * test: a second start call sees the state the first one left behind.
 */
package com.cydafen.OldPhoneRingtones;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.medio.locale.LocaleManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import helpers.ActivityHelper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RatingTest {

    // starts the app and waits (real time, at most 10 s) for the ads started on a thread to show the banner
    static ImagesActivity start(Bundle savedState) throws Exception {
        // The intent a home-screen launch sends; the launcher category makes the activity start as
        // on a normal launch.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<ImagesActivity> app = Robolectric.buildActivity(ImagesActivity.class, launcher);
        // setup runs create, start, resume and visible; the overload with a Bundle also restores
        // that state, which renameTitlesTheSavedCopy relies on.
        ImagesActivity activity = (savedState == null ? app.setup() : app.setup(savedState)).get();
        ViewGroup ads = activity.findViewById(R.id.adView);
        // Polls until the ad container has its first child or ten real seconds pass; the loop
        // asserts nothing and returns either way.
        for (long end = System.currentTimeMillis() + 10000; ads.getChildCount() == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            // Runs whatever the background ad work posted to the main thread; without this idle
            // the child would never be added.
            shadowOf(getMainLooper()).idle();
        }
        return activity;
    }

    /**
     * Reads the first child of the ad container, so it needs start to have seen the banner arrive.
     */
    static boolean bannerShows(ImagesActivity activity) {
        return ((ViewGroup) activity.findViewById(R.id.adView)).getChildAt(0).getVisibility() == View.VISIBLE;
    }

    /**
     * Sends only the key-down event. The result is the dialog shown last in this test, or null
     * when none has been shown yet.
     */
    static Dialog back(ImagesActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    static void click(Dialog dialog, int id) {
        // Clicks a view found inside the dialog and then idles, so the dismissals and activity
        // starts it posts have happened before the caller asserts.
        dialog.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void backKeyShowsRatingDialog() throws Exception {
        // First launch: the star line is hidden, the continue button opens the web page and the
        // rate button closes the dialog. A second back press followed by later finishes the
        // activity.
        ImagesActivity first = start(null);
        // The https and market schemes are passed to MenuTest.hostHandles before the buttons that
        // start VIEW intents with those schemes are clicked.
        MenuTest.hostHandles(first, Intent.ACTION_VIEW, "https");
        MenuTest.hostHandles(first, Intent.ACTION_VIEW, "market");
        Dialog rating = back(first);
        assertTrue(rating.isShowing());
        assertFalse(bannerShows(first));
        assertEquals(View.GONE, rating.findViewById(R.id.click_line).getVisibility()); // first launch: no stars
        click(rating, R.id.continue_button);
        assertEquals("https://example.com/ringtones", shadowOf(first).getNextStartedActivity().getDataString());
        click(rating, R.id.rate_button);
        assertFalse(rating.isShowing());
        assertTrue(bannerShows(first));
        assertFalse(first.isFinishing());
        click(back(first), R.id.later_button);
        assertTrue(first.isFinishing());

        // A new activity in the same test counts as a second launch, so the star line shows.
        // Continue now opens the store page for this package and records the app as rated.
        ImagesActivity second = start(null);
        rating = back(second);
        assertEquals(View.VISIBLE, rating.findViewById(R.id.click_line).getVisibility());
        click(rating, R.id.continue_button);
        assertEquals("market://details?id=" + second.getPackageName(), shadowOf(second).getNextStartedActivity().getDataString());
        assertTrue(ActivityHelper.getRatingInfo(second).rated);
    }

    // waits out the stars' intro, then taps star n and the rate button
    static void rate(ImagesActivity activity, int stars) {
        // Takes the dialog before the clock moves. idleFor advances the looper clock by one second
        // so the intro has ended. The stars value n selects list entry n - 1, so 3 taps star3; any
        // value outside 1 to 5 throws.
        Dialog dialog = ShadowDialog.getLatestDialog();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(dialog, Arrays.asList(R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5).get(stars - 1));
        click(dialog, R.id.rate_rate);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void showIfDueThresholdsAndStars() throws Exception {
        // The first start is run 1, and showIfDue refuses there. The second start makes run 2,
        // where it shows a RatingDialog and hides the banner.
        assertFalse(RatingDialog.showIfDue(start(null), true, false)); // run 1 of 2
        ImagesActivity activity = start(null);
        MenuTest.hostHandles(activity, Intent.ACTION_VIEW, "market");
        assertTrue(RatingDialog.showIfDue(activity, true, false));   // run 2
        assertTrue(ShadowDialog.getLatestDialog() instanceof RatingDialog);
        assertFalse(bannerShows(activity));
        // Three stars give the thank-you AlertDialog and no store page. The banner stays hidden
        // until the positive button is pressed.
        rate(activity, 3);
        AlertDialog thanks = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Thank you for your rating!", ((TextView) thanks.findViewById(android.R.id.message)).getText().toString());
        assertFalse(bannerShows(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
        thanks.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(bannerShows(activity));

        // Having shown at run 2, the dialog is not due again until run 7. Registering launches 3
        // to 7 makes it due, and five stars then open the store page.
        assertFalse(RatingDialog.showIfDue(activity, true, false));  // next at run 2 + 5
        for (int run = 3; run <= 7; run++) ActivityHelper.registerLaunch(activity);
        assertTrue(RatingDialog.showIfDue(activity, true, false));
        rate(activity, 5);
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(bannerShows(activity));
        // Once rated, even 30 launches and true as the third argument bring no further dialog.
        for (int run = 8; run <= 30; run++) ActivityHelper.registerLaunch(activity);
        assertFalse(RatingDialog.showIfDue(activity, true, true));   // rated: no more
    }

    // the row of that ringtone title, laid out as the screen shows it
    static View row(ImagesActivity activity, String title) {
        RecyclerView list = activity.findViewById(R.id.fileListView);
        // Measures and lays out the list at a fixed 1080 by 4000 pixels so that the rows on screen
        // exist as children. A title not among them fails with an AssertionError naming the title.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.title_text)).getText().toString().equals(title)) return row;
        }
        throw new AssertionError(title);
    }

    // opens the article of that row and lets the host's web view finish loading it
    static WebView openArticle(ImagesActivity activity, String title) {
        // Robolectric's WebView loads nothing, so onPageFinished is called by hand with the last
        // requested URL. This stands in for the end of loading that the activity waits for.
        row(activity, title).findViewById(R.id.actionButton).performClick();
        shadowOf(getMainLooper()).idle();
        WebView web = activity.findViewById(R.id.webView);
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        return web;
    }

    @Test
    public void articleOpensAndCloseOrBackFadesIt() throws Exception {
        // The close button fades the overlay, which is GONE after 500 ms of looper time. A back
        // press while an article is open closes it instead of showing a dialog, so back returns
        // null. Only the next back press shows the rating dialog.
        ImagesActivity activity = start(null);
        View overlay = activity.findViewById(R.id.webViewLayout);
        WebView web = openArticle(activity, "Desk phone ring");
        assertEquals("https://example.com/ringtones/articles/desk-phone-ring", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        activity.findViewById(R.id.webCloseButton).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, overlay.getVisibility());

        web = openArticle(activity, "Pager beep");
        assertEquals("https://example.com/ringtones/articles/pager-beep", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertNull(back(activity));  // closes the article, no rating dialog
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, overlay.getVisibility());
        assertTrue(back(activity).isShowing());
    }

    @Test
    public void articleOnlyForListedLanguages() throws Exception {
        // The same row's article button is GONE under Italian and VISIBLE under Polish, so the
        // button depends on the current locale.
        Context context = RuntimeEnvironment.getApplication();
        LocaleManager.setLocale(context, "it", "IT");
        assertEquals(View.GONE, row(start(null), "Desk phone ring").findViewById(R.id.actionButton).getVisibility());
        LocaleManager.setLocale(context, "pl", "PL");
        assertEquals(View.VISIBLE, row(start(null), "Desk phone ring").findViewById(R.id.actionButton).getVisibility());
    }

    @Test
    public void renameTitlesTheSavedCopy() throws Exception {
        Uri savedCopy = Uri.parse("content://media/external/audio/media/7");
        // The activity restores the sound URI from this key, and the rename writes its title to
        // that URI.
        Bundle state = new Bundle(); // as saved after a set-as
        state.putString("newRingtonUri", savedCopy.toString());
        ImagesActivity activity = start(state);

        RenameDialog rename = new RenameDialog(activity);
        assertTrue(rename.isShowing());
        assertFalse(bannerShows(activity));
        // OK stays disabled until the field holds text.
        assertFalse(rename.findViewById(R.id.ok_button).isEnabled());
        EditText name = rename.findViewById(R.id.editText);
        // The soft keyboard is shown first so that the later assertion proves the OK handler hides
        // it.
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(name, 0);
        name.setText("My bell");
        click(rename, R.id.ok_button);

        // Exactly one MediaStore update is expected: the new TITLE written to the restored URI,
        // after which the dialog closes and the banner returns.
        List<ShadowContentResolver.UpdateStatement> updates = shadowOf(activity.getContentResolver()).getUpdateStatements();
        assertEquals(1, updates.size());
        assertEquals(savedCopy, updates.get(0).getUri());
        assertEquals("My bell", updates.get(0).getContentValues().getAsString(MediaStore.MediaColumns.TITLE));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        assertFalse(rename.isShowing());
        assertTrue(bannerShows(activity));
    }
}
