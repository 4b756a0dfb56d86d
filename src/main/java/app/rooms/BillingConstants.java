/*
 * Holds the fixed product id and store key that the purchase code reads to offer the ad-removal
 * purchase.
 */
package app.rooms;

/**
 * Product and store key of the in-app purchase that removes ads.
 */
public class BillingConstants {

    public static final String removeAdsProductId = "removeads";

    /** The store's public key for this app is not in the sources; without it no purchase verifies. */
    public static final String publicKey = "";
}
