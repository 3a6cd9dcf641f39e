package G0;

/** Stand-in for Play Billing's AcknowledgePurchaseParams: b() a builder, whose b() sets the token. */
public class a_2 {

    private a_2() {
    }

    public static Builder b() {
        return new Builder();
    }

    public static class Builder {

        public Builder b(String purchaseToken) {
            return this;
        }

        public a_2 a() {
            return new a_2();
        }
    }
}
