// Stand-in for the Braintree drop-in billing service (v.zero): no payment sheet; it answers unpaid (the
// user cancelled) unless a test's own call sets it paid with setPaid(true), and then gives Braintree's
// sandbox test nonce.
package com.braintreepayments.api;

import androidx.fragment.app.FragmentActivity;

public class DropInClient {
    public static final String PAID_NONCE = "fake-valid-nonce";

    private static boolean paid = false;
    private static DropInRequest lastRequest;

    private DropInListener listener;

    public DropInClient(FragmentActivity activity, String authorization) {
    }

    public static void setPaid(boolean paid) {
        DropInClient.paid = paid;
    }

    public static DropInRequest getLastRequest() {
        return lastRequest;
    }

    public void setListener(DropInListener listener) {
        this.listener = listener;
    }

    public void launchDropIn(DropInRequest request) {
        lastRequest = request;
        if (paid) {
            listener.onDropInSuccess(new DropInResult(new PaymentMethodNonce(PAID_NONCE)));
        } else {
            listener.onDropInFailure(new Exception("User canceled DropIn."));
        }
    }
}
