package utils;

import android.util.Base64;

import com.android.billingclient.api.Purchase;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the store's RSA signature of a purchase's data against the app's base64 public key.
 */
public final class PurchaseVerifier {

    private PurchaseVerifier() {
    }

    /** False for a key that does not decode, a missing signature, or a signature that does not match. */
    public static boolean verifyPurchase(Purchase purchase, String base64PublicKey) {
        try {
            byte[] key = Base64.decode(base64PublicKey, Base64.DEFAULT);
            // The key must be a DER X.509 SubjectPublicKeyInfo, base64-encoded.
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(publicKey);
            // The signature covers exactly these bytes, so JSON that has been re-serialised would
            // not verify.
            signature.update(purchase.getOriginalJson().getBytes("UTF-8"));
            return signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (Exception e) {
            // Every failure counts as not verified, including null input or an unknown algorithm.
            return false;
        }
    }
}
