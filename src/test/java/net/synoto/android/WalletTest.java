package net.synoto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import net.synoto.android.network.NodeParser;
import net.synoto.android.render.BrowserActivity;
import net.synoto.android.render.TicketMainActivity;
import net.synoto.android.singletons.NodeStoreHolder;
import net.synoto.android.state.AppState;
import net.synoto.android.voucher.DateUtils;

public class WalletTest extends AppTest {

    // The texts the wallet's tab at this position shows
    private List<String> tab(int position) {
        FragmentPagerAdapter tabs = (FragmentPagerAdapter) host.top(TicketMainActivity.class).viewPager.getAdapter();
        List<String> texts = new ArrayList<>();
        collect(tabs.getItem(position).getView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view.getVisibility() == View.VISIBLE && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    // A server date (UTC) this many minutes from now
    private static String at(int minutes) {
        return DateUtils.formatDate(new Date(DateUtils.now().getTime() + minutes * 60000L));
    }

    private static String voucher(String id, String fields) {
        return "{'ID':'" + id + "','ParentID':'q','Type':'Node.Voucher','Name':'" + id + "'" + fields + "}";
    }

    // The wallet opened on vouchers stored as FetchVouchers' answer stores them (nobody signed in)
    private void openWallet(boolean othersOnAnotherDevice, String... vouchers) {
        if (host == null) {
            host = new AppHost();
        }
        String answer = "[{'ID':'q','Type':'Node.QueryResult','Tags':{'Ticket.OtherVouchersAvailable':'"
                + (othersOnAnotherDevice ? 1 : 0) + "'}}," + String.join(",", vouchers) + "]";
        NodeStoreHolder.getInstance().saveTickets(NodeParser.parseNodes(answer.replace('\'', '"')), true);
        host.start(new Intent(RuntimeEnvironment.getApplication(), TicketMainActivity.class));
        host.settle();
    }

    @Test
    public void walletShowsAliceTicketsUnderTheirStates() {
        signIn().tap("All my tickets");
        assertTrue(server.lastRequest("Vendor/ClientSupport/FetchVouchers").get("header:c3-userauth").endsWith("|user-alice"));
        assertTrue(host.texts().containsAll(Arrays.asList("Active (1)", "Available (1)", "Expired (1)")));
        assertEquals(0, host.top(TicketMainActivity.class).viewPager.getCurrentItem());
        assertEquals("Day pass", tab(0).get(0));
        assertTrue(tab(0).get(1).startsWith("Valid until "));
        assertEquals(Arrays.asList("Airport single", "Valid"), tab(1));
        assertEquals("Airport return", tab(2).get(0));
        assertTrue(tab(2).get(1).startsWith("Expired "));
    }

    @Test
    public void ticketsAreSortedByExpiryTimeoutAndForcedExpiry() {
        String timeout = at(-1);
        // a forced expiry first: the tickets after it are sorted too
        openWallet(false, voucher("forced", ",'Expiry':'" + at(60) + "','ForceExpired':true"),
                voucher("unused", ""), voucher("running", ",'Expiry':'" + at(60) + "'"),
                voucher("ended", ",'Expiry':'" + at(-60) + "'"),
                voucher("timedOut", ",'Expiry':'" + at(60) + "','Tags':{'Ticket.Timeout':'" + timeout + "'}"),
                voucher("notYetTimedOut", ",'Tags':{'Ticket.Timeout':'" + at(60) + "'}"),
                voucher("unusedTimedOut", ",'Tags':{'Ticket.Timeout':'" + timeout + "'}"));
        assertTrue(host.texts().containsAll(Arrays.asList("Active (1)", "Available (2)", "Expired (4)")));
        assertEquals("running", tab(0).get(0));
        assertTrue(tab(1).containsAll(Arrays.asList("unused", "notYetTimedOut")));
        assertTrue(tab(2).containsAll(Arrays.asList("forced", "ended", "timedOut", "unusedTimedOut")));
        // a ticket timed out ends at its timeout, and the server is told so
        assertEquals(timeout, server.lastRequest("Northwind/ClientSupport/SetTicketExpiry_v2").get("todt"));
    }

    @Test
    public void activeTicketsAreListedByExpiry() {
        openWallet(false, voucher("later", ",'Expiry':'" + at(120) + "'"), voucher("sooner", ",'Expiry':'" + at(60) + "'"));
        assertEquals("sooner", tab(0).get(0));
        assertEquals("later", tab(0).get(2));
    }

    @Test
    public void aRecreatedWalletKeepsItsTabsWithEachTicketOnce() {
        openWallet(false, voucher("unused", ""), voucher("running", ",'Expiry':'" + at(60) + "'"));
        host.recreate();
        assertEquals(3, host.top(TicketMainActivity.class).viewPager.getAdapter().getCount());
        assertEquals("running", tab(0).get(0));
        assertEquals(2, tab(0).size());
        assertEquals(Arrays.asList("unused", "Valid"), tab(1));
    }

    @Test
    public void aWalletLeftWhileRefreshingRefreshesNoMore() {
        launch();
        // the server holds the answer to the wallet's first refresh until a page has opened over the wallet
        synchronized (server) {
            host.start(new Intent(RuntimeEnvironment.getApplication(), TicketMainActivity.class));
            host.start(new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class).putExtra("NodeID", "root"));
        }
        host.settle();
        server.reset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        host.settle();
        assertNull(server.lastRequest("Vendor/ClientSupport/FetchVouchers"));
    }

    @Test
    public void aPageFilteringToAVoucherTypeListsThatTypeOnly() {
        openWallet(false, voucher("bus", ",'Tags':{'Voucher.TypeID':'bus'}"), voucher("rail", ",'Tags':{'Voucher.TypeID':'rail'}"));
        NodeStoreHolder.getInstance().saveNodes(NodeParser.parseNodes(("[{'ID':'list','Type':'Node','Name':'Bus tickets'},"
                + "{'ID':'it','ParentID':'list','Type':'Node','IteratorType':'AvailableVouchers','Tags':{'Iterator.FilterToTypeID':'bus'}},"
                + "{'ID':'item','ParentID':'it','Type':'Node.FormControls.Label','Name':'javascript:voucher.Name'}]").replace('\'', '"')), false);
        host.start(new Intent(host.top(), BrowserActivity.class).putExtra("NodeID", "list"));
        host.settle();
        assertEquals(Arrays.asList("Bus tickets", "bus"), host.texts());
    }

    @Test
    public void ticketFetchNamesTheUnexpiredTicketsHeld() {
        openWallet(false, voucher("unused", ""), voucher("running", ",'Expiry':'" + at(60) + "'"),
                voucher("ended", ",'Expiry':'" + at(-60) + "'"));
        assertEquals("unused, running", server.lastRequest("Vendor/ClientSupport/FetchVouchers").get("unexpiredvoucherids"));
    }

    @Test
    public void emptyTabsSayWhyUnlessTicketsWaitOnAnotherDevice() {
        openWallet(false, voucher("unused", ""));
        assertEquals(Arrays.asList("You have no active tickets."), tab(0));
        assertEquals(Arrays.asList("You have no expired tickets."), tab(2));

        host.top().finish();
        host.settle();
        openWallet(true, voucher("unused", ""));
        assertEquals(Arrays.asList("Your tickets are on another device. Ask to move them here to use them on this one.",
                "Move my tickets to this device"), tab(0));
        assertEquals(Arrays.asList("You have no expired tickets."), tab(2));
    }

    @Test
    public void resetDownloadsEveryTicketAgain() {
        signIn().tap("All my tickets").tap("Airport single");
        // the stored tickets are lost (a later fetch only brings those changed since the last one), and a
        // voucher page missing its cells asks for a reset (AppState walletResetNeeded), done when the wallet shows again
        NodeStoreHolder.getInstance().removeVouchers();
        AppState.setWalletResetNeeded(true);
        host.back();
        assertFalse(AppState.isWalletResetNeeded());
        assertTrue(host.texts().containsAll(Arrays.asList("Active (1)", "Available (1)", "Expired (1)")));
    }
}
