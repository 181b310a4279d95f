package net.synoto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Spinner;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import net.synoto.android.network.NodeParser;
import net.synoto.android.render.BrowserActivity;
import net.synoto.android.render.TicketMainActivity;
import net.synoto.android.singletons.ApiClientHolder;
import net.synoto.android.state.AppState;

public class SignInTest extends AppTest {

    private static String authHeader() {
        return ApiClientHolder.getInstance().getString("AuthHeader");
    }

    private static boolean secure(BrowserActivity page) {
        return (page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    // The form's dropdowns, account and PIN, set to the options at these positions
    private void choose(int account, int pin) {
        List<Spinner> spinners = new ArrayList<>();
        collect(host.top().getWindow().getDecorView(), spinners);
        spinners.get(0).setSelection(account);
        spinners.get(1).setSelection(pin);
        host.settle();
    }

    private static void collect(View view, List<Spinner> spinners) {
        if (view instanceof Spinner) {
            spinners.add((Spinner) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), spinners);
            }
        }
    }

    @Test
    public void aPageThatNeedsSignInLeadsToTheFormThenToThePage() {
        launch();
        assertTrue(secure(host.top(BrowserActivity.class)));
        host.tap("My trips");
        assertEquals("login_root", host.top(BrowserActivity.class).currentNode.getId());
        assertTrue(host.texts().containsAll(Arrays.asList("Choose your account and PIN", "Alice Byrne", "1234", "Sign in")));

        host.tap("Sign in");
        assertEquals("You have been logged in.", toast());
        BrowserActivity page = host.top(BrowserActivity.class);
        assertEquals("account.trips", page.currentNode.getId());
        assertEquals(2, host.activities().size());
        // The server knew alice by the header the app kept from the sign-in answer, sent with the page's request
        assertTrue(host.texts().contains("Hello Alice Byrne"));
        assertTrue(authHeader().endsWith("|user-alice"));
        assertEquals(authHeader(), server.lastRequest("account/trips").get("header:c3-userauth"));
        // Alice's account allows screenshots: the pages opened now are not secure
        assertFalse(secure(page));
    }

    @Test
    public void aPageAskedBeforeSignInThatReplacesTheRootLeavesNoScreenBelowIt() {
        launch().tap("Buy tickets").tap("Fare rules").tap("Welcome back").tap("Sign in");
        assertEquals(1, host.activities().size());
        assertEquals("account.home", host.top(BrowserActivity.class).currentNode.getId());
    }

    @Test
    public void aPageAskedBeforeSignInThatLogsOutOpensOnce() {
        launch().tap("Buy tickets").tap("Fare rules").tap("Sign out everywhere");
        ShadowToast.reset();
        host.tap("Sign in");
        // signed in, then out once: one screen for the page
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(1, host.activities().stream().filter(a -> "account.close".equals(a.getIntent().getStringExtra("NodeID"))).count());
    }

    @Test
    public void aWrongPinIsRefusedAndTheFormStays() {
        launch().tap("My trips");
        choose(0, 2);
        host.tap("Sign in");
        String posted = server.lastRequest("Workflows/HandleEventWithNode").get("c3-controlvals");
        assertTrue(posted, posted.contains("login-account=alice") && posted.contains("login-pin=0000"));
        assertEquals(Arrays.asList("Sorry", "Wrong account or PIN", "OK"), host.texts());
        host.tap("OK");
        assertEquals("", authHeader());
        assertEquals("login_root", host.top(BrowserActivity.class).currentNode.getId());

        // bob's PIN with alice's account is wrong too; bob's own account then leads to the page asked for
        choose(0, 1);
        host.tap("Sign in");
        assertEquals("Wrong account or PIN", host.texts().get(1));
        host.tap("OK");
        choose(1, 1);
        host.tap("Sign in");
        assertEquals("account.trips", host.top(BrowserActivity.class).currentNode.getId());
        assertTrue(host.texts().contains("Hello Bob Walsh"));
        assertTrue(authHeader().endsWith("|user-bob"));
    }

    @Test
    public void signingOutForgetsTheHeader() {
        signIn();
        shadowOf(host.top()).clickMenuItem(1); // My account
        host.settle();
        assertTrue(host.texts().contains("Signed in as Alice Byrne"));
        host.tap("Sign out");
        // The server's answer resets the session: the app drops the header
        assertTrue(ShadowToast.showedToast("You have been logged out."));
        assertEquals("You are signed out", toast());
        assertEquals("", authHeader());

        // and goes home
        assertTrue(host.top(BrowserActivity.class).isRootScreen());
        host.tap("My trips");
        assertEquals("", server.lastRequest("account/trips").get("header:c3-userauth"));
        assertEquals("login_root", host.top(BrowserActivity.class).currentNode.getId());
    }

    @Test
    public void theTicketsMenuSignsInThenOpensTheWallet() {
        launch();
        shadowOf(host.top()).clickMenuItem(3); // Tickets and vouchers
        host.settle();
        assertEquals("login_root", host.top(BrowserActivity.class).currentNode.getId());
        host.tap("Sign in");
        assertTrue(host.top() instanceof TicketMainActivity);
        assertTrue(host.activities().get(1) instanceof BrowserActivity && ((BrowserActivity) host.activities().get(1)).isRootScreen());
        assertEquals(authHeader(), server.lastRequest("Vendor/ClientSupport/FetchVouchers").get("header:c3-userauth"));
    }

    @Test
    public void theUserAnswerKeepsItsSignedHeader() throws Exception {
        launch();
        String answer = "[{\"ID\":\"user-7\",\"Type\":\"Node.Internal.User\",\"AuthToken\":\"tok\",\"Tags\":{\"ClientConfig.AllowScreengrabs\":\"%s\"}}]";
        NodeParser.parseNodes(String.format(answer, "1"));
        String hash = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest("user-7tok".getBytes("US-ASCII"))));
        assertEquals(hash + "|user-7", authHeader());
        assertTrue(AppState.isAllowScreengrabs());
        NodeParser.parseNodes(String.format(answer, "0"));
        assertFalse(AppState.isAllowScreengrabs());

        // Only an answer whose root is the user signs in
        ApiClientHolder.getInstance().removePreference("AuthHeader");
        NodeParser.parseNodes("[{\"ID\":\"page\",\"Type\":\"Node\"}," + String.format(answer, "1").substring(1));
        assertEquals("", authHeader());
    }
}
