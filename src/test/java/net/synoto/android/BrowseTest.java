package net.synoto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import java.util.Arrays;

import org.junit.Test;

import net.synoto.android.render.BrowserActivity;
import net.synoto.android.render.TicketMainActivity;
import net.synoto.android.singletons.ApiClientHolder;
import net.synoto.android.singletons.NodeStoreHolder;

public class BrowseTest extends AppTest {

    private static final String NODE_REQUEST = "Vendor/ClientSupport/GetNodesWithNode";

    private String page() {
        return host.top(BrowserActivity.class).currentNode.getId();
    }

    @Test
    public void tappingACellOpensItsPageBackClosesItAndAnUnknownPageGivesTheErrorDialog() {
        launch().tap("Buy tickets");
        assertEquals("shop.tickets", page());
        assertNotNull(server.lastRequest("shop/tickets"));
        assertTrue(host.texts().contains("Dublin Airport to the city, every 15 minutes"));
        host.back();
        assertEquals("root", page());
        assertEquals(1, host.activities().size());

        host.tap("Buy tickets").tap("Fare rules").tap("Lost property");
        assertEquals(Arrays.asList("Sorry", "Page not found: info.lost", "OK"), host.texts());
        host.tap("OK");
        assertNull(host.dialog());
        assertEquals("shop.rules", page());
        assertEquals(3, host.activities().size());
    }

    @Test
    public void aRestoredCellWhoseNodeIsNoLongerStoredDoesNothingWhenTapped() {
        launch();
        NodeStoreHolder.getInstance().removeNodeById("home-info");
        host.recreate();
        for (Fragment cell : host.top(BrowserActivity.class).getSupportFragmentManager().getFragments()) {
            if (cell.getArguments() != null && "home-info".equals(cell.getArguments().getString("NodeID"))) {
                cell.getView().performClick();
            }
        }
        host.settle();
        assertEquals("root", page());
        assertEquals(1, host.activities().size());
    }

    @Test
    public void anAnswersFormValueIsPostedNextAndNavigateBackClosesAsManyPagesAsItSays() {
        launch().tap("Buy tickets").tap("Take the 702");
        assertEquals("Route 702 chosen", toast());
        assertEquals("tickets-route=route-700", server.lastRequest("Workflows/HandleEventWithNode").get("c3-controlvals"));
        host.tap("Fare rules");
        assertEquals("tickets-route=route-702", server.lastRequest("Workflows/HandleEventWithNode").get("c3-controlvals"));

        // Back 2 from rules > refunds closes both; Back 1 from the tickets page closes it alone
        host.tap("Refunds").tap("Done");
        assertEquals("shop.tickets", page());
        assertEquals(2, host.activities().size());
        host.tap("Back");
        assertEquals("root", page());
        assertEquals(1, host.activities().size());
    }

    @Test
    public void aStoredPageOpensWithoutARequestUntilAnAnswerForcesItsExpiry() {
        launch().tap("Buy tickets").tap("Fare rules").tap("Refunds");
        assertEquals("rules-refunds", page());
        assertNull(server.lastRequest(NODE_REQUEST));
        host.tap("Check for changes");
        assertEquals("Refund rules will be checked", toast());
        host.back().tap("Refunds");
        assertEquals("rules-refunds", page());
        assertTrue(server.lastRequest(NODE_REQUEST).get("Node").contains("rules-refunds"));
    }

    @Test
    public void replaceRootStartsAfreshOnTheNewRoot() {
        launch().tap("Buy tickets").tap("Fare rules").tap("Start again");
        assertEquals(1, host.activities().size());
        assertEquals("root", page());
        assertTrue(host.top(BrowserActivity.class).isRootScreen());
        assertTrue(host.texts().contains("Buy tickets"));
        // The store was cleared: the pages seen before are fetched again
        assertNull(NodeStoreHolder.getInstance().getNode("tickets-single"));
        assertEquals("root", ApiClientHolder.getInstance().getString("BrandContent"));
    }

    @Test
    public void linksLeadToTheBrowserOrTheTicketWalletOnceSignedIn() {
        launch().tap("About Aircoach");
        Intent browser = host.externalIntents.get(0);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.aircoach.ie/", browser.getDataString());
        assertEquals(1, host.activities().size());

        // internal://app/tickets_activelist: nothing while signed out, the wallet's active tab once signed in
        host.tap("My tickets");
        assertEquals(1, host.activities().size());
        host.tap("My trips").tap("Sign in").tap("All my tickets");
        assertEquals("active", host.top(TicketMainActivity.class).getIntent().getStringExtra("DEFAULT_TAB"));
    }
}
