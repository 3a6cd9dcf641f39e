package t1;

/** Stand-in for the User Messaging Platform's ConsentRequestParameters, built by d_2.a_2. */
public class d_2 {

    private d_2() {
    }

    /** Stand-in for ConsentRequestParameters.Builder: b() tags under age of consent, a() builds. */
    public static class a_2 {

        public a_2 b(boolean tagForUnderAgeOfConsent) {
            return this;
        }

        public d_2 a() {
            return new d_2();
        }
    }
}
