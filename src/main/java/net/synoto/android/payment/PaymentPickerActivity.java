package net.synoto.android.payment;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import net.synoto.android.browser.NavigationEngine;
import net.synoto.android.model.ContentNode;
import net.synoto.android.singletons.MenuRegistryHolder;
import net.synoto.android.singletons.NodeStoreHolder;
import net.synoto.android.state.AppState;
import timber.log.Timber;

/**
 * A provider's picker for the payment node (extra NodeID): on the activity stack while it shows;
 * a payment's token goes to the server with the node's click, a payment not made takes the user back.
 */
abstract class PaymentPickerActivity extends AppCompatActivity {

    private String nodeId;

    /** Asks the provider to pay the node. */
    abstract void pay(ContentNode node);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppState.getActivityStack().push(this);

        nodeId = getIntent().getStringExtra("NodeID");
        ContentNode node = NodeStoreHolder.getInstance().getNode(nodeId);
        Timber.d("Paying %.2f through %s", node.getTotal(), node.getProvider());
        pay(node);
    }

    void paid(String token) {
        // The server's answer closes this screen (ClientAction.Navigate.Back)
        AppState.setPaymentToken(token);
        AppState.putFormControlValue(nodeId, token);
        new NavigationEngine(this).postback(nodeId);
    }

    void notPaid() {
        Toast.makeText(this, MenuRegistryHolder.getInstance().getText("PaymentCancelled"), Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppState.getActivityStack().remove(this);
    }
}
