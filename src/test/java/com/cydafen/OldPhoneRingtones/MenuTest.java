/*
 * Checks the more menu of ImagesActivity and what its entries start: the language, sorting, info,
 * license and about dialogs, and the rate, website and share intents. Helpers open the menu, click
 * an entry by its icon resource id, and return the dialog then showing, or null when the entry
 * only started an activity. hostHandles registers fake handler activities in the shadow package
 * manager so that those intents resolve; without them the entries fall back or toast. Other test
 * classes reuse start, openMenu, runEntry, press, pageButtons and banner, which is why these
 * helpers are static.
 */
package com.cydafen.OldPhoneRingtones;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import app.ui.LanguageListAdapter;
import app.ui.RadioListAdapter;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    static ActivityController<ImagesActivity> start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(ImagesActivity.class, launcher).setup();
    }

    static ListView openMenu(Activity activity) {
        activity.findViewById(R.id.moreButton).performClick();
        // The menu is an AlertDialog whose list adapter holds RingtoneCatalog.RingtoneItem
        // entries.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    // clicks the menu entry with that icon and returns the dialog showing then
    static AlertDialog runEntry(Activity activity, int icon) {
        ListView menu = openMenu(activity);
        for (int i = 0; i < menu.getCount(); i++) {
            // Entries are matched by icon id rather than by place, because the menu's length
            // depends on the country, with nine entries instead of ten in one test.
            if (((RingtoneCatalog.RingtoneItem) menu.getAdapter().getItem(i)).id == icon) shadowOf(menu).performItemClick(i);
        }
        // Idles the main looper so any dialog or activity start posted by the click has happened.
        shadowOf(getMainLooper()).idle();
        Dialog shown = ShadowDialog.getLatestDialog();
        // A latest dialog that is not showing yields null, as happens with entries that only start
        // an activity.
        return shown.isShowing() ? (AlertDialog) shown : null;
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles after the click so the button's handler and any dismissal have completed.
        shadowOf(getMainLooper()).idle();
    }

    // the host has an app for this action and URI scheme (or MIME type)
    static void hostHandles(Activity activity, String action, String scheme) throws Exception {
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        // The class name combines the action's hash with the scheme, so each action and scheme
        // pair gets its own component and addActivityIfNotPresent never reuses one.
        ComponentName host = new ComponentName("host.app", "host.app.Handler" + action.hashCode() + scheme);
        pm.addActivityIfNotPresent(host);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A value containing a slash is taken as a MIME type, otherwise as a URI scheme. For
        // example, "text/plain" becomes a data type and "https" a scheme.
        if (scheme.contains("/")) filter.addDataType(scheme); else filter.addDataScheme(scheme);
        pm.addIntentFilterForActivity(host, filter);
    }

    @Test
    public void moreButtonListsEntriesThatRunTheirActions() throws Exception {
        ImagesActivity activity = start().get();
        ListView menu = openMenu(activity);
        List<String> titles = Arrays.asList("Remove all saved sounds", "Language", "Rate the app", "License", "Info",
                "Website", "Go premium", "Share the app", "Sort the list", "About");
        assertEquals(10, menu.getCount());
        for (int i = 0; i < 10; i++) {
            View row = menu.getAdapter().getView(i, null, menu);
            assertEquals(titles.get(i), ((TextView) row.findViewById(R.id.item_text)).getText().toString());
            ImageView icon = row.findViewById(R.id.item_icon);
            // Icons are consecutive drawable ids starting at beep, so entry i shows icon beep + i.
            // The assertion depends on the resource ids being assigned in that order.
            assertEquals(R.drawable.beep + i, shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        ShadowDialog.getLatestDialog().dismiss();

        // Handlers for the store scheme, web links and plain-text sending let the rate, website
        // and share entries start an activity instead of toasting.
        hostHandles(activity, Intent.ACTION_VIEW, "market");
        hostHandles(activity, Intent.ACTION_VIEW, "https");
        hostHandles(activity, Intent.ACTION_SEND, "text/plain");
        String pkg = activity.getPackageName();

        assertTrue(runEntry(activity, R.drawable.classic_phone).getListView().getAdapter() instanceof LanguageListAdapter);
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(runEntry(activity, R.drawable.nokia_melody1).getListView().getAdapter() instanceof RadioListAdapter);
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(runEntry(activity, R.drawable.ios_old_phone).findViewById(R.id.link_text1) != null);
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(runEntry(activity, R.drawable.about).findViewById(R.id.non_personalized_ads_switch) != null);
        ShadowDialog.getLatestDialog().dismiss();
        AlertDialog license = runEntry(activity, R.drawable.lively_ring); // the parts joined
        assertEquals("The sounds and pictures of this app are placeholders made for it. You may use them as ringtones, "
                + "notification and alarm sounds on your own device. The app is provided as is, without warranty of any kind.",
                ((TextView) license.findViewById(R.id.textArea)).getText().toString());
        press(license, AlertDialog.BUTTON_POSITIVE);
        assertFalse(license.isShowing());
        // Rate starts a view of the store link for this package, and no dialog remains showing.
        assertNull(runEntry(activity, R.drawable.candybar_phone));
        assertEquals("market://details?id=" + pkg, shadowOf(activity).getNextStartedActivity().getDataString());
        assertNull(runEntry(activity, R.drawable.old_res_ring));
        assertEquals("https://example.com/ringtones", shadowOf(activity).getNextStartedActivity().getDataString());
        assertNull(runEntry(activity, R.drawable.buzz));
        // The started intent wraps the send intent under EXTRA_INTENT, as a chooser does.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Retro Ringtones", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + pkg));
        // remove all and purchase: RemoveTest and AdsTest
    }

    @Test
    @Config(qualifiers = "en-rAQ")
    public void purchaseHiddenForCountryOffTheList() {
        ListView menu = openMenu(start().get());
        // Under the AQ region qualifier the premium entry is left out. The menu then has nine
        // entries, and share moves from place 7 to place 6.
        assertEquals(9, menu.getCount());
        assertEquals(R.drawable.buzz, ((RingtoneCatalog.RingtoneItem) menu.getAdapter().getItem(6)).id);
    }

    static boolean checked(ListView list, int position) {
        // Builds a fresh row view from the adapter to read its radio, so the result reflects
        // adapter state rather than a row on screen.
        View row = list.getAdapter().getView(position, null, list);
        return ((RadioButton) row.findViewById(R.id.language_radio)).isChecked();
    }

    @Test
    public void chosenLanguageIsStoredAndApplied() {
        ActivityController<ImagesActivity> controller = start();
        ImagesActivity activity = controller.get();
        ListView languages = runEntry(activity, R.drawable.classic_phone).getListView();
        // There is one row per entry in the activity's languageHolder.langList, and row 0 starts
        // checked.
        assertEquals(activity.languageHolder.langList.size(), languages.getCount());
        assertTrue(checked(languages, 0));
        assertFalse(checked(languages, 2));

        shadowOf(languages).performItemClick(2); // German
        shadowOf(getMainLooper()).idle();
        // Choosing a language recreates the activity, so the controller now holds a new instance
        // whose configuration is German.
        assertTrue(controller.get() != activity);
        assertEquals("de", controller.get().getResources().getConfiguration().getLocales().get(0).getLanguage());

        // The choice is stored, so a fresh start shows row 2 checked and row 0 unchecked.
        ListView again = runEntry(start().get(), R.drawable.classic_phone).getListView();
        assertTrue(checked(again, 2));
        assertFalse(checked(again, 0));
    }

    // the layout direction of "Desk phone ring" (pages 0-2), then its page buttons from left to right,
    // each pressed in turn: whether its art is the left-to-right prev art, its description, the page shown
    static String pageButtons(ImagesActivity activity, Bitmap prevArt) {
        View row = PlayTest.row(activity, 1);
        ImageView prev = row.findViewById(R.id.prevButton), next = row.findViewById(R.id.nextButton);
        RecyclerView strip = row.findViewById(R.id.stripView);
        String shown = row.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? "rtl" : "ltr";
        // Left edges decide the order, so the left button is always pressed first and the result
        // shows which side each button sits on.
        for (ImageView button : prev.getLeft() < next.getLeft() ? new ImageView[]{prev, next} : new ImageView[]{next, prev}) {
            button.performClick();
            // One second of looper time lets the strip's scroll finish before the first visible
            // page is read.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            // sameAs compares pixels with the prev art captured in left-to-right layout, so each
            // button is labelled by the art it draws, not by its id.
            shown += ", " + (art(button).sameAs(prevArt) ? "Prev" : "Next") + " / " + button.getContentDescription()
                    + " -> " + ((LinearLayoutManager) strip.getLayoutManager()).findFirstVisibleItemPosition();
        }
        return shown;
    }

    static Bitmap art(ImageView button) {
        return ((BitmapDrawable) button.getDrawable()).getBitmap();
    }

    @Test
    public void rightToLeftLanguageMirrorsTheMainScreen() {
        ActivityController<ImagesActivity> controller = start();
        Bitmap prevArt = art(PlayTest.row(controller.get(), 1).findViewById(R.id.prevButton));
        // In left-to-right layout, starting from page 0, the left prev button wraps to page 2, and
        // the right next button then wraps back to 0.
        assertEquals("ltr, Prev / Previous page -> 2, Next / Next page -> 0", pageButtons(controller.get(), prevArt));

        shadowOf(runEntry(controller.get(), R.drawable.classic_phone).getListView()).performItemClick(9); // Arabic
        shadowOf(getMainLooper()).idle();
        // After choosing Arabic the row is mirrored. The left button is now next and moves from 0
        // to 1, and the right button is prev and returns to 0.
        assertEquals("rtl, Next / Next page -> 1, Prev / Previous page -> 0", pageButtons(controller.get(), prevArt));
    }

    static String link(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Takes the first URLSpan of the text. If the view has none, the index throws and the test
        // fails.
        URLSpan span = ((Spanned) view.getText()).getSpans(0, view.length(), URLSpan.class)[0];
        // The result is the visible text, an arrow and the span's target.
        return view.getText() + " -> " + span.getURL();
    }

    @Test
    public void infoLinksAndFeedbackMail() {
        ImagesActivity activity = start().get();
        AlertDialog info = runEntry(activity, R.drawable.ios_old_phone);
        assertEquals("How to set a ringtone -> https://example.com/ringtones/how-to", link(info, R.id.link_text1));
        assertEquals("Frequently asked questions -> https://example.com/ringtones/faq", link(info, R.id.link_text2));

        // The info dialog's positive button starts a mail view intent and closes the dialog.
        press(info, AlertDialog.BUTTON_POSITIVE);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        // The mailto data carries a subject that includes the app version, followed by an empty
        // body.
        assertTrue(mail.getDataString().startsWith("mailto:?subject=Retro Ringtones feedback (version "));
        assertTrue(mail.getDataString().endsWith("&body=&to=feedback@example.com"));
        assertFalse(info.isShowing());

        shadowOf(activity.getApplication()).checkActivities(true); // no mail app on the host
        // With activity checking on, startActivity fails for unresolved intents, so the app takes
        // its toast path.
        press(runEntry(activity, R.drawable.ios_old_phone), AlertDialog.BUTTON_POSITIVE);
        assertEquals("No e-mail app is installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateWebsiteShareFallBackOrToast() throws Exception {
        ImagesActivity activity = start().get();
        // With no handler registered, rate, website and share each start nothing and show the same
        // toast.
        for (int icon : new int[]{R.drawable.candybar_phone, R.drawable.old_res_ring, R.drawable.buzz}) {
            // The toast is reset so that each round checks the toast of its own entry only.
            ShadowToast.reset();
            runEntry(activity, icon);
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertEquals("No app on this device can do that.", ShadowToast.getTextOfLatestToast());
        }
        hostHandles(activity, Intent.ACTION_VIEW, "https"); // a browser, no store app
        // With only a browser available, rate falls back from the store scheme to a web store page
        // for this package.
        runEntry(activity, R.drawable.candybar_phone);
        assertEquals("https://example.com/store/details?id=" + activity.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    static View banner(Activity activity) {
        // The ad container's first child is the banner. Comparing instances shows whether it was
        // loaded again.
        return ((ViewGroup) activity.findViewById(R.id.adView)).getChildAt(0);
    }

    @Test
    public void aboutPagePolicyAndAdsSwitch() throws Exception {
        ImagesActivity activity = RatingTest.start(null); // with its banner
        View banner = banner(activity);

        AlertDialog about = runEntry(activity, R.drawable.about);
        WebView page = about.findViewById(R.id.about_web_view);
        // The about page's HTML is loaded as data into the web view, and it includes the app name.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Retro Ringtones"));
        assertEquals(View.GONE, about.findViewById(R.id.privacy_options).getVisibility()); // the consent stand-in requires none
        // The privacy policy control resets the analytics data and confirms this with a toast.
        about.findViewById(R.id.privacy_policy).performClick();
        assertEquals("The analytics data of this app has been reset.", ShadowToast.getTextOfLatestToast());

        SwitchCompat nonPersonalized = about.findViewById(R.id.non_personalized_ads_switch);
        assertFalse(nonPersonalized.isChecked());
        nonPersonalized.performClick();
        assertTrue(AdActivity.isNonPersonalizedAds(activity));
        // Toggling the switch stores the choice at once but does not yet rebuild the banner.
        assertTrue(banner == banner(activity));
        // Closing with the positive button is what reloads the banner.
        press(about, AlertDialog.BUTTON_POSITIVE);
        assertFalse(about.isShowing());
        assertTrue(banner != banner(activity)); // reloaded
    }
}
