package net.synoto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import net.synoto.android.payment.WebPaymentActivity;
import net.synoto.android.render.BrowserActivity;
import uk.co.aircoach.mobile.R;

public class BasketTest extends AppTest {

    @Test
    public void itemsAddedShowInTheBarAndCheckoutPostsTheBucket() {
        signIn().back().tap("Buy tickets");
        host.tap("+");                      // the Single's count: 2
        host.tap("ADD 1 TO YOUR BASKET");   // the Return's button: one Return
        host.tap("ADD 2 TO YOUR BASKET");   // two Singles
        assertEquals("Your item has been added to your basket.", toast());
        assertTrue(host.texts().containsAll(Arrays.asList("3 item(s)", "£30.00")));
        assertFalse(host.texts().contains("ADD 2 TO YOUR BASKET"));

        host.tap("Complete");
        Map<String, String> checkout = server.lastRequest("Workflows/HandleEvent");
        assertEquals("Checkout", checkout.get("Event"));
        assertEquals("basket", checkout.get("ControlNodeID"));
        String bucket = URLDecoder.decode(checkout.get("c3-bucket-basket"), StandardCharsets.UTF_8);
        assertEquals(2, bucket.split("OriginalID=\"tickets-single\"", -1).length - 1);
        assertEquals(1, bucket.split("OriginalID=\"tickets-return\"", -1).length - 1);
        // The server's answer, the payment link, opens the payment screen
        assertTrue(host.top() instanceof WebPaymentActivity);
    }

    @Test
    public void aPostedItemsOptionKeepsItsOwnFieldsAndTags() {
        launch().tap("Buy tickets").tap("Airport pass").tap("Add to basket");
        host.tap("Complete");
        String bucket = URLDecoder.decode(server.lastRequest("Workflows/HandleEvent").get("c3-bucket-basket"), StandardCharsets.UTF_8);
        assertTrue(bucket.contains("<Node AliasContext=\"fare\" "));
        assertTrue(bucket.contains("<Name>Fare</Name><Tags><Tag key=\"Fare.Rule\">passenger</Tag></Tags><Children>"));
    }

    @Test
    public void itemsAreRemovedFromTheBasketPage() {
        launch().tap("Buy tickets").tap("+").tap("ADD 2 TO YOUR BASKET").tap("View basket");
        assertEquals(Arrays.asList("Your basket", "In your basket", "Single", "€8.00", "Single", "€8.00"), host.texts().subList(0, 6));

        removeFirstItem();
        assertEquals(Arrays.asList("In your basket", "Single", "€8.00", "Google Pay"), host.texts().subList(1, 5));
        assertTrue(host.texts().containsAll(Arrays.asList("1 item(s)", "£8.00")));

        // The last one gone, the basket page closes
        removeFirstItem();
        assertEquals("shop.tickets", host.top(BrowserActivity.class).currentNode.getId());
        assertTrue(host.texts().containsAll(Arrays.asList("0 item(s)", "£0.00")));
    }

    private void removeFirstItem() {
        host.top().findViewById(R.id.right_icon).performClick();
        host.settle();
        assertEquals("Remove this item from your basket?", host.texts().get(1));
        host.tap("OK");
    }

    @Test
    public void dynamicBasketTotalsThePickedBagsAndPostsItsClick() {
        launch().tap("Buy tickets");
        View plus = host.top().findViewById(R.id.plus_quantity_picker);
        plus.performClick();
        plus.performClick();
        host.settle();
        assertTrue(host.texts().containsAll(Arrays.asList("2 tickets", "€10.00")));

        host.tap("Pay for bags");
        Map<String, String> click = server.lastRequest("Workflows/HandleEventWithNode");
        assertEquals("Click", click.get("Event"));
        assertTrue(URLDecoder.decode(click.get("Node"), StandardCharsets.UTF_8).contains("ID=\"tickets-extras\""));
    }

    @Test
    public void basketRulesEmptyNotCheckedOutFaresByPassengerAtMostTenItems() {
        // An empty basket isn't sent
        launch().tap("Buy tickets").tap("Complete");
        assertNull(server.lastRequest("Workflows/HandleEvent"));

        // Each item keeps its own passenger's fare: 10 + 4 (adult), 10 + 1 (child)
        host.tap("Airport pass").tap("Add to basket");
        host.tap("Airport pass");
        View child = AppHost.find(host.top().getWindow().getDecorView(), "Child", new ArrayList<>()).get(0);
        ((ViewGroup) child.getParent()).getChildAt(1).performClick();
        host.tap("Add to basket");
        assertTrue(host.texts().containsAll(Arrays.asList("2 item(s)", "£25.00")));

        // 2 + 9 is past the most the basket holds: nothing added, the page stays with the warning
        host.tap("Airport pass");
        for (int i = 0; i < 8; i++) {
            host.tap("One more");
        }
        host.tap("Add to basket");
        assertTrue(host.texts().containsAll(Arrays.asList("You can have at most 10 items in your basket.", "2 item(s)", "£25.00")));
        // One less: 2 + 8 adults (each add resets the passenger choice)
        host.tap("One less").tap("Add to basket");
        assertTrue(host.texts().containsAll(Arrays.asList("10 item(s)", "£137.00")));
    }
}
