/*
 * Drives ImagesActivity under Robolectric from a launcher intent and checks how its ads behave. It
 * covers the banner and ad button once ads have loaded, and interstitials counted by plays and
 * pauses. It also covers the ringtone-close interstitial, banner size fallbacks, non-personalised
 * requests, network loss and return, loads failing while stopped, and a premium purchase that does
 * not verify. The ad and billing classes expose static test hooks that tests set and clearStandIns
 * resets. The helpers wait in real time while idling the main looper, because some results only
 * arrive after real time passes.
 */
package com.cydafen.OldPhoneRingtones;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.billing.BillingManager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * The intent a home-screen launch sends; every test starts the activity with it.
     */
    private static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    @After
    public void clearStandIns() {
        // These hooks are static, so they are reset after each test to keep one test's failing
        // loads and purchases out of the next.
        AdView.failingLoadsForTest = 0;
        InterstitialAd.failingLoadsForTest = 0;
        BillingClient.setPurchasesForTest();
    }

    // runs what is due on the main looper (no looper time passes) until done, in real time
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The deadline is 10 s; once it passes, the final assertTrue fails the test with the
        // condition still false.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            // idle runs only tasks already due; the 20 ms sleep first gives work finishing in real
            // time a chance to post its results.
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    // the launcher start, once the ads' initialisation and the remote-config flags have loaded the ads
    private static ImagesActivity startWithAds() throws InterruptedException {
        // setup runs the activity through create, start and resume.
        ImagesActivity activity = Robolectric.buildActivity(ImagesActivity.class, LAUNCHER).setup().get();
        // The ad button becoming visible is the sign that the ads have loaded.
        waitFor(() -> shown(activity, R.id.adButton));
        return activity;
    }

    private static boolean shown(ImagesActivity activity, int id) {
        return activity.findViewById(id).isShown();
    }

    private static String bannerText(ImagesActivity activity) {
        ViewGroup banner = activity.findViewById(R.id.adView);
        // Returns null when the banner is hidden or holds no ad view. Otherwise it returns the
        // text of the first child's first child, which the tests expect to be "Ad".
        if (!banner.isShown() || banner.getChildCount() == 0) return null;
        return ((TextView) ((ViewGroup) banner.getChildAt(0)).getChildAt(0)).getText().toString();
    }

    // page 0 of the first row, as a fresh bind and layout of that row shows it now (no looper time passes)
    private static View firstPage(ImagesActivity activity) {
        RecyclerView list = activity.findViewById(R.id.fileListView);
        // Creates and binds a new holder for row 0 instead of reading the one on screen, so state
        // set since the last layout shows without running the looper.
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(0));
        list.getAdapter().bindViewHolder(row, 0);
        // The row's width is exactly the list's and its height is unconstrained, so it takes its
        // natural height before layout places it.
        row.itemView.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.itemView.layout(0, 0, row.itemView.getMeasuredWidth(), row.itemView.getMeasuredHeight());
        // The row holds a nested RecyclerView, stripView, whose first child is page 0.
        return ((RecyclerView) row.itemView.findViewById(R.id.stripView)).getChildAt(0);
    }

    // a click on a button of page 0 of the first row as the list shows it, once laid out
    private static void click(ImagesActivity activity, int button) {
        // 20 ms of looper time lets a pending layout happen, so the list has children to click.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        RecyclerView list = activity.findViewById(R.id.fileListView);
        ((RecyclerView) list.getChildAt(0).findViewById(R.id.stripView)).getChildAt(0).findViewById(button).performClick();
    }

    private static boolean playing(ImagesActivity activity) {
        // Playback state is read from the pause button: visible means playing.
        return firstPage(activity).findViewById(R.id.pauseButton).getVisibility() == View.VISIBLE;
    }

    @Test
    public void startShowsBannerAndAdButtonWhichHidesOnceUsedAndPurchaseFindsNoProduct() throws Exception {
        ImagesActivity activity = startWithAds();
        // The activity is not ad-free at the start, because no purchase is set in this test.
        assertFalse(activity.isAdFree());
        assertEquals("Ad", bannerText(activity));

        activity.findViewById(R.id.adButton).performClick();
        // Idling runs the work the click posted; after it the button is hidden while the banner
        // still shows.
        shadowOf(getMainLooper()).idle();
        assertFalse(shown(activity, R.id.adButton));
        assertEquals("Ad", bannerText(activity));

        activity.findViewById(R.id.moreButton).performClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            // Clicks the menu entry whose id matches this resource id. Every entry is cast to
            // RingtoneCatalog.RingtoneItem, so the menu must hold only those.
            if (((RingtoneCatalog.RingtoneItem) menu.getItemAtPosition(i)).id == 2131231013) shadowOf(menu).performItemClick(i);
        }
        shadowOf(getMainLooper()).idle();
        // A missing product is logged under the billing tag; no activity is started and the ads
        // stay.
        assertTrue(ShadowLog.getLogsForTag("BillingManager").stream().anyMatch(l -> l.msg.equals("Purchase Item not Found")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isAdFree());
    }

    @Test
    public void playsAndPausesCountToTheInterstitialWhichResetsTheCountOnlyWhenShownAndPlaysOnceClosed() throws Exception {
        ImagesActivity activity = startWithAds();
        activity.showTransInterstitial = true; // as after_play_interstitial_enable = true would set it
        activity.showAfterPauseInterstitial = true; // and after_pause_interstitial_enable = true
        assertEquals(3, activity.playClicksToInterstitial); // play_ and pause_clicks_to_interstitial in the defaults
        assertEquals(3, activity.pauseClicksToInterstitial);
        // Kept to tell whether a click used up the ad: a shown interstitial leaves interstitialAd
        // null.
        InterstitialAd held = activity.interstitialAd;

        // plays 1 and 2 keep the ad; 3 and 4 reach the count with no ad held: each plays at once
        for (int i = 1; i <= 4; i++) {
            if (i == 3) activity.interstitialAd = null;
            // Stopping first makes each click a fresh play.
            activity.stopPlayback();
            click(activity, R.id.playButton);
            assertTrue(playing(activity));
            // Plays 1 and 2 stay below the count of 3, so the ad is neither shown nor cleared.
            if (i < 3) assertSame(held, activity.interstitialAd);
        }
        // play 5 with an ad held: the kept count shows it, and the sound starts once it closes
        activity.interstitialAd = held;
        activity.stopPlayback();
        click(activity, R.id.playButton);
        // Right after the click the interstitial is shown instead of the sound, so nothing plays
        // yet.
        assertFalse(playing(activity));
        // Idling lets the shown ad close, which clears interstitialAd and starts the sound.
        shadowOf(getMainLooper()).idle();
        assertNull(activity.interstitialAd);
        assertTrue(playing(activity));
        // shown, so the count starts again: the next play keeps the ad
        activity.interstitialAd = held;
        click(activity, R.id.playButton);
        // The ad is kept: showing it reset the count, so one play is far below 3.
        assertSame(held, activity.interstitialAd);

        // pauses have their own count: the third shows the ad
        for (int i = 1; i <= 3; i++) {
            assertSame(held, activity.interstitialAd);
            // Each pause click is idled before the next so its posted work runs; the ad is still
            // held before clicks 1 to 3 and gone after the third.
            click(activity, R.id.pauseButton);
            shadowOf(getMainLooper()).idle();
        }
        assertNull(activity.interstitialAd);
    }

    @Test
    public void aClosedRingtoneShowsTheHeldAdOnlyWhenItsFlagIsOnAndTheScreenIsResumed() throws Exception {
        ActivityController<ImagesActivity> controller = Robolectric.buildActivity(ImagesActivity.class, LAUNCHER).setup();
        ImagesActivity activity = controller.get();
        waitFor(() -> shown(activity, R.id.adButton));
        InterstitialAd held = activity.interstitialAd;
        activity.onRingtoneClosed(); // after_ringtone_close_interstitial_enable is false in the defaults
        shadowOf(getMainLooper()).idle();
        // With the flag off, the held ad stays in place.
        assertSame(held, activity.interstitialAd);
        activity.showAfterRingtoneCloseInterstitial = true;
        // Once the screen is paused, no ad is shown even with the flag on.
        controller.pause();
        activity.onRingtoneClosed();
        shadowOf(getMainLooper()).idle();
        assertSame(held, activity.interstitialAd);
        controller.resume();
        activity.onRingtoneClosed();
        shadowOf(getMainLooper()).idle();
        // With the flag on and the screen resumed, the ad is shown and cleared.
        assertNull(activity.interstitialAd);
    }

    @Test
    public void bannerFallbacksEndAndNonPersonalizedRequestsCarryNpa() throws Exception {
        // adaptive, then smart, then landscape-aware: three failed loads and no fourth
        AdView.failingLoadsForTest = 5;
        ImagesActivity activity = startWithAds();
        // The counter goes from 5 to 2, so exactly three loads failed and no fourth size was
        // tried.
        assertEquals(2, AdView.failingLoadsForTest);
        // With every size failing, no banner is shown.
        assertNull(bannerText(activity));

        // Non-personalised requests carry npa = "1" in the AdMob adapter's extras; personalised
        // requests carry no such bundle at all.
        assertEquals("1", AdActivity.createAdRequest(true).getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        assertNull(AdActivity.createAdRequest(false).getNetworkExtrasBundle(AdMobAdapter.class));
    }

    @Test
    public void aLostNetworkLeavesTheAdsFailedAndItsReturnReloadsThem() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saves the connected network so it can be restored later.
        NetworkInfo online = manager.getActiveNetworkInfo();
        // A disconnected Wi-Fi network as the active one makes the ads fail from the start.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        ImagesActivity activity = Robolectric.buildActivity(ImagesActivity.class, LAUNCHER).setup().get();
        // Waits on interstitialFailed, because the ad button never shows here.
        waitFor(() -> activity.interstitialFailed);
        assertNull(bannerText(activity));
        assertNull(activity.interstitialAd);
        assertFalse(shown(activity, R.id.adButton));

        shadowOf(manager).setActiveNetworkInfo(online);
        // The connectivity broadcast is what makes the activity reload its ads once the network is
        // back.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> shown(activity, R.id.adButton));
        assertEquals("Ad", bannerText(activity));
        assertTrue(activity.interstitialAd != null);
    }

    @Test
    public void anInterstitialFailingOnceStoppedIsNotRetriedInTheBackgroundButReloadsAfterResume() throws Exception {
        ActivityController<ImagesActivity> controller = Robolectric.buildActivity(ImagesActivity.class, LAUNCHER).setup();
        ImagesActivity activity = controller.get();
        // Waits for the first interstitial, then pauses and stops the screen before any new load.
        waitFor(() -> activity.interstitialAd != null);
        controller.pause().stop();

        // a load still in flight when the screen stopped fails
        activity.interstitialAd = null;
        // Makes the next loads fail; the counter then shows how many loads were tried.
        InterstitialAd.failingLoadsForTest = 5;
        activity.loadInterstitial(0);
        shadowOf(getMainLooper()).idle();
        // The counter goes from 5 to 4: one load was tried, and nothing retried it while the
        // screen was stopped.
        assertEquals(4, InterstitialAd.failingLoadsForTest);
        // and leaves no retry waiting, 60 s on (looper time is not run on: the package check ends the run after 5 s)
        assertTrue(shadowOf(getMainLooper()).getLastScheduledTaskTime().compareTo(Duration.ofSeconds(60)) < 0);

        InterstitialAd.failingLoadsForTest = 0;
        // Loads succeed again; restart and resume bring the screen back, and the broadcast that
        // follows sets off the reload.
        controller.restart().resume();
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.interstitialAd != null);
    }

    @Test
    public void aPurchaseOfThePremiumProductDoesNotVerifySoAdsStay() throws Exception {
        // Sets a purchase of the premium SKU with a signature string that does not verify;
        // BillingManager still logs that it got the purchase.
        BillingClient.setPurchasesForTest(new Purchase("{\"productId\":\"" + BillingManager.getPremiumSku()
                + "\",\"purchaseToken\":\"token\"}", "c2lnbmF0dXJl"));
        ImagesActivity activity = startWithAds();
        waitFor(() -> ShadowLog.getLogsForTag("BillingManager").stream().anyMatch(l -> l.msg.startsWith("Got a purchase")));
        assertFalse(activity.isAdFree());
        assertEquals("Ad", bannerText(activity));
        // No prem_key entry is written to the app's preferences file.
        assertFalse(activity.getSharedPreferences("ARpreferences", Context.MODE_PRIVATE).contains("prem_key"));
    }
}
