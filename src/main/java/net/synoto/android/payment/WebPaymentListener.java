package net.synoto.android.payment;

import net.synoto.android.models.WebPaymentResult;

/**
 * Told the outcome of a web payment by PaymentWebFragment.
 */
public interface WebPaymentListener {
    void onPaymentResult(WebPaymentResult result);
}
