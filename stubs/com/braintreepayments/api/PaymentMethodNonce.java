// Stand-in for the Braintree drop-in billing service (v.zero): answers unpaid unless a test sets DropInClient paid.
package com.braintreepayments.api;

public class PaymentMethodNonce {
    private final String nonce;

    PaymentMethodNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getString() {
        return nonce;
    }
}
