package net.synoto.android.payment;

import com.braintreepayments.api.DropInClient;
import com.braintreepayments.api.DropInListener;
import com.braintreepayments.api.DropInRequest;
import com.braintreepayments.api.DropInResult;
import com.braintreepayments.api.ThreeDSecureRequest;

import java.util.Locale;

import net.synoto.android.model.ContentNode;
import timber.log.Timber;

/**
 * Pays the payment node (extra NodeID) with the Braintree drop-in and posts its nonce with the node's click.
 */
public class VZeroPickerActivity extends PaymentPickerActivity implements DropInListener {

    @Override
    void pay(ContentNode node) {
        ThreeDSecureRequest threeDSecureRequest = new ThreeDSecureRequest();
        threeDSecureRequest.setAmount(String.format(Locale.US, "%.2f", node.getTotal()));
        DropInRequest dropInRequest = new DropInRequest();
        dropInRequest.setThreeDSecureRequest(threeDSecureRequest);

        DropInClient dropInClient = new DropInClient(this, node.getClientToken());
        dropInClient.setListener(this);
        dropInClient.launchDropIn(dropInRequest);
    }

    @Override
    public void onDropInSuccess(DropInResult dropInResult) {
        paid(dropInResult.getPaymentMethodNonce().getString());
    }

    @Override
    public void onDropInFailure(Exception error) {
        Timber.d("Payment not made: %s", error.getMessage());
        notPaid();
    }
}
