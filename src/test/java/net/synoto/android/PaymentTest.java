package net.synoto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.braintreepayments.api.DropInClient;
import com.google.android.gms.wallet.PaymentsClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

import coreserver.CoreServer;
import net.synoto.android.payment.WebPaymentActivity;
import net.synoto.android.render.BrowserActivity;
import uk.co.aircoach.mobile.R;

public class PaymentTest extends AppTest {

    @After
    public void unpaid() {
        PaymentsClient.setPaid(false);
        DropInClient.setPaid(false);
    }

    /** Loads the payment page as the WebView would, and hands the page it leads to (the result page) to its client. */
    private void finishWebPayment() throws IOException {
        WebView web = host.top(WebPaymentActivity.class).findViewById(R.id.payment_window);
        String page;
        try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher result = Pattern.compile("url=([^\"]+)").matcher(page);
        assertTrue(result.find());
        pageFinished(result.group(1));
    }

    /** Tells the payment page's WebView client that the page at the URL finished loading. */
    private void pageFinished(String url) {
        WebView web = host.top(WebPaymentActivity.class).findViewById(R.id.payment_window);
        web.getWebViewClient().onPageFinished(web, url);
        host.settle();
    }

    private String webPaymentPosted() {
        return server.lastRequest("Vendor/ClientSupport/GetNodesWithNode").get("webpay-result");
    }

    @Test
    public void paymentLinkOpensTheWebPaymentWhoseResultIsPostedForTheTickets() throws IOException {
        CoreServer.setPaymentsPaid(true);
        signIn().back().tap("Buy tickets").tap("ADD 1 TO YOUR BASKET").tap("Complete");
        assertTrue(host.top().getIntent().getStringExtra("URL").contains("/deltictickit/pay?ref=1"));

        finishWebPayment();
        assertEquals("shop.tickets", host.top(BrowserActivity.class).currentNode.getId());
        assertTrue(webPaymentPosted().contains("\"success\":true"));
        // The answer empties the bucket that was paid for
        assertTrue(host.texts().contains("0 item(s)"));
        host.back().tap("My tickets");
        assertTrue(host.texts().contains("Available (2)"));
    }

    @Test
    public void paymentNotMadeCreatesNoTicket() throws IOException {
        signIn().back().tap("Buy tickets").tap("ADD 1 TO YOUR BASKET").tap("Complete");
        // Left without a result: nothing to post
        host.back();
        assertNull(webPaymentPosted());
        // The billing page answers unpaid: the failure is posted
        host.tap("Complete");
        finishWebPayment();
        assertTrue(webPaymentPosted().contains("\"success\":false"));
        host.back().tap("My tickets");
        assertTrue(host.texts().contains("Available (1)"));
    }

    @Test
    public void onlyTheResultPageGivesTheOutcomeWithOrWithoutABarcode() {
        CoreServer.setPaymentsPaid(true);
        signIn().back().tap("Buy tickets").tap("ADD 1 TO YOUR BASKET").tap("Complete");
        // A page that merely names the result address: no outcome
        pageFinished("https://pay.example/partner/result?status=success&msg=Paid&id=1&barcode=1&u=http://payment-host.example/partner/result");
        assertTrue(host.top() instanceof WebPaymentActivity);
        // The result page without a barcode still gives its outcome
        pageFinished("http://payment-host.example/partner/result?status=success&msg=Paid&id=1");
        assertTrue(webPaymentPosted().contains("\"success\":true"));
    }

    @Test
    public void googlePayAndVZeroPickersPayTheBasketOnlyWhenPaid() {
        signIn().back().tap("Buy tickets").tap("+").tap("ADD 2 TO YOUR BASKET").tap("View basket");
        host.tap("Google Pay");
        assertTrue(PaymentsClient.getLastRequest().toJson().contains("\"totalPrice\":\"16.00\",\"currencyCode\":\"EUR\""));
        host.tap("PayPal or card");
        assertEquals("16.00", DropInClient.getLastRequest().getThreeDSecureRequest().getAmount());
        assertEquals("The payment was cancelled.", toast());
        // Nothing posted since the sign-in
        assertTrue(server.lastRequest("Workflows/HandleEventWithNode").get("Node").contains("login-submit"));
        assertEquals("shop.basket", host.top(BrowserActivity.class).currentNode.getId());

        PaymentsClient.setPaid(true);
        DropInClient.setPaid(true);
        host.tap("Google Pay");
        assertEquals("Paid with Google Pay", toast());
        assertTrue(server.lastRequest("Workflows/HandleEventWithNode").get("c3-controlvals").contains("basket-googlepay=" + PaymentsClient.PAID_TOKEN));
        assertTrue(host.texts().contains("0 item(s)"));
        host.back().tap("ADD 1 TO YOUR BASKET").tap("View basket");
        // The basket lists the new item only, not those paid for
        assertEquals(1, Collections.frequency(host.texts(), "Single"));
        host.tap("PayPal or card");
        assertEquals("Paid with PayPal or card", toast());
        assertTrue(server.lastRequest("Workflows/HandleEventWithNode").get("c3-controlvals").contains("basket-vzero=" + DropInClient.PAID_NONCE));
        assertTrue(host.texts().contains("0 item(s)"));
        // One ticket before, two paid with Google Pay, one with PayPal or card
        host.back().back().tap("My tickets");
        assertTrue(host.texts().contains("Available (4)"));
    }
}
