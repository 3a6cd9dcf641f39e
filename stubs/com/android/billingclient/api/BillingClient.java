// Stand-in for outside code that can't be had here (README, "Stand-ins").
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import G0.a_2;
import G0.b_2;
import G0.h_2;
import G0.k_2;
import G0.l_2;
import G0.m_2;
import G0.n_2;

/**
 * Stand-in for Play Billing's BillingClient: connects with code 0, supports subscriptions, finds no
 * products and so launches no purchase; the in-app purchase query answers the purchases a test
 * set with setPurchasesForTest (none otherwise: unpaid). Listeners are called on the main looper.
 */
public class BillingClient {

    private static List<Purchase> testPurchases = new ArrayList<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient() {
    }

    /** For tests only: the purchases that later in-app purchase queries answer (none clears them). */
    public static void setPurchasesForTest(Purchase... purchases) {
        testPurchases = new ArrayList<>(Arrays.asList(purchases));
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(h_2 listener) {
        ready = true;
        main.post(() -> listener.a(new BillingResult(0, "")));
    }

    /** isReady */
    public boolean d() {
        return ready;
    }

    /** endConnection */
    public void b() {
        ready = false;
    }

    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(0, "");
    }

    public void queryPurchasesAsync(n_2 params, l_2 listener) {
        List<Purchase> purchases = "inapp".equals(params.getProductType()) ? new ArrayList<>(testPurchases) : new ArrayList<>();
        main.post(() -> listener.a(new BillingResult(0, ""), purchases));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, k_2 listener) {
        main.post(() -> listener.a(new BillingResult(0, ""), new ArrayList<ProductDetails>()));
    }

    /** Never reached here (no product details are found); answers 4, item unavailable. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return new BillingResult(4, "The billing stand-in sells nothing.");
    }

    public void acknowledgePurchase(a_2 params, b_2 listener) {
        main.post(() -> listener.a(new BillingResult(0, "")));
    }

    public static class Builder {

        /** enablePendingPurchases */
        public Builder b() {
            return this;
        }

        public Builder setListener(m_2 listener) {
            return this;
        }

        public BillingClient a() {
            return new BillingClient();
        }
    }
}
