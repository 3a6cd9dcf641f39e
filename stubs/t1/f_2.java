// Stand-in for outside code that can't be had here (README, "Stand-ins").
package t1;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the User Messaging Platform entry point: a() the consent information, b() loads
 * and shows the consent form if required, c() shows the privacy options form; neither form exists
 * here, so both report dismissed at once (the listener gets null: no error).
 */
public class f_2 {

    private static final c_2 CONSENT_INFORMATION = new c_2();

    public static c_2 a(Context context) {
        return CONSENT_INFORMATION;
    }

    public static void b(Activity activity, b_2 onConsentFormDismissed) {
        new Handler(Looper.getMainLooper()).post(() -> onConsentFormDismissed.a(null));
    }

    public static void c(Activity activity, b_2 onConsentFormDismissed) {
        new Handler(Looper.getMainLooper()).post(() -> onConsentFormDismissed.a(null));
    }
}
