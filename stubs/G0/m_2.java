// Stand-in for outside code that can't be had here (README, "Stand-ins").
package G0;

import com.android.billingclient.api.BillingResult;

import java.util.List;

/** Stand-in for Play Billing's PurchasesUpdatedListener. */
public interface m_2 {

    void a(BillingResult billingResult, List purchases);
}
