package G0;

import com.android.billingclient.api.BillingResult;

/** Stand-in for Play Billing's BillingClientStateListener: a() setup finished, b() disconnected. */
public interface h_2 {

    void a(BillingResult billingResult);

    void b();
}
