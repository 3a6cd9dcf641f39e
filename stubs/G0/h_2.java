// Stand-in for outside code that can't be had here (README, "Stand-ins").
package G0;

import com.android.billingclient.api.BillingResult;

/** Stand-in for Play Billing's BillingClientStateListener: a() setup finished, b() disconnected. */
public interface h_2 {

    void a(BillingResult billingResult);

    void b();
}
