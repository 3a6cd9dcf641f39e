package G0;

/** Stand-in for Play Billing's QueryPurchasesParams: a() a builder, whose b() sets the product type. */
public class n_2 {

    private final String productType;

    private n_2(String productType) {
        this.productType = productType;
    }

    public static Builder a() {
        return new Builder();
    }

    /** The product type, "inapp" or "subs" (read by the billing client stand-in). */
    public String getProductType() {
        return productType;
    }

    public static class Builder {

        private String productType;

        public Builder b(String productType) {
            this.productType = productType;
            return this;
        }

        public n_2 a() {
            return new n_2(productType);
        }
    }
}
