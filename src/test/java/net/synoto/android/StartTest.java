package net.synoto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import org.junit.Test;

import net.synoto.android.render.BrowserActivity;
import net.synoto.android.render.fragment.RootNodeFragment;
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
        // The root node's Style.Icon, shown by the root fragment
        Fragment root = page.getSupportFragmentManager().getFragments().get(0);
        for (int i = 0; i < 50 && (root.getView() == null || ((ImageView) root.getView()).getDrawable() == null); i++) {
            host.settle();
        }
        assertTrue(root instanceof RootNodeFragment);
        assertNotNull(((ImageView) root.getView()).getDrawable());
    }
}
