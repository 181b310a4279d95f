package net.synoto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Spinner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import net.synoto.android.javascript.JsEngineHelper;
import net.synoto.android.model.ContentNode;
import net.synoto.android.network.NodeParser;
import net.synoto.android.render.TicketMainActivity;
import net.synoto.android.security.VoucherClockCheck;
import net.synoto.android.singletons.NodeStoreHolder;
import net.synoto.android.state.AppState;
import net.synoto.android.voucher.DateUtils;
import net.synoto.android.voucher.VoucherUtils;

public class ActivationTest extends AppTest {

    private static final String EXPIRY_SENT = "Northwind/ClientSupport/SetTicketExpiry_v2";

    private static long minutesFromNow(Date serverDate) {
        return Math.round((serverDate.getTime() - DateUtils.now().getTime()) / 60000.0);
    }

    private static String at(long minutes) {
        return DateUtils.formatDate(new Date(DateUtils.now().getTime() + minutes * 60000));
    }

    private static String voucher(String id, String autoActivate, String fields) {
        return "{'ID':'" + id + "','ParentID':'q','Type':'Node.Voucher','Lifetime':90" + fields
                + (autoActivate == null ? "" : ",'Tags':{'Ticket.AutoActivate':'" + autoActivate + "'}") + "}";
    }

    // Sets the sign-in form's dropdown now showing this text to the option at this position
    private void choose(String shown, int position) {
        ((Spinner) AppHost.find(host.top().getWindow().getDecorView(), shown, new ArrayList<>()).get(0).getParent()).setSelection(position);
    }

    @Test
    public void activatingAnAvailableTicketAsksThenTellsTheServer() {
        signIn().tap("All my tickets").tap("Airport single");
        assertEquals(Arrays.asList("Airport single", "Activate now"), host.texts());
        host.tap("Activate now");
        assertEquals("Are you sure?", host.texts().get(0));
        assertTrue(host.texts().get(1).startsWith("If you activate this ticket now, it will expire in 1 Hour, 30 Minutes at "));
        host.tap("Cancel");
        assertNull(server.lastRequest(EXPIRY_SENT));

        host.back().tap("Airport single").tap("Activate now").tap("OK");
        Map<String, String> told = server.lastRequest(EXPIRY_SENT);
        assertEquals("v-alice-single", told.get("ticketid"));
        Date expiry = DateUtils.parse(told.get("todt"));
        assertEquals(90, Math.round((expiry.getTime() - DateUtils.parse(told.get("activateddt")).getTime()) / 60000.0));
        assertTrue(AppState.getCacheMap().isEmpty());
        // the page now shows the active ticket, until its expiry
        List<String> page = host.texts();
        assertFalse(page.contains("Activate now"));
        assertTrue(page.get(page.size() - 1).endsWith(" at " + new SimpleDateFormat("HH:mm").format(DateUtils.toLocalTime(expiry))));
        host.back();
        assertTrue(host.texts().containsAll(Arrays.asList("Active (2)", "Available (0)", "You have no tickets waiting to be activated.")));
    }

    @Test
    public void aScriptActivatesTheTicketShownWithItsCodeFields() {
        signIn().tap("All my tickets").tap("Airport single");
        new JsEngineHelper().executeScript("activateVoucher('{\"Ticket_Zone\": 2, \"Ticket_Gate\": {\"Stand\": 4}}')");
        host.settle();
        Map<String, String> told = server.lastRequest(EXPIRY_SENT);
        assertEquals("v-alice-single", told.get("ticketid"));
        assertEquals("2", told.get("Ticket_Zone"));
        assertEquals("{\"Stand\":4}", told.get("Ticket_Gate"));
    }

    @Test
    public void aTicketPastItsAutoActivationIsActivatedWhenTicketsArrive() {
        launch().tap("My trips");
        choose("Alice Byrne", 1);
        choose("1234", 1);
        host.settle().tap("Sign in").tap("Check for new tickets");
        assertEquals("Your Airport single ticket has been activated automatically.", toast());
        Map<String, String> told = server.lastRequest(EXPIRY_SENT);
        assertEquals("v-bob-auto", told.get("ticketid"));
        assertEquals("Auto activation", told.get("Ticket_ExpiryReason"));
        assertEquals(90, minutesFromNow(DateUtils.parse(told.get("todt"))));
        // the wallet opens on the active tickets
        assertEquals(0, host.top(TicketMainActivity.class).viewPager.getCurrentItem());
        assertTrue(host.texts().contains("Active (2)"));
    }

    @Test
    public void activatingATicketPastItsTimeoutSaysItHasExpired() {
        signIn().tap("All my tickets").tap("Airport single");
        // the ticket's timeout passes while its page shows (a day back: the timeout is read in the device's zone)
        NodeStoreHolder.getInstance().getNode("v-alice-single").putTag("Ticket.Timeout", at(-24 * 60));
        host.tap("Activate now").tap("OK");
        assertEquals(Arrays.asList("Sorry", "This ticket has expired.", "OK"), host.texts());
        host.tap("OK");
        assertTrue(host.top() instanceof TicketMainActivity);
    }

    @Test
    public void aTicketOfAGroupWaitsForTheEarlierOneToBeActivated() {
        host = new AppHost();
        String group = ",'Tags':{'Ticket.InstanceParent':'p','Ticket.Instance.EnforceActivationOrder':'1','Ticket.Instance':'%d'}";
        String answer = "[{'ID':'q','Type':'Node.QueryResult'}," + voucher("second", null, String.format(group, 2)) + ","
                + voucher("third", null, String.format(group, 3)) + "]";
        NodeStoreHolder.getInstance().saveTickets(NodeParser.parseNodes(answer.replace('\'', '"')), true);
        ContentNode third = NodeStoreHolder.getInstance().getNode("third");
        assertFalse(VoucherUtils.getActivationPrompt(third).canActivate);
        ContentNode second = NodeStoreHolder.getInstance().getNode("second");
        second.setExpiry(DateUtils.parse(at(90)));
        NodeStoreHolder.getInstance().saveNode(second, true);
        assertTrue(VoucherUtils.getActivationPrompt(third).canActivate);
    }

    @Test
    public void anActiveTicketWhoseTimeRunsOutShowsExpired() {
        signIn().tap("All my tickets").tap("Day pass");
        assertTrue(host.texts().contains("Seconds"));
        // the countdown's next tick finds the expiry passed
        NodeStoreHolder.getInstance().getNode("v-alice-daypass").getExpiry().setTime(DateUtils.now().getTime() - 1000);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        host.settle();
        List<String> page = host.texts();
        assertEquals(Arrays.asList("Day pass", "Expired"), page.subList(0, 2));
        assertEquals(3, page.size());
    }

    @Test
    public void aClockSetBackExpiresTheTicketShown() {
        signIn().tap("All my tickets");
        // the app last saw the day pass an hour from now: the clock has been put back since
        AppState.getLastSeenTimes().put("v-alice-daypass", new Date(DateUtils.now().getTime() + 3600000));
        host.tap("Day pass");
        assertEquals(Arrays.asList("Sorry", "The clock on this device was set back, so this ticket has expired.", "OK"), host.texts());
        Map<String, String> told = server.lastRequest(EXPIRY_SENT);
        assertEquals("v-alice-daypass", told.get("ticketid"));
        assertEquals("Clock Tampering", told.get("Ticket_ExpiryReason"));
        assertEquals(0, minutesFromNow(DateUtils.parse(told.get("todt"))));
        host.tap("OK");
        assertEquals(Arrays.asList("Day pass", "Expired"), host.texts().subList(0, 2));
        host.back();
        assertTrue(host.texts().containsAll(Arrays.asList("Active (0)", "Available (1)", "Expired (2)")));
    }

    @Test
    public void clockCheckAllowsAMinuteAndKeepsAForcedExpiry() {
        signIn().tap("All my tickets");
        assertFalse(VoucherClockCheck.checkVoucherClockFraud(host.top(), "no-such-ticket"));
        AppState.getLastSeenTimes().put("v-alice-daypass", new Date(DateUtils.now().getTime() + 30000));
        assertFalse(VoucherClockCheck.checkVoucherClockFraud(host.top(), "v-alice-daypass"));
        ContentNode pass = NodeStoreHolder.getInstance().getNode("v-alice-daypass");
        assertEquals(0, minutesFromNow(pass.getStartTime()));
        assertEquals(pass.getStartTime(), AppState.getLastSeenTimes().get("v-alice-daypass"));

        AppState.getLastSeenTimes().put("v-alice-daypass", new Date(DateUtils.now().getTime() + 120000));
        pass.setStartTime(new Date(0));
        assertTrue(VoucherClockCheck.checkVoucherClockFraud(host.top(), "v-alice-daypass"));
        assertTrue(pass.isForceExpired());
        assertEquals(0, minutesFromNow(pass.getExpiry()));
        // a forced expiry stays with the clock right again
        pass.setExpiry(DateUtils.parse(at(60)));
        assertTrue(VoucherClockCheck.checkVoucherClockFraud(host.top(), "v-alice-daypass"));
        assertEquals(0, minutesFromNow(pass.getExpiry()));
    }

    // A ticket activated now by VoucherUtils.activateTicket: lifetime, its units and tags
    private static Date activate(String fields) {
        ContentNode node = NodeParser.parseNodes(("[{'ID':'t','Type':'Node.Voucher'," + fields + "}]").replace('\'', '"')).get(0);
        VoucherUtils.activateTicket(RuntimeEnvironment.getApplication(), node, new java.util.HashMap<>(), false);
        return node.getExpiry();
    }

    @Test
    public void expiryIsTheLifetimeInMinutesOrCalendarMonthsRoundedDown() {
        host = new AppHost();
        assertEquals(90, minutesFromNow(activate("'Lifetime':90,'LifetimeUnits':'Minutes'")));
        assertEquals(45, minutesFromNow(activate("'Lifetime':45")));
        Calendar month = Calendar.getInstance();
        month.setTime(DateUtils.now());
        month.add(Calendar.MONTH, 1);
        assertEquals(0, Math.round((activate("'Lifetime':1,'LifetimeUnits':'CalendarMonths'").getTime()
                - month.getTimeInMillis()) / 60000.0));
        // a day ticket rounded down to a time of day ends at its next one
        SimpleDateFormat local = new SimpleDateFormat("HH:mm");
        String soon = local.format(new Date(System.currentTimeMillis() + 2 * 3600000));
        String earlier = local.format(new Date(System.currentTimeMillis() - 2 * 3600000));
        assertEquals(120, minutesFromNow(activate("'Lifetime':1440,'Tags':{'Ticket.RoundExpiryDownToTime':'" + soon + "'}")));
        assertEquals(1320, minutesFromNow(activate("'Lifetime':1440,'Tags':{'Ticket.RoundExpiryDownToTime':'" + earlier + "'}")));
    }

    @Test
    public void autoActivationTakesEachTicketPastItsTimeAndNotYetActive() {
        host = new AppHost();
        String ago = at(-5);
        String answer = "[{'ID':'q','Type':'Node.QueryResult'}," + String.join(",", voucher("plain", null, ""),
                voucher("due", ago, ""), voucher("later", at(5), ""), voucher("used", ago, ",'Expiry':'" + at(30) + "'"),
                voucher("due2", ago, "")) + "]";
        NodeStoreHolder.getInstance().saveTickets(NodeParser.parseNodes(answer.replace('\'', '"')), true);
        assertEquals("2 tickets have been activated automatically.", VoucherUtils.autoActivateTickets());
        host.settle();
        Map<String, String> told = server.lastRequest(EXPIRY_SENT);
        assertTrue(told.get("ticketid").startsWith("due"));
        assertEquals(90, minutesFromNow(DateUtils.parse(told.get("todt"))));
    }
}
