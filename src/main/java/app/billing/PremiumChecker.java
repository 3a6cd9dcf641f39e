/*
 * Tracks whether the premium product is owned by combining a key, encrypted with the device ID and
 * stored in shared preferences, with the purchase lists BillingManager passes to BillingListener.
 * A matching purchase stores the key and tells the AdActivity to unlock ads.
 */
package app.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.cydafen.OldPhoneRingtones.AdActivity;
import com.medio.catchexception.CatchException;
import com.medio.myutilities.Utilities;

import java.util.Iterator;
import java.util.List;

public class PremiumChecker {

    private AdActivity context;
    private final BillingListener listener;
    private boolean premium = false;

    public PremiumChecker(AdActivity context) {
        this.context = context;
        // Starts from the stored key, so premium can be true before any billing query.
        this.premium = isPremiumKeyValid(this.context);
        listener = new BillingListener();
    }

    /**
     * A missing or empty prem_key gives false; otherwise it must decrypt with the device ID to
     * exactly the premium SKU. Any exception is logged and yields false.
     */
    public static boolean isPremiumKeyValid(Context context) {
        boolean checked = false;
        SharedPreferences settings = context.getSharedPreferences("ARpreferences", Context.MODE_PRIVATE);
        try {
            String decrypted;
            String encrypted = settings.getString("prem_key", "");
            if (!encrypted.isEmpty()) {
                decrypted = SecurityUtils.decrypt(encrypted, Utilities.getDeviceID(context));
                if (decrypted != null && decrypted.contentEquals(BillingManager.getPremiumSku())) {
                    checked = true;
                }
            }
        } catch (Exception ex) {
            CatchException.logException(ex);
        }
        return checked;
    }

    /**
     * Encrypts the premium SKU with the device ID, mirroring the check in isPremiumKeyValid; apply
     * writes in the background.
     */
    private void storePremiumKey() {
        String enc = SecurityUtils.encrypt(BillingManager.getPremiumSku(), Utilities.getDeviceID(this.context));
        SharedPreferences settings = context.getSharedPreferences("ARpreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("prem_key", enc);
        editor.apply();
    }

    public BillingListener getListener() {
        return listener;
    }

    public boolean isPremium() {
        return premium;
    }

    public class BillingListener implements BillingManager.BillingCallback {
        @Override
        public void onSetupComplete() {
            context.onAdsReady();
        }

        @Override
        public void onPurchasesLoaded(List purchases) {
            Iterator<Purchase> purchIt = purchases.iterator();
            while (purchIt.hasNext()) {
                Purchase pur = purchIt.next();
                Iterator<String> skuIt = ((List<String>) pur.b()).iterator();
                while (skuIt.hasNext()) {
                    String sku = skuIt.next();
                    if (sku.equals(BillingManager.getPremiumSku())) {
                        // Only the first match stores the key, so later loads do not rewrite it.
                        if (!premium) {
                            storePremiumKey();
                        }
                        premium = true;
                        // Posts onAdsUnlocked to the main looper once for every purchase that
                        // matches.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                context.onAdsUnlocked();
                            }
                        });
                        // Leaves only the SKU loop; the outer loop moves on to the next purchase.
                        break;
                    }
                }
            }
        }

        private BillingListener() {}
    }

}
