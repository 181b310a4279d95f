// Stand-in for the Google Pay billing service (Play services wallet): the answer PaymentsClient gives when
// a test's own call set it paid.
package com.google.android.gms.wallet;

public class PaymentData {
    private final String json;

    PaymentData(String json) {
        this.json = json;
    }

    public String toJson() {
        return json;
    }
}
