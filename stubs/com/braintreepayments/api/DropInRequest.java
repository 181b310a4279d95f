// Stand-in for the Braintree drop-in billing service (v.zero): answers unpaid unless a test sets DropInClient paid.
package com.braintreepayments.api;

public class DropInRequest {
    private ThreeDSecureRequest threeDSecureRequest;

    public void setThreeDSecureRequest(ThreeDSecureRequest threeDSecureRequest) {
        this.threeDSecureRequest = threeDSecureRequest;
    }

    public ThreeDSecureRequest getThreeDSecureRequest() {
        return threeDSecureRequest;
    }
}
