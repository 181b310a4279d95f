// Stand-in for the Google Pay billing service (Play services wallet): no payment sheet; it answers unpaid
// (the user cancelled) unless a test's own call sets it paid with setPaid(true), and then gives the
// TEST-environment token of Google's "example" gateway.
package com.google.android.gms.wallet;

import com.google.android.gms.tasks.Task;

public class PaymentsClient {
    public static final String PAID_TOKEN = "examplePaymentMethodToken";

    private static boolean paid = false;
    private static PaymentDataRequest lastRequest;

    public static void setPaid(boolean paid) {
        PaymentsClient.paid = paid;
    }

    public static PaymentDataRequest getLastRequest() {
        return lastRequest;
    }

    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        lastRequest = request;
        return new Task<>(paid ? new PaymentData("{\"paymentMethodData\":{\"type\":\"CARD\",\"tokenizationData\":"
                + "{\"type\":\"PAYMENT_GATEWAY\",\"token\":\"" + PAID_TOKEN + "\"}}}") : null);
    }
}
