package net.synoto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import net.synoto.android.render.BrowserActivity;
import net.synoto.android.singletons.ApiClientHolder;

public class StartTest extends AppTest {

    @Test
    public void launcherOpensTheStartPageWithItsCells() {
        launch();
        BrowserActivity page = host.top(BrowserActivity.class);
        assertTrue(page.isRootScreen());
        assertEquals("root", page.currentNode.getId());
        assertTrue(host.texts().containsAll(java.util.Arrays.asList("Aircoach", "Welcome to Aircoach", "Buy tickets", "Find a stop", "My trips")));
        // The answer's ClientAction.Navigate.ReplaceRoot makes it the brand's start content
        assertEquals("root", ApiClientHolder.getInstance().getString("BrandContent"));
    }
}
