package s0;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Stand-in for Play Billing's purchases-updated listener.
 */
public interface j_2 {
    void c(com.android.billingclient.api.d_2 result, List<Purchase> purchases);
}
