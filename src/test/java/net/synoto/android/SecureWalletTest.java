package net.synoto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import net.synoto.android.singletons.SessionHolder;
import uk.co.aircoach.mobile.R;

public class SecureWalletTest extends AppTest {

    @Test
    public void cardAddedByTheFormIsListedPickedAndRemoved() {
        launch();
        SessionHolder.getInstance().addWalletItem("Leap card", "TravelCard", "{\"desc\":\"Leap card\",\"type\":\"TravelCard\"}");
        host.tap("Payment cards");
        picker().setSelection(1);
        host.settle();
        // "Add new" asks for the addition form of the picker's type; its button's answer holds ClientAction.Wallet.Add
        assertEquals("PaymentCard", server.lastRequest("ep/vendor/get-wallet-addition-form").get("type"));
        host.tap("Add card");
        assertEquals("Card added", toast());
        // Back on the cards page: only the items of its type
        assertEquals(Arrays.asList("Please select", "Add new", "Visa ending 4242"), items());
        assertEquals(3, picker().getCount());
        picker().setSelection(2);
        host.settle();
        // The picked card's JSON goes with the next event; this answer's ClientAction.Wallet.Remove deletes it
        host.tap("Remove the test card");
        assertTrue(server.lastRequest("Workflows/HandleEventWithNode").get("c3-controlvals").contains("tok_4242"));
        host.back().tap("Payment cards");
        assertEquals(Arrays.asList("Please select", "Add new"), items());
    }

    private Spinner picker() {
        return host.top().findViewById(R.id.spinner_dropdown_list);
    }

    private List<Object> items() {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < picker().getAdapter().getCount(); i++) {
            items.add(picker().getAdapter().getItem(i));
        }
        return items;
    }
}
