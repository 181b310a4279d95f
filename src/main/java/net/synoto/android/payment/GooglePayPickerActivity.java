package net.synoto.android.payment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

import net.synoto.android.model.ContentNode;
import timber.log.Timber;

/**
 * Pays the payment node (extra NodeID) with Google Pay and posts its token with the node's click.
 * The node's ParametersJSON is the gateway's tokenization parameters.
 */
public class GooglePayPickerActivity extends PaymentPickerActivity implements OnCompleteListener<PaymentData> {

    @Override
    void pay(ContentNode node) {
        String request = "{\"apiVersion\":2,\"apiVersionMinor\":0,\"allowedPaymentMethods\":[{\"type\":\"CARD\","
                + "\"parameters\":{\"allowedAuthMethods\":[\"PAN_ONLY\",\"CRYPTOGRAM_3DS\"],\"allowedCardNetworks\":[\"MASTERCARD\",\"VISA\"]},"
                + "\"tokenizationSpecification\":{\"type\":\"PAYMENT_GATEWAY\",\"parameters\":" + node.getParametersJson() + "}}],"
                + "\"merchantInfo\":{\"merchantName\":" + JSONObject.quote(node.getMerchant()) + "},"
                + "\"transactionInfo\":{\"totalPriceStatus\":\"FINAL\",\"totalPrice\":\"" + String.format(Locale.US, "%.2f", node.getTotal())
                + "\",\"currencyCode\":" + JSONObject.quote(node.getCurrencyCode()) + "}}";

        Wallet.WalletOptions options = new Wallet.WalletOptions.Builder()
                .setEnvironment(node.isSandbox() ? WalletConstants.ENVIRONMENT_TEST : WalletConstants.ENVIRONMENT_PRODUCTION)
                .build();
        PaymentsClient paymentsClient = Wallet.getPaymentsClient(this, options);
        paymentsClient.loadPaymentData(PaymentDataRequest.fromJson(request)).addOnCompleteListener(this, this);
    }

    @Override
    public void onComplete(Task<PaymentData> task) {
        String token = null;
        if (task.isSuccessful()) {
            try {
                token = new JSONObject(task.getResult().toJson()).getJSONObject("paymentMethodData")
                        .getJSONObject("tokenizationData").getString("token");
            } catch (JSONException e) {
                Timber.e("Failed to read the payment token: %s", e.getLocalizedMessage());
            }
        }

        if (token == null) {
            notPaid();
        } else {
            paid(token);
        }
    }
}
