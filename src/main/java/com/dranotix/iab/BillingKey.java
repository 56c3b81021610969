package com.dranotix.iab;

class BillingKey {

    // The app's own license public key (base64) from the store's developer console goes here; empty until then.
    private static final String KEY = "";

    static String get() {
        return KEY;
    }
}
