package s0;

/**
 * Stand-in for Play Billing's connection listener: setup finished, and disconnected.
 */
public interface d_2 {
    void d(com.android.billingclient.api.d_2 result);

    void e();
}
