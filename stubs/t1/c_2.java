// Stand-in for outside code that can't be had here (README, "Stand-ins").
package t1;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the User Messaging Platform's ConsentInformation: an update succeeds on the main
 * looper, no consent form or privacy options are required, and ads may be requested.
 */
public class c_2 {

    /** Stand-in for ConsentInformation.PrivacyOptionsRequirementStatus. */
    public enum c_3 {
        NOT_REQUIRED,
        REQUIRED
    }

    /** Stand-in for OnConsentInfoUpdateSuccessListener. */
    public interface b_3 {
        void a();
    }

    /** Stand-in for OnConsentInfoUpdateFailureListener. */
    public interface a_3 {
        void a(e_2 formError);
    }

    public void requestConsentInfoUpdate(Activity activity, d_2 params, b_3 onSuccess, a_3 onFailure) {
        new Handler(Looper.getMainLooper()).post(onSuccess::a);
    }

    public c_3 getPrivacyOptionsRequirementStatus() {
        return c_3.NOT_REQUIRED;
    }

    public boolean canRequestAds() {
        return true;
    }
}
