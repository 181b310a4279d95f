package net.synoto.android.payment;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.braintreepayments.api.DropInClient;
import com.braintreepayments.api.DropInListener;
import com.braintreepayments.api.DropInRequest;
import com.braintreepayments.api.DropInResult;
import com.braintreepayments.api.ThreeDSecureRequest;

import java.util.Locale;

import net.synoto.android.browser.NavigationEngine;
import net.synoto.android.model.ContentNode;
import net.synoto.android.singletons.MenuRegistryHolder;
import net.synoto.android.singletons.NodeStoreHolder;
import net.synoto.android.state.AppState;
import timber.log.Timber;

/**
 * Pays the payment node (extra NodeID) with the Braintree drop-in and posts its nonce with the node's click.
 */
public class VZeroPickerActivity extends AppCompatActivity implements DropInListener {

    private String nodeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppState.getActivityStack().push(this);

        nodeId = getIntent().getStringExtra("NodeID");
        ContentNode node = NodeStoreHolder.getInstance().getNode(nodeId);
        Timber.d("Paying %.2f through %s", node.getTotal(), node.getProvider());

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
        String token = dropInResult.getPaymentMethodNonce().getString();
        AppState.setPaymentToken(token);
        AppState.putTranslation(nodeId, token);
        new NavigationEngine(this).postback(nodeId);
    }

    @Override
    public void onDropInFailure(Exception error) {
        Timber.d("Payment not made: %s", error.getMessage());
        Toast.makeText(this, MenuRegistryHolder.getInstance().getText("PaymentCancelled"), Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppState.getActivityStack().pop();
    }
}
