package net.synoto.android;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import coreserver.CoreServer;

/**
 * A job's test: the app in its host, talking to the Core server stand-in on this machine
 * (target_host_root_url), which starts afresh for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static CoreServer server;
    protected AppHost host;

    @BeforeClass
    public static void startServer() throws IOException {
        server = CoreServer.start(8765);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void resetServer() {
        AppHost.resetAppState();
        server.reset();
        CoreServer.setPaymentsPaid(false);
    }

    /** The app started from the launcher, on its start page. */
    protected AppHost launch() {
        host = AppHost.launch().settle();
        return host;
    }

    /** Signs in through the app's own form (reached through a page that needs it) as alice, PIN 1234. */
    protected AppHost signIn() {
        launch().tap("My trips").tap("Sign in");
        return host;
    }

    protected static String toast() {
        CharSequence text = ShadowToast.getTextOfLatestToast();
        return text == null ? "" : text.toString();
    }
}
