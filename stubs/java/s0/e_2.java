package s0;

/**
 * Stand-in for Play Billing's ConsumeParams.
 */
public final class e_2 {

    private final String token;

    private e_2(String token) {
        this.token = token;
    }

    public String getPurchaseToken() {
        return token;
    }

    public static Builder b() {
        return new Builder();
    }

    public static final class Builder {
        private String token;

        public Builder b(String token) {
            this.token = token;
            return this;
        }

        public e_2 a() {
            // This stub accepts a null token, whereas Play Billing's build throws.
            return new e_2(token);
        }
    }
}
