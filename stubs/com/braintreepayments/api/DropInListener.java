// Stand-in for the Braintree drop-in billing service (v.zero): answers unpaid unless a test sets DropInClient paid.
package com.braintreepayments.api;

public interface DropInListener {
    void onDropInSuccess(DropInResult dropInResult);

    void onDropInFailure(Exception error);
}
