package net.synoto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import net.synoto.android.render.BrowserActivity;
import net.synoto.android.render.TicketMainActivity;
import net.synoto.android.singletons.ApiClientHolder;

import uk.co.aircoach.mobile.R;

public class MenuAndTabsTest extends AppTest {

    private Menu menu() {
        return ((Toolbar) host.top().findViewById(R.id.toolbar)).getMenu();
    }

    private List<String> menuTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu().size(); i++) {
            titles.add(menu().getItem(i).getTitle().toString());
        }
        return titles;
    }

    /** Chooses the options menu's item with the title, as the toolbar's overflow menu does. */
    private AppHost menu(String title) {
        MenuItem item = menu().getItem(menuTitles().indexOf(title));
        menu().performIdentifierAction(item.getItemId(), 0);
        return host.settle();
    }

    @Test
    public void tabsPageShowsATabPerChildAndAShareableAnswerOpensTheShareSheet() {
        launch().tap("Travel info");
        BrowserActivity page = host.top(BrowserActivity.class);
        TabLayout tabs = page.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Timetable", tabs.getTabAt(0).getText().toString());
        assertEquals("Fares", tabs.getTabAt(1).getText().toString());
        assertEquals(2, ((ViewPager) page.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertEquals(1, AppHost.find(page.findViewById(R.id.layout_tab_page_0), "First coach 04:30", new ArrayList<>()).size());
        assertEquals(1, AppHost.find(page.findViewById(R.id.layout_tab_page_1), "Single €8.00", new ArrayList<>()).size());

        // A link on a tab page; its answer is ContentShareable: the share sheet gets its first child's Uri, no page opens
        host.tap("Share the timetable");
        assertEquals(2, host.activities().size());
        Intent chooser = host.externalIntents.get(host.externalIntents.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send to", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("https://www.aircoach.ie/timetable", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    // The fragments showing the node, in the manager and its fragments' own
    private static int held(FragmentManager manager, String nodeId) {
        int count = 0;
        for (Fragment fragment : manager.getFragments()) {
            count += fragment.getArguments() != null && nodeId.equals(fragment.getArguments().getString("NodeID")) ? 1 : 0;
            count += fragment.isAdded() ? held(fragment.getChildFragmentManager(), nodeId) : 0;
        }
        return count;
    }

    @Test
    public void aTabsPageShowsEachCellOnceWhenRecreatedOrWhenATabPageIsShownAgain() {
        launch().tap("Travel info").recreate();
        for (String text : Arrays.asList("First coach 04:30", "Single €8.00", "Call us on 01 844 7118")) {
            assertEquals(text, 1, Collections.frequency(host.texts(), text));
        }

        // The last tab is more than two pages from the first: the first page is taken down, then made again
        host.tap("Timetable by route");
        BrowserActivity page = host.top(BrowserActivity.class);
        ViewPager pager = page.findViewById(R.id.viewpager);
        pager.setCurrentItem(3, false);
        host.settle();
        pager.setCurrentItem(0, false);
        host.settle();
        assertEquals(1, held(page.getSupportFragmentManager(), "routes-700-times"));
        assertEquals(1, Collections.frequency(host.texts(), "Every 15 minutes"));
    }

    @Test
    public void menuRefreshesThePageAndOpensTheAccountEditor() {
        signIn().back();
        assertEquals(Arrays.asList("Refresh", "My account", "Log out", "Tickets and vouchers", "Scan a code"), menuTitles());
        menu("Refresh");
        assertTrue(server.lastRequest("Vendor/ClientSupport/GetNodesWithNode").get("Node").contains("%22root%22"));
        assertEquals("root", host.top(BrowserActivity.class).currentNode.getId());
        assertEquals(1, Collections.frequency(host.texts(), "Find a stop"));

        menu("My account");
        assertTrue(server.lastRequest("Vendor/ClientSupport/GetAccountEditor").get("header:c3-userauth").endsWith("|user-alice"));
        assertEquals("account.editor", host.top(BrowserActivity.class).currentNode.getId());
        assertTrue(host.texts().contains("Signed in as Alice Byrne"));
    }

    @Test
    public void menuLogoutForgetsTheSignInAndRefreshesThePage() {
        signIn().back();
        menu("Log out");
        assertEquals("You have been logged out.", toast());
        assertEquals("", ApiClientHolder.getInstance().getString("AuthHeader"));
        assertEquals("", server.lastRequest("Vendor/ClientSupport/GetNodesWithNode").get("header:c3-userauth"));
        assertEquals(1, Collections.frequency(host.texts(), "Find a stop"));
    }

    @Test
    public void menuTicketsOpensTheWalletAfterSigningInIfNeeded() {
        launch();
        menu("Tickets and vouchers");
        assertEquals("login_root", host.top(BrowserActivity.class).currentNode.getId());
        host.tap("Sign in");
        assertTrue(host.top() instanceof TicketMainActivity);
        assertEquals(2, host.activities().size());

        host.back();
        assertFalse(host.texts().contains("Please wait…"));
        menu("Tickets and vouchers");
        assertTrue(host.top() instanceof TicketMainActivity);
        assertEquals(2, host.activities().size());
    }
}
