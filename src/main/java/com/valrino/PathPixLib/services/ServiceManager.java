package com.valrino.PathPixLib.services;

import com.valrino.billing.BillingStandIn;

/** Starts the app's background services at launch: the store's billing connection. */
public final class ServiceManager {
    public static final Companion companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public void start() {
            BillingStandIn.connect();
        }
    }
}
