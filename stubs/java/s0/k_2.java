package s0;

/**
 * Stand-in for Play Billing's owned-purchases query parameters.
 */
public final class k_2 {

    private final String type;

    private k_2(String type) {
        this.type = type;
    }

    public String getProductType() {
        return type;
    }

    public static Builder a() {
        return new Builder();
    }

    public static final class Builder {
        private String type;

        public Builder b(String type) {
            this.type = type;
            return this;
        }

        public k_2 a() {
            return new k_2(type);
        }
    }
}
