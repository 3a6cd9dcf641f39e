// Stand-in for outside code that can't be had here (README, "Stand-ins").
package G0;

import com.android.billingclient.api.BillingResult;

/** Stand-in for Play Billing's AcknowledgePurchaseResponseListener. */
public interface b_2 {

    void a(BillingResult billingResult);
}
