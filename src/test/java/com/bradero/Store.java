/*
 * Builds the billing library's SkuDetails and Purchase objects from the JSON fields the store
 * writes, for tests to hand to the billing client. Signed purchases use one RSA key pair, made on
 * first use and kept for the rest of the JVM. publicKey() gives its public half as Base64 of the
 * X.509 encoding. Tests pass that to BradeRoSdk.sdkInitialize so that purchases from signed() can
 * be checked against it.
 */
package com.bradero;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/** Products and purchases as the store writes them, for a test to put in the billing stand-in. */
public class Store {
    /**
     * Shared by every test in the JVM. keys() is synchronized so that two threads can't each
     * create a pair and sign with different keys.
     */
    private static KeyPair keys;

    /** The store's signing keys, made once for the tests. */
    public static synchronized KeyPair keys() {
        if (keys == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                keys = generator.generateKeyPair();
            } catch (Exception e) {
                // Failures become AssertionError, so callers need no checked exceptions.
                throw new AssertionError(e);
            }
        }
        return keys;
    }

    public static String publicKey() {
        return Base64.getEncoder().encodeToString(keys().getPublic().getEncoded());
    }

    /** A paid purchase signed with the store's key. */
    public static Purchase signed(String sku, String token) {
        return purchase(sku, token, 0, false, keys().getPrivate());
    }

    public static SkuDetails product(String sku, String type, long micros, String currency) {
        try {
            // The display price is the currency code, a space, and micros divided by a million, so
            // 1990000 with EUR gives "EUR 1.99".
            return new SkuDetails(new JSONObject().put("productId", sku).put("type", type)
                    .put("price", currency + " " + micros / 1e6).put("price_amount_micros", micros)
                    .put("price_currency_code", currency).put("title", sku + " title")
                    .put("description", sku + " description").toString());
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    public static SkuDetails product(String sku, long micros, String currency) {
        return product(sku, "inapp", micros, currency);
    }

    /** A purchase in the store's JSON (purchaseState 0 paid, 4 pending), signed with the key when one is given. */
    public static Purchase purchase(String sku, String token, int purchaseState, boolean acknowledged, PrivateKey key) {
        try {
            String json = new JSONObject().put("productId", sku).put("purchaseToken", token)
                    .put("purchaseState", purchaseState).put("acknowledged", acknowledged).toString();
            // Without a key, the signature field holds the plain word unsigned rather than a
            // signature.
            String signature = "unsigned";
            if (key != null) {
                // The signature covers the UTF-8 bytes of exactly the JSON string handed to
                // Purchase, so signing any other text would not match it.
                Signature signer = Signature.getInstance("SHA1withRSA");
                signer.initSign(key);
                signer.update(json.getBytes(StandardCharsets.UTF_8));
                signature = Base64.getEncoder().encodeToString(signer.sign());
            }
            return new Purchase(json, signature);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static Purchase purchase(String sku, String token) {
        return purchase(sku, token, 0, false, null);
    }
}
