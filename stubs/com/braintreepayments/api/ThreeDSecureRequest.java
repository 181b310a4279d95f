// Stand-in for the Braintree drop-in billing service (v.zero): answers unpaid unless a test sets DropInClient paid.
package com.braintreepayments.api;

public class ThreeDSecureRequest {
    private String amount;

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getAmount() {
        return amount;
    }
}
