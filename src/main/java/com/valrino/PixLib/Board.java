package com.valrino.PixLib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.valrino.billing.BillingStandIn;

/**
 * The app-store entry: which store the app comes from and what it can open there. Store pages
 * open through Android intents; a purchase goes to the store's billing service.
 */
public final class Board {

    public enum StoreType {
        NONE, GOOGLE_PLAY
    }

    public static final Companion companion = new Companion();

    private final StoreType storeType;
    private final String storeId;
    private final String browseId;
    private final String productId;

    private Board(StoreType storeType, String storeId, String browseId, String productId) {
        this.storeType = storeType;
        this.storeId = storeId;
        this.browseId = browseId;
        this.productId = productId;
    }

    public static final class Companion {
        private Companion() {
        }

        /** The store named by storeName ("GooglePlay"); any other name means no store. */
        public static Board create(Companion owner, String storeName, String storeId, String browseId,
                String productId, int defaults, Object marker) {
            StoreType type = "GooglePlay".equalsIgnoreCase(storeName) ? StoreType.GOOGLE_PLAY : StoreType.NONE;
            return create(owner, type, storeId, browseId, productId, defaults, marker);
        }

        /** Bit 8 of defaults set means productId takes its default: no product to buy. */
        public static Board create(Companion owner, StoreType type, String storeId, String browseId,
                String productId, int defaults, Object marker) {
            return new Board(type, storeId, browseId, (defaults & 8) != 0 ? null : productId);
        }
    }

    public StoreType getStoreType() {
        return storeType;
    }

    public boolean hasStore() {
        return storeType != StoreType.NONE;
    }

    public boolean canOpenStore() {
        return hasStore() && storeId != null && !storeId.isEmpty();
    }

    public void openStore(Activity act) {
        open(act, "market://details?id=" + storeId);
    }

    public boolean canRate() {
        return canOpenStore();
    }

    /** Opens the app's store page, where it can be rated; then runs done, if given. */
    public void rate(Activity act, Runnable done) {
        openStore(act);
        if (done != null) done.run();
    }

    public boolean canBrowse() {
        return hasStore() && browseId != null && !browseId.isEmpty();
    }

    public void browse(Activity act) {
        open(act, "market://search?q=pub:" + browseId);
    }

    public boolean canPurchase() {
        return hasStore() && productId != null && BillingStandIn.isConnected();
    }

    /** Runs done only once the purchase is paid. */
    public void purchase(Activity act, Runnable done) {
        if (BillingStandIn.purchase(productId) && done != null) done.run();
    }

    private static void open(Activity act, String uri) {
        try {
            act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            // no store app on this device
        }
    }
}
