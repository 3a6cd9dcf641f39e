// Stand-in for outside code that can't be had here (README, "Stand-ins").
package g2;

/**
 * Stand-in for Firebase Remote Config's FirebaseRemoteConfigSettings, built by n_2.b_2 (the
 * stand-in fetches nothing, so the interval is not kept).
 */
public class n_2 {

    private n_2() {
    }

    /** Stand-in for FirebaseRemoteConfigSettings.Builder: d() the minimum fetch interval, c() builds. */
    public static class b_2 {

        public b_2 d(long minimumFetchIntervalInSeconds) {
            return this;
        }

        public n_2 c() {
            return new n_2();
        }
    }
}
