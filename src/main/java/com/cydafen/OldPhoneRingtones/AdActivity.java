/*
 * Base activity that loads, shows and reloads banner and interstitial ads, and also handles
 * locale, purchases and toasts. onCreate reads the ad settings from the launching Intent's extras
 * and the consent choice from saved state or shared preferences. refreshAds then picks a banner
 * loader and either the main interstitial or the button ad; it runs from onAdsUnlocked, or from
 * updateAdsState once both reload flags are set. The banner loaders fall back to one another on
 * failure, and interstitial retries run through a shared Handler. The connectivity receiver is
 * registered in onResume and unregistered in onPause, and it reloads failed ads when the network
 * returns. The paused flag stops banners and interstitials from showing, and stops retries from
 * being posted, between onPause and onResume.
 */
package com.cydafen.OldPhoneRingtones;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowMetrics;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.medio.locale.LocaleManager;
import com.medio.myutilities.Utilities;

import app.billing.BillingManager;
import app.billing.PremiumChecker;
import helpers.ActivityHelper;
import toast.ToastFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public abstract class AdActivity extends Activity implements RefreshListener {

	//*********** Fields ************

	// Language and country of the device
	protected String language = "";
	protected  String country = "";

	// Temporary variable to get device screen dimension
	protected DisplayMetrics displayMetrics = null;

	/**
	 * Set when a banner request fails, finds no network or throws. While it is true the
	 * connectivity receiver reloads the current bannerView. The adaptive and smart listeners read
	 * its earlier value so that they fall back only on a first failure.
	 */
	private boolean bannerFailed = false;
	/**
	 * Lets showBannerView add a view only once until clearBannerContainer resets it.
	 */
	private boolean bannerShown = false;

	protected boolean interstitialPending;
	// The loaded interstitial ad waiting to be shown
	protected InterstitialAd interstitialAd = null;
	protected AdActivity activityRef = null;
	/**
	 * Each flag comes from an Intent extra. If any of them is true, refreshAds loads the main
	 * interstitial; otherwise it loads only the button ad.
	 */
	protected boolean showAfterTrashInterstitial;
	protected boolean showTransInterstitial;
	protected boolean showAfterWikiInterstitial;
	protected boolean showAfterSetInterstitial;
	protected boolean showAfterPauseInterstitial;
	protected boolean showAfterLikeInterstitial;
	protected boolean showAfterRingtoneCloseInterstitial;

	protected long playClicksToInterstitial = 0;
	protected long pauseClicksToInterstitial = 0;
	/**
	 * Context of this activity for being passed to ad units
	 */
	protected Context activityContext = null;
	/**
	 * True after a failed load or a missing network. The connectivity receiver then calls
	 * loadInterstitial(0).
	 */
	protected boolean interstitialFailed = false;

	private final Handler handler = new Handler();
	/**
	 * Posted for both delayed loads and 60 s retries. onStop and refreshAds remove it, so no load
	 * runs while the activity is stopped or during a refresh.
	 */
	private final Runnable retryLoadTask = new Runnable() {
		@Override
		public void run() {
			loadInterstitial(0);
		}
	};

	/**
	 * Set in onStop when a retry was still queued, so the receiver can reschedule it.
	 * Handler.hasCallbacks needs API 29, so below that it stays false.
	 */
	private boolean resumeLoadPending = false;
	/**
	 * Becomes true once the button ad shows or fails to show, and after that loadFullScreenAd
	 * loads nothing. It is kept across recreation in the saved state.
	 */
	private boolean adButtonClicked = false;
	protected boolean showAdButton;
	/**
	 * 0 to 3 selects banner_ad_0 to banner_ad_3; any other value falls back to banner_ad_0.
	 */
	protected long bannerIdChoice;
	protected Toast toast;
	protected boolean showFilledStars;

	protected boolean showBannerAds;
	/**
	 * 0 to 2 selects an interstitial unit; any other value falls back to interstitial_ad_0.
	 */
	protected long interstitialIdChoice;
	protected boolean showNonPersonalizedAds;
	protected boolean showAdaptiveBanner;

	com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig = null;

	/**
	 * True from onPause until onResume.
	 */
	public boolean paused = false;
	/**
	 * While this is non-null, resumeBanner leaves the banner paused and hidden.
	 */
	protected Dialog dialog = null;
	/**
	 * The stored consent choice, ORed with showNonPersonalizedAds in buildAdRequest and compared
	 * in onConsentChanged.
	 */
	private boolean nonPersonalized;

	private static String nonPersonalizedKey = "nonPersonalizedAds";

	/**
	 * Replaces any current banner with a SMART_BANNER view and shows it on load. On failure it
	 * moves to loadLandscapeAwareBanner: always when adaptive mode is on, otherwise only if the
	 * previous banner had not failed.
	 */
	private void loadSmartBanner(final RelativeLayout layout) {
		if (layout == null) return;
		clearBannerContainer(layout);

		bannerView = new AdView(this);
		bannerView.setAdSize(AdSize.SMART_BANNER);
		bannerView.setAdUnitId(getBannerAdUnitId());

		bannerView.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(LoadAdError adError) {
				super.onAdFailedToLoad(adError);
				if (showAdaptiveBanner) {
					loadLandscapeAwareBanner(layout);
				} else if (!bannerFailed) {
					loadLandscapeAwareBanner(layout);
				}
				bannerFailed = true;
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				bannerFailed = false;
				showBannerView(layout, bannerView);
			}
		});

		// Without a network, the banner is marked failed and no request is sent. The view is kept,
		// so the receiver can load it later.
		try {
			if (Utilities.checkNetworkConnection(activityContext)) {
				bannerView.loadAd(buildAdRequest());
			} else {
				bannerFailed = true;
			}
		} catch (Exception ex) {
			bannerFailed = true;
		}
	}

	/**
	 * Gets its size from ActivityHelper.applyBannerSize. A failure here only sets bannerFailed and
	 * chains to no further loader.
	 */
	private void loadLandscapeAwareBanner(final RelativeLayout layout) {
		if (layout == null) return;
		clearBannerContainer(layout);

		// In landscape with a height of 500 px or less, it returns after the clear. The container
		// stays empty and bannerView stays null, so the receiver has nothing to reload.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				&& displayMetrics.heightPixels <= 500) return;

		bannerView = new AdView(this);
		ActivityHelper.applyBannerSize(this, bannerView);
		bannerView.setAdUnitId(getBannerAdUnitId());

		bannerView.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(LoadAdError adError) {
				super.onAdFailedToLoad(adError);
				bannerFailed = true;
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				bannerFailed = false;
				showBannerView(layout, bannerView);
			}
		});

		try {
			if (Utilities.checkNetworkConnection(activityContext)) {
				bannerView.loadAd(buildAdRequest());
			} else {
				bannerFailed = true;
			}
		} catch (Exception ex) {
			bannerFailed = true;
		}
	}

	/**
	 * A delay of 0 loads now. Any other value only schedules retryLoadTask, which later calls this
	 * with 0; for example, 30 posts after 30000 ms. It does nothing while an interstitial is held.
	 * A failed load retries after 60 s, unless it fails while paused, stopped or destroyed; then
	 * the connectivity receiver reloads it after onResume.
	 */
	protected void loadInterstitial(int delaySeconds) {
		// Cleared on every call, even one that returns early, so the flag set in onStop is
		// consumed.
		resumeLoadPending = false;
		// A held ad is never replaced here. Only showing it, a failure to show it, or refreshAds
		// clears it.
		if (interstitialAd != null) return;
		try {
			if (delaySeconds == 0) {
				if (Utilities.checkNetworkConnection(activityContext)) {
					// Drops any queued retry so that it cannot fire a second load on top of this
					// one.
					handler.removeCallbacks(retryLoadTask);
					InterstitialAd.load(this, getInterstitialAdUnitId(),
							buildAdRequest(), new InterstitialAdLoadCallback() {
								@Override
								public void onAdLoaded(InterstitialAd ad) {
									super.onAdLoaded(ad);
									interstitialAd = ad;
									interstitialFailed = false;
									handler.removeCallbacks(retryLoadTask);
									// The button ad is attempted after each outcome of the main
									// load, success or failure.
									loadFullScreenAd();
								}

								@Override
								public void onAdFailedToLoad(LoadAdError adError) {
									super.onAdFailedToLoad(adError);
									interstitialAd = null;
									interstitialFailed = true;
									if (!paused) handler.postDelayed(retryLoadTask, 60000);
									loadFullScreenAd();
								}
							});
				} else {
					interstitialFailed = true;
				}
			}
			else{
				// A scheduled load does not count as failed, so the receiver won't also start an
				// immediate load.
				interstitialFailed = false;
				handler.removeCallbacks(retryLoadTask);
				handler.postDelayed(retryLoadTask, delaySeconds * 1000);
			}
		}
		catch(Exception exception){
			interstitialFailed = true;
		}
	}

	/**
	 * Loads the button ad only when showAdButton is set, the ad has not been used, none is held
	 * and the network is up. On load it shows adContainer. Once the ad has shown or failed to
	 * show, it is dropped, the container is hidden and adButtonClicked stops any further loads. A
	 * failed load schedules no retry, but the next main-interstitial outcome calls this again.
	 */
	private void loadFullScreenAd(){
		if(showAdButton && !adButtonClicked && fullScreenAd==null){
			if(Utilities.checkNetworkConnection(activityContext)){
				InterstitialAd.load(this, getString(R.string.interstitial_button),
						buildAdRequest(), new InterstitialAdLoadCallback(){
							@Override
							public void onAdLoaded(InterstitialAd ad) {
								super.onAdLoaded(ad);
								fullScreenAd = ad;
								fullScreenAd.setFullScreenContentCallback(new FullScreenContentCallback(){
									@Override
									public void onAdFailedToShowFullScreenContent(AdError adError) {
										super.onAdFailedToShowFullScreenContent(adError);
										fullScreenAd = null;
										setAdContainerVisible(false);
										adButtonClicked = true;
									}

									@Override
									public void onAdShowedFullScreenContent() {
										super.onAdShowedFullScreenContent();
										fullScreenAd = null;
										setAdContainerVisible(false);
										adButtonClicked = true;
									}
								});
								setAdContainerVisible(true);
							}

							@Override
							public void onAdFailedToLoad(LoadAdError adError) {
								super.onAdFailedToLoad(adError);
								fullScreenAd = null;
							}
						});
			}
		}
	}

	public void onAdsReady(){

	}

	/**
	 * Discards any pending resume load and reloads every ad through refreshAds.
	 */
	public void onAdsUnlocked(){
		interstitialPending = true;
		resumeLoadPending = false;
		refreshAds();
	}

	private boolean bannerReloadNeeded = false;
	private boolean interstitialReloadNeeded = false;
	private List refreshListeners = new ArrayList<RefreshListener>();
	/**
	 * Both flags accumulate with OR and are never reset, so a refresh happens only after both a
	 * banner change and an interstitial change have been reported. For example, (true,false) then
	 * (false,true) refreshes on the second call; after that, any call refreshes.
	 */
	public void updateAdsState(boolean isBannerChanged, boolean isInterstitialChanged) {
		bannerReloadNeeded |= isBannerChanged;
		interstitialReloadNeeded |= isInterstitialChanged;
		if (bannerReloadNeeded && interstitialReloadNeeded) {
			refreshAds();
			// The loaders create running views, so a banner built while paused is paused again.
			if (paused && bannerView != null) bannerView.pause();
		}
	}

	/** Builds an ad request. */
	private AdRequest buildAdRequest() {
		return createAdRequest(showNonPersonalizedAds || nonPersonalized);
	}

	/**
	 * For non-personalized ads, the request carries an AdMobAdapter extras bundle with "npa" set
	 * to "1". Otherwise it is a plain request.
	 */
	public static AdRequest createAdRequest(boolean isNonPersonalizedAds){
		AdRequest.Builder builder = new AdRequest.Builder();
		if (isNonPersonalizedAds) {
			Bundle extras = new Bundle();
			extras.putString("npa", "1");
			builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
		}
		return builder.build();
	}

	/**
	 * Does nothing while paused or once a banner is already shown. Otherwise it replaces the
	 * container's contents with the view on a black background.
	 */
	private void showBannerView(final RelativeLayout layout, View view) {
		if (!paused && !bannerShown && layout != null && view != null) {
			bannerShown = true;
			layout.setBackgroundColor(blackColor);
			layout.removeAllViews();
			layout.addView(view);
			layout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onRefresh(){

	}

	public void addRefreshListener(RefreshListener listener){
		refreshListeners.add(listener);
	}

	private final static int blackColor = Color.parseColor("#000000");

	/**
	 * Shows or hides (GONE) the button ad's container. It does nothing if the layout has no
	 * adContainer.
	 */
	private void setAdContainerVisible(boolean visible) {
		RelativeLayout currentAdContainer = findViewById(R.id.adContainer);
		if (currentAdContainer != null) {
			currentAdContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	private final int bannerLayoutId = R.id.adView;

	/**
	 * Called from onPause. It pauses and hides the view but keeps it, so resumeBanner can restore
	 * it.
	 */
	void pauseBanner() {
		try {
			if (bannerView != null) {
				bannerView.pause();
				bannerView.setVisibility(View.INVISIBLE);
			}
		} catch (Exception exception) {
			com.medio.catchexception.CatchException.logException(exception);
		}
	}

	public void resumeBanner() {
		try {
			if (bannerView != null && dialog==null) {
				bannerView.resume();
				bannerView.setVisibility(View.VISIBLE);
			}
		} catch (Exception exception) {
			com.medio.catchexception.CatchException.logException(exception);
		}
	}

	/**
	 * Because the default is set before the switch, an out-of-range choice still yields a valid
	 * unit ID.
	 */
	private String getBannerAdUnitId() {
		String bannerAdUnitId = getString(R.string.banner_ad_0);
		switch ((int) bannerIdChoice) {
			case 0:
				bannerAdUnitId = getString(R.string.banner_ad_0);
				break;
			case 1:
				bannerAdUnitId = getString(R.string.banner_ad_1);
				break;
			case 2:
				bannerAdUnitId = getString(R.string.banner_ad_2);
				break;
			case 3:
				bannerAdUnitId = getString(R.string.banner_ad_3);
				break;
		}
		return bannerAdUnitId;
	}

	private String getInterstitialAdUnitId() {
		String interstitialAdUnitId = getString(R.string.interstitial_ad_0);
		switch ((int) interstitialIdChoice) {
			case 0:
				interstitialAdUnitId = getString(R.string.interstitial_ad_0);
				break;
			case 1:
				interstitialAdUnitId = getString(R.string.interstitial_ad_1);
				break;
			case 2:
				interstitialAdUnitId = getString(R.string.interstitial_ad_2);
				break;
		}
		return interstitialAdUnitId;
	}

	/**
	 * Created in onCreate only for users who are not premium. Otherwise launchPurchase does
	 * nothing.
	 */
	private BillingManager billing = null;
	protected void launchPurchase() {
		if (billing != null) {
			try {
				billing.purchase(BillingManager.getPremiumSku(),
						"inapp");
			} catch (Exception ex) {
				// Any purchase exception is shown as an error toast (type 1).
				showToastText("Purchase exception: " + ex.toString(), (byte) 1);
			}
		}
	}

	/**
	 * Compares the running package name with a name stored in Base64. On a mismatch it posts a
	 * Runnable that throws a NullPointerException on the main thread after a random 5000 to 9999
	 * ms, since nextInt(5000) gives 0 to 4999. Failures while decoding are only printed.
	 */
	public void verifyPackageName() {
		try {
			byte[] data = Base64.decode(
					"Y29tLmRyZWFtX3N0dWRpby5PbGRQaG9uZVJpbmd0b25lcw==", Base64.DEFAULT);
			String orgPkgName = new String(data, "UTF-8");
			if (!this.getPackageName().contentEquals(orgPkgName)) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						throw null;
					}
				}, (long) (new Random().nextInt(5000) + 5000));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reapplies the saved language to this context and repeats the package check.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LocaleManager.updateConfig(activityContext, language);
		verifyPackageName();
	}

	/**
	 * This runs before onCreate, so language and country are read first. The wrapped base context
	 * carries that locale, and onCreate later uses language for the layout direction.
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
		language = LocaleManager.getLanguage(newBase);
		country = LocaleManager.getCountry(newBase);
		super.attachBaseContext(LocaleManager.updateConfig(newBase, language));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		LocaleManager.updateConfig(activityContext, newConfig);
		updateAdsState(bannerReloadNeeded, interstitialReloadNeeded);
	}

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		activityContext = this;
		activityRef = this;
		LocaleManager.setLayoutDirection(this, language);
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		premiumChecker = new PremiumChecker(this);


		interstitialPending = isAdFree();
		if (!isAdFree()) {
			billing = new BillingManager(this, premiumChecker.getListener());
		}

		showTransInterstitial = this.getIntent().getBooleanExtra("showTransInterstitial", false);
		showAfterSetInterstitial = this.getIntent().getBooleanExtra("showAfterSetInterstitial", false);
		showAfterPauseInterstitial = this.getIntent().getBooleanExtra("showAfterPauseInterstitial", false);
		showAfterLikeInterstitial = this.getIntent().getBooleanExtra("showAfterLikeInterstitial", false);
		showAfterTrashInterstitial = this.getIntent().getBooleanExtra("showAfterTrashInterstitial", false);
		showAfterWikiInterstitial = this.getIntent().getBooleanExtra("showAfterWikiInterstitial", false);
		showAfterRingtoneCloseInterstitial = this.getIntent().getBooleanExtra("showAfterRingtoneCloseInterstitial", false);
		showBannerAds = this.getIntent().getBooleanExtra("showBannerAds", false);
		showFilledStars = this.getIntent().getBooleanExtra("showFilledStars", false);
		showAdButton = this.getIntent().getBooleanExtra("showADButton", false);
		showAdaptiveBanner = this.getIntent().getBooleanExtra("showAdaptiveBanner", false);
		bannerIdChoice = this.getIntent().getLongExtra("bannerIdChoice", 0L);
		interstitialIdChoice = this.getIntent().getLongExtra("interstitialIdChoice", 0L);
		showNonPersonalizedAds = this.getIntent().getBooleanExtra("showNonPersonalizedAds", false);
		playClicksToInterstitial = this.getIntent().getLongExtra("playClicksToInterstitial", 0L);
		pauseClicksToInterstitial = this.getIntent().getLongExtra("pauseClicksToInterstitial", 0L);
		// The Intent carries a long, but the field is an int, so the value is narrowed.
		interstitialFilteringTime = (int) this.getIntent().getLongExtra("interstitialFilteringTime", 0L);

		// A recreated activity takes the filtering time and consent from its saved state. A fresh
		// start reads consent from shared preferences.
		if(savedState!=null){
			adButtonClicked = savedState.getBoolean("adButtonClicked", false);
			interstitialFilteringTime = savedState.getInt("interstitialFilteringTime", interstitialFilteringTime);
			nonPersonalized = savedState.getBoolean(nonPersonalizedKey,false);
		}
		else{
			SharedPreferences prefs = getApplicationContext().getSharedPreferences("ARpreferences", Context.MODE_PRIVATE);
			nonPersonalized = prefs.getBoolean(nonPersonalizedKey,false);
		}
	}

	private PremiumChecker premiumChecker = null;

	/**
	 * Releases billing and destroys the banner view so that neither outlives the activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (billing != null) {
			billing.destroy();
		}
		final RelativeLayout layout = findViewById(R.id.adView);
		clearBannerContainer(layout);
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;

		// Unregister network state and headphone change receiver
		try {
			// Any exception from unregistering is caught and logged, so onPause always goes on to
			// pause the banner.
			if (connectivityReceiver != null) {
				unregisterReceiver(connectivityReceiver);
			}
		} catch (Exception exception) {
			com.medio.catchexception.CatchException.logException(exception);
		}

		pauseBanner();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Purchases are queried only when billing setup reported response code 0.
		if(billing!=null && billing.getSetupResponseCode()== 0)billing.queryPurchases();
		paused = false;

		final IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Prepare to get headphone change state
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		// Start listening network state and headphone change
		registerReceiver(connectivityReceiver, filter);

		verifyPackageName();
		resumeBanner();
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("adButtonClicked", adButtonClicked);
		outState.putInt("interstitialFilteringTime", interstitialFilteringTime);
		outState.putBoolean(nonPersonalizedKey, nonPersonalized);
	}


	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Records that a retry was queued before removing it, so the receiver can reschedule it
		// after the activity returns.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q && handler.hasCallbacks(retryLoadTask))resumeLoadPending = true;
		handler.removeCallbacks(retryLoadTask);
		if(toast!=null)toast.cancel();
	}

	protected void cancelToast() {
		if (toast != null) {
			toast.cancel();
		}
	}

	/**
	 * Seconds to wait after a dismissed interstitial before the next load; 0 loads at once.
	 */
	public int interstitialFilteringTime = 0;

	/**
	 * Shows the held interstitial only when the user is not premium, the activity is not paused,
	 * an ad is loaded and the caller's filter passes, and reports whether it showed. Clearing
	 * interstitialAd when the ad shows lets loadInterstitial pass its guard. After a dismissal
	 * with a filtering time of 45, the next load starts 45 s later; a failure to show reloads at
	 * once.
	 */
	protected boolean showInterstitial(boolean isFiltered) {
		if(!isAdFree() && !paused && interstitialAd != null && isFiltered){
			interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
						@Override
						public void onAdDismissedFullScreenContent() {
							super.onAdDismissedFullScreenContent();
							loadInterstitial(interstitialFilteringTime);
							LocaleManager.updateConfig(activityContext, language);
						}

						@Override
						public void onAdFailedToShowFullScreenContent(AdError adError) {
							super.onAdFailedToShowFullScreenContent(adError);
							interstitialAd = null;
							loadInterstitial(0);
							LocaleManager.updateConfig(activityContext, language);
						}

						@Override
						public void onAdShowedFullScreenContent() {
							super.onAdShowedFullScreenContent();
							interstitialAd = null;
						}
					});

					// Clears any visible toast before the ad covers the screen.
					cancelToast();
					interstitialAd.show(this);
					return true;
				}

				return false;
			}

	/**
	 * premiumChecker is created in onCreate, so this must not be called before then.
	 */
	protected boolean isAdFree() {
		return premiumChecker.isPremium();
	}

	/**
	 * Shows a toast message.
	 */
	protected void showToastResource(int textResourceId, byte toastType) {
		cancelToast();
		switch (toastType) {
			case 1: {
				toast = ToastFactory.makeError(getApplicationContext(), getString(textResourceId), Toast.LENGTH_LONG);
				break;
			}
			case 2: {
				toast = ToastFactory.makeInfo(getApplicationContext(), getString(textResourceId));
				break;
			}
			case 3: {
				toast = ToastFactory.makeWarning(getApplicationContext(), getString(textResourceId), Toast.LENGTH_LONG);
				break;
			}
			default: {
				toast = ToastFactory.makeNormal(getApplicationContext(), getString(textResourceId));
				break;
			}
		}
		toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
				displayMetrics.heightPixels / 8);
		showToastSafely(toast);
	}

	/**
	 * Skips the toast when the activity is finishing, and catches both Exception and Error from
	 * show().
	 */
	private void showToastSafely(Toast t) {
		if (!((Activity) activityContext).isFinishing()) {
			try {
				t.show();
			} catch (Exception ex) {
				ex.printStackTrace();
			} catch (Error err) {
				err.printStackTrace();
			}
		}
	}

	/**
	 * Null or empty text shows nothing, though the current toast is still cancelled.
	 */
	protected void showToastText(String text, byte toastType) {
		cancelToast();
		if (text != null && !text.equals("")) {
			switch (toastType) {
				case 1: {
					toast = ToastFactory.makeError(getApplicationContext(), text, Toast.LENGTH_LONG);
					break;
				}
				case 2: {
					toast = ToastFactory.makeInfo(getApplicationContext(), text);
					break;
				}
				case 3: {
					toast = ToastFactory.makeWarning(getApplicationContext(), text, Toast.LENGTH_LONG);
					break;
				}
				default: {
					toast = ToastFactory.makeNormal(getApplicationContext(), text);
					break;
				}
			}
			toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
					displayMetrics.heightPixels / 8);
			showToastSafely(toast);
		}
	}

	/**
	 * Reloads failed ads and notifies the refresh listeners when the network comes back.
	 */
	private BroadcastReceiver connectivityReceiver =
			new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

						boolean networkAvailable = Utilities.checkNetworkConnection(context);

						if(networkAvailable) {
							// Only an existing view is reloaded; a banner left null by the
							// landscape check is not rebuilt here.
							if(bannerView!=null && bannerFailed){
								try {
									bannerView.loadAd(buildAdRequest());
								} catch (Exception exception) {
									bannerFailed = true;
								}
							}
							// A failed load is retried at once. Otherwise a load cleared in onStop
							// is rescheduled at half the filtering time; for example, 60 becomes
							// 30 s.
							if (interstitialFailed) {
								loadInterstitial(0);
							}
							else if(resumeLoadPending){
								loadInterstitial(interstitialFilteringTime / 2);
							}
							// Listeners are told on every broadcast that finds the network up,
							// even when nothing had failed.
							for(Object refreshListener:refreshListeners){
								((RefreshListener)refreshListener).onRefresh();
							}
						}
					}
					if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
					}
				}
			};

	/**
	 * commit() writes synchronously. Running activities pick up the change only through
	 * onConsentChanged.
	 */
	public static void setNonPersonalizedAds(Context context, boolean nonPersonalizedAds){
		SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences("ARpreferences", Context.MODE_PRIVATE).edit();
		editor.putBoolean(nonPersonalizedKey, nonPersonalizedAds);
		editor.commit();
	}
	/**
	 * Acts only when the stored choice differs from the one in use. It drops the button ad and
	 * hides its container. updateAdsState(false,false) reloads ads only if both reload flags were
	 * set earlier.
	 */
	public void onConsentChanged(){
		boolean storedNonPersonalized = isNonPersonalizedAds(activityContext);
		if(storedNonPersonalized != nonPersonalized){
			nonPersonalized = storedNonPersonalized;
			fullScreenAd = null;
			setAdContainerVisible(false);
			updateAdsState(false,false);
		}
	}
	public static boolean isNonPersonalizedAds(Context context){
		return context.getApplicationContext().getSharedPreferences("ARpreferences", Context.MODE_PRIVATE).getBoolean(nonPersonalizedKey,false);
	}
	private AdView bannerView = null;
	protected InterstitialAd fullScreenAd = null;

	/**
	 * Discards any held interstitial and queued retry first, so every refresh starts a fresh load.
	 * Premium users get an emptied, hidden banner container. Otherwise the banner follows
	 * showBannerAds and showAdaptiveBanner.
	 */
	private void refreshAds(){
		final RelativeLayout layout = findViewById(bannerLayoutId);
		interstitialAd = null;
		interstitialFailed = false;
		handler.removeCallbacks(retryLoadTask);
		if(isAdFree()){
			if(layout!=null) {
				clearBannerContainer(layout);
				layout.setVisibility(View.GONE);
			}
		}
		else {
			if (showBannerAds) {
				if (layout != null) {
					if (showAdaptiveBanner) {
						loadAdaptiveBanner(layout);
					} else {
						loadSmartBanner(layout);
					}
				}
			} else {
				if (layout != null) {
					layout.setVisibility(View.GONE);
				}
			}
			// When no interstitial flag is set, only the button ad is attempted. loadInterstitial
			// reaches it as well, after its load outcome.
			if (showTransInterstitial || showAfterSetInterstitial || showAfterPauseInterstitial
					|| showAfterLikeInterstitial || showAfterTrashInterstitial || showAfterWikiInterstitial
					|| showAfterRingtoneCloseInterstitial)
				loadInterstitial(0);
			else
				loadFullScreenAd();
		}

	}

	/**
	 * bannerView is nulled even if destroying it throws. bannerShown resets only when a layout is
	 * given.
	 */
	private void clearBannerContainer(RelativeLayout layout) {
		try {
			if (bannerView != null) {
				bannerView.removeAllViews();
				bannerView.pause();
				bannerView.destroy();
				bannerView = null;
			}
		} catch (Exception ex) {
			bannerView = null;
		}
		if (layout != null) {
			layout.removeAllViews();
			bannerShown = false;
		}
	}

	/**
	 * Takes the window width on API 30 and later, otherwise the display width, and converts it to
	 * dp. For example, 1080 px at a density of 2.625 gives 411 dp.
	 */
	public AdSize createAdaptiveSize() {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int adWidthPixels = displayMetrics.widthPixels;
		float adWidth;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
			adWidth = windowMetrics.getBounds().width();
		} else {
			adWidth = adWidthPixels;
		}
		float density = displayMetrics.density;
		int adWidthDp = (int) (adWidth / density);
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidthDp);
	}

	/**
	 * Adaptive-mode entry point. Its first failure falls back to loadSmartBanner, whose own
	 * failure then moves to loadLandscapeAwareBanner because showAdaptiveBanner is true on this
	 * path.
	 */
	private void loadAdaptiveBanner(final RelativeLayout layout) {
		if(layout==null)return;
		clearBannerContainer(layout);

		bannerView = new AdView(this);

		bannerView.setAdSize(createAdaptiveSize());
		bannerView.setAdUnitId(getBannerAdUnitId());
		bannerView.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(LoadAdError adError) {
				super.onAdFailedToLoad(adError);
				if (!bannerFailed) {
					loadSmartBanner(layout);
				}
				bannerFailed = true;
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				bannerFailed = false;
				showBannerView(layout, bannerView);
			}
		});
		try {
			if (Utilities.checkNetworkConnection(activityContext)) {
				bannerView.loadAd(buildAdRequest());
			} else {
				bannerFailed = true;
			}
		} catch (Exception ex) {
			bannerFailed = true;
		}
	}

}
