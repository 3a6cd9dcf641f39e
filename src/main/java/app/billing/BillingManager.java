/*
 * Wraps a Play Billing client for one Activity: it connects, loads owned in-app and subscription
 * purchases, verifies and acknowledges them, and starts purchase flows. The constructor connects
 * and, on success, calls onSetupComplete and then queryPurchases. Public operations go through
 * runWhenReady, which reconnects when the ready flag is false. Purchases from queries and from the
 * m_2 callback a(result, list) all pass through handlePurchase into one shared list, which goes to
 * onPurchasesLoaded after each successful batch.
 */
package app.billing;

import G0.h_2;
import G0.k_2;
import G0.l_2;
import G0.m_2;
import G0.n_2;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class BillingManager implements m_2 {

    private final Activity activity;
    /**
     * Set in the constructor and nulled only by destroy; queryPurchases and processInventory check
     * for null, the other methods use it directly.
     */
    private BillingClient billingClient;

    private final BillingCallback listener;
    /**
     * Becomes true when setup returns code 0 and false again when the connection callback's b()
     * runs; runWhenReady reads it to decide whether to reconnect.
     */
    private boolean ready;
    /**
     * Verified purchases, cleared at the start of each queryPurchases run and appended to by
     * handlePurchase, so one run can hold both in-app and subscription results.
     */
    private final List purchases = new ArrayList();
    /**
     * Stays -1 until the first setup callback arrives.
     */
    private int setupResponseCode = -1;

    /**
     * onSetupComplete fires only after the constructor's own setup succeeds; onPurchasesLoaded
     * gets the whole shared list after each successful batch.
     */
    public interface BillingCallback {
        void onSetupComplete();

        void onPurchasesLoaded(List purchases);
    }

    /**
     * Registers this object through setListener, so the client reports purchases to a(result,
     * list). On setup success, ready is already true, so queryPurchases runs at once instead of
     * connecting again.
     */
    public BillingManager(Activity ctx, BillingCallback billingCallback) {
        Log.d("BillingManager", "Creating Billing client.");
        this.activity = ctx;
        this.listener = billingCallback;
        billingClient = BillingClient.newBuilder(ctx)
                .b().setListener(this).a();
        Log.d("BillingManager", "Starting setup.");
        startSetup(new Runnable() {
            @Override
            public void run() {
                listener.onSetupComplete();
                Log.d("BillingManager", "Setup successful. Querying inventory.");
                queryPurchases();
            }
        });

    }

    /**
     * If setup returns any code other than 0, the task is dropped without notice.
     */
    private void runWhenReady(Runnable runnable) {
        if (ready) {
            runnable.run();
            return;
        }
        startSetup(runnable);
    }

    /**
     * Decoded by SecurityUtils.decode on each call, with nothing cached; PremiumChecker compares
     * purchase SKUs and its stored key against this value.
     */
    public static String getPremiumSku() {
        return SecurityUtils.decode("p+j7GXnyvP7iYOa8cWOobjjexdZ6WG6GPPkL+brjAhvVmND0kX3AwkItCmla85f7wKWUahiPCIJU\nvg==\n");
    }

    public static String getPublicKey() {
        return SecurityUtils.decode("wOVgSiO6DIBW3WsAKd8ecOhBu6HR8v9ilAecTT7U/1d59mMesKOVDKlIKpiEifGOdmcY1+ZLqaWI\n0soy4vL1d55guBNV568z1UyPjt5qWuBuyDa94Leliw9eGWSttWZaAeFDQio/aP2Hh6n4eVEdifyX\nyCxsbxRwggQ+E6+0ZP88l/kJPt2GCS4IF9JEbSOwUI2iQKp0L++A+gpjWTNCue93knPvUn6xSPSe\nON3YmaAj7wXfGD6l0nCXKo2Fd9w4lRAVKWTA3DGnn54i10Ydgwyf+fJtPNo0NVSU3BDx1diTbOk4\n7Q3lf8Nwxw/bXPem1VlFLrhq0Oty/P/9evWOQeAZSAxwMP+W7bhXuPmCkRZ30s8Afj23H5DQEA92\nDVPx90n/4a/Fm8mzdWQqwiw/HKATefapg9Xk8+pH+mAcIaDzJpKMkpq6XguiO3wvLoj1A5CXPP2u\nqFBzr4kUdUlBCB7DskanNJ8MaXqJHd1AdqMYnSy8BgQmdk9LwcCWdjY1Qyw6NOPMtHS4HDWCDZ2+\nDP3c/3TmVfdqFTrALmdHo2jimQ1R\n");
    }

    /**
     * A purchase joins the list only if c() is 1 and its data and signature verify. When f() is
     * false it first asks for acknowledgement with params built from d(), but adds the purchase at
     * once without waiting for that callback, whose non-zero results are not acted on.
     */
    private void handlePurchase(final Purchase p) {
        if (p.c() != 1 || !verifySignature(p.a(), p.e())) {
            Log.i("BillingManager", "Got a purchase: " + p + "; but signature is bad or isn't purchased. Skipping...");
        } else if (p.f()) {
            Log.d("BillingManager", "Got a verified purchase: " + p);
            purchases.add(p);
        } else {
            this.billingClient.acknowledgePurchase(G0.a_2.b().b(p.d()).a(), new G0.b_2() {
                @Override
                public void a(BillingResult responseCode) {
                    if (responseCode.b() == 0) {
                        Log.d("BillingManager", "Purchase acknowledged: " + p);
                    }
                }
            });
            Log.d("BillingManager", "Got a verified purchase: " + p);
            purchases.add(p);
        }
    }

    /**
     * Throws when the decoded key contains CONSTRUCT_YOUR; otherwise an IOException from
     * verification becomes false, while other exceptions propagate.
     */
    private boolean verifySignature(String purchaseData, String signature) {
        if (getPublicKey().contains("CONSTRUCT_YOUR")) {
            throw new RuntimeException("Please update your app's public key at: BASE_64_ENCODED_PUBLIC_KEY");
        }
        try {
            return SecurityUtils.verifyPurchase(getPublicKey(), purchaseData, signature);
        } catch (IOException e) {
            Log.e("BillingManager", "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    /**
     * Also reached from processInventory for query results. On code 0 each purchase goes through
     * handlePurchase and the whole accumulated list, not just this batch, goes to
     * onPurchasesLoaded; code 1 and any other code are only logged.
     */
    @Override
    public void a(BillingResult responseCode, List purchases) {
        if (responseCode.b() == 0) {
            Iterator it = purchases.iterator();
            while (it.hasNext()) {
                handlePurchase((Purchase) it.next());
            }
            listener.onPurchasesLoaded(this.purchases);
        } else if (responseCode.b() == 1) {
            Log.i("BillingManager", "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else {
            Log.w("BillingManager", "onPurchasesUpdated() got unknown resultCode: " + responseCode.b());
        }
    }

    /**
     * True only when b() of the subscriptions feature check is 0; any other code is logged and
     * gives false.
     */
    public boolean areSubscriptionsSupported() {
        int responseCode = this.billingClient.isFeatureSupported("subscriptions").b();
        if (responseCode != 0) {
            Log.w("BillingManager", "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        if (responseCode == 0) {
            return true;
        }
        return false;
    }

    /**
     * Ends the client and clears the field only when d() is true; otherwise the field is kept.
     */
    public void destroy() {
        Log.d("BillingManager", "Destroying the manager.");
        BillingClient client = this.billingClient;
        if (client != null && client.d()) {
            this.billingClient.b();
            this.billingClient = null;
        }
    }

    /**
     * Drops the batch if the client was destroyed in the meantime or the code is not 0; otherwise
     * forwards it to a(result, purchases).
     */
    private void processInventory(BillingResult result, List purchases) {
        if (this.billingClient == null || result.b() != 0) {
            Log.w("BillingManager", "Billing client was null or result code (" + result.b() + ") was bad - quitting");
            return;
        }
        Log.d("BillingManager", "Query inventory was successful.");
        a(result, purchases);
    }

    /**
     * It is written after the success task runs, so inside onSetupComplete it still holds the
     * previous value, -1 on the first setup.
     */
    public int getSetupResponseCode() {
        return this.setupResponseCode;
    }

    /**
     * launchPurchaseFlow takes idToken first, so the arguments are swapped here.
     */
    public void purchase(String skuId, String idToken) {
        launchPurchaseFlow(idToken, skuId);
    }

    /**
     * Sends an in-app query and, when subscriptions are supported, a subscription query, both
     * timed from one start time. Each successful response passes through processInventory, so
     * onPurchasesLoaded can fire twice per call, the later time with both batches in the list.
     */
    public void queryPurchases() {
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                final long startTime = System.currentTimeMillis();
                if (BillingManager.this.billingClient != null) {
                    purchases.clear();
                    billingClient.queryPurchasesAsync(n_2.a().b("inapp").a(), new l_2() {
                        @Override
                        public void a(BillingResult result, List purchasesList) {
                            Log.i("BillingManager", "Querying purchases elapsed time: " + (System.currentTimeMillis() - startTime) + "ms");
                            if (result.b() == 0) {
                                Log.i("BillingManager", "Querying purchases result code: " + result.b() + " res: " + purchasesList.size());
                                processInventory(result, purchasesList);
                                return;
                            }
                            Log.w("BillingManager", "Got an error response trying to query purchases. Response code: " + result.b());
                        }
                    });
                    if (areSubscriptionsSupported()) {
                        billingClient.queryPurchasesAsync(n_2.a().b("subs").a(), new l_2() {
                            @Override
                            public void a(BillingResult result, List purchasesList) {
                                Log.i("BillingManager", "Querying subscriptions elapsed time: " + (System.currentTimeMillis() - startTime) + "ms");
                                if (result.b() == 0) {
                                    Log.i("BillingManager", "Querying subscriptions result code: " + result.b() + " res: " + purchasesList.size());
                                    processInventory(result, purchasesList);
                                    return;
                                }
                                Log.e("BillingManager", "Got an error response trying to query subscription purchases. Response code: " + result.b());
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * skuId goes to the product builder's b() and idToken to c(). Every details entry returned
     * gets its own billing flow on the activity; a null or empty list logs that the item was not
     * found, and a non-zero result logs a() of the result.
     */
    public void launchPurchaseFlow(final String idToken, final String skuId) {
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                List<QueryProductDetailsParams.Product> productList = Arrays.asList(
                        QueryProductDetailsParams.Product.a()
                                .b(skuId)
                                .c(idToken)
                                .a());
                billingClient.queryProductDetailsAsync(QueryProductDetailsParams.a().setProductList(productList).a(), new k_2() {
                    @Override
                    public void a(BillingResult result, List productDetailsList) {
                        if (result.b() == 0) {
                            if (productDetailsList != null && productDetailsList.size() > 0) {
                                for (ProductDetails productDetails : (List<ProductDetails>) productDetailsList) {
                                    final ProductDetails finalProductDetails = productDetails;
                                    List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = Arrays.asList(BillingFlowParams.ProductDetailsParams.a()
                                            .setProductDetails(finalProductDetails)
                                            .a()
                                    );
                                    BillingFlowParams mBillingFlowParams = BillingFlowParams.a()
                                            .setProductDetailsParamsList(productDetailsParamsList)
                                            .a();
                                    billingClient.launchBillingFlow(activity, mBillingFlowParams);
                                }
                                return;
                            }
                            Log.i("BillingManager", "Purchase Item not Found");
                            return;
                        }
                        Log.i("BillingManager", " Error " + result.a());
                    }
                });
            }
        });
    }

    /**
     * null is accepted for onSuccess. The response code is stored whatever its value, but only
     * after onSuccess returns.
     */
    public void startSetup(final Runnable onSuccess) {
        this.billingClient.startConnection(new h_2() {
            @Override
            public void a(BillingResult billingResult) {
                int responseCode = billingResult.b();
                Log.d("BillingManager", "Setup finished. Response code: " + responseCode);
                if (responseCode == 0) {
                    ready = true;
                    if (onSuccess != null) {
                        onSuccess.run();
                    }
                }
                setupResponseCode = responseCode;
            }

            // Clearing ready makes the next runWhenReady call reconnect.
            @Override
            public void b() {
                ready = false;
            }
        });
    }
}
