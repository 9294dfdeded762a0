// Stand-in for the app store's billing service, which is not rebuilt here: it connects and
// answers every purchase as unpaid.
package com.valrino.billing;

public final class BillingStandIn {
    private static boolean connected;

    private BillingStandIn() {
    }

    public static void connect() {
        connected = true;
    }

    public static boolean isConnected() {
        return connected;
    }

    /** Always false: nothing is ever paid for. */
    public static boolean purchase(String productId) {
        return false;
    }
}
