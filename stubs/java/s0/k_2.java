package s0;

/**
 * Stand-in for Play Billing's owned-purchases query parameters.
 */
public final class k_2 {

    private k_2() {
    }

    public static Builder a() {
        return new Builder();
    }

    public static final class Builder {
        /** The product type; the stand-in store holds in-app products only. */
        public Builder b(String type) {
            // The type is ignored here; Play Billing keeps it.
            return this;
        }

        public k_2 a() {
            return new k_2();
        }
    }
}
