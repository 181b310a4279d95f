package net.synoto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import io.realm.Realm;

import org.junit.Test;

import coreserver.CoreServer;
import net.synoto.android.model.ContentNode;
import net.synoto.android.model.NodeCache;
import net.synoto.android.network.NodeParser;
import net.synoto.android.render.BrowserActivity;
import net.synoto.android.render.VoucherProcessor.VoucherStatus;
import net.synoto.android.singletons.NodeStoreHolder;
import net.synoto.android.state.AppState;

public class OfflineStoreTest extends AppTest {

    @Test
    public void startPageAndTicketsReadBackAfterARestartWithoutTheServer() throws Exception {
        signIn();
        for (Activity activity : host.activities()) {
            activity.finish();
        }
        host.settle();
        restart();
        server.stop();
        try {
            launch();
            assertEquals("root", host.top(BrowserActivity.class).currentNode.getId());
            assertTrue(host.texts().containsAll(Arrays.asList("Welcome to Aircoach", "Buy tickets", "My trips")));
            host.tap("My tickets");
            assertTrue(host.texts().containsAll(Arrays.asList("Active (1)", "Available (1)", "Expired (1)", "Day pass", "Airport single")));
        } finally {
            server = CoreServer.start(8765);
        }
    }

    @Test
    public void savedTreeReplacesTheOldOneAndOnlyCommittedTreesAreStored() throws Exception {
        NodeCache cache = restart();
        cache.saveNodes(nodes("[{'ID': 'page', 'Name': 'Old'}, {'ID': 'a', 'ParentID': 'page'}, {'ID': 'b', 'ParentID': 'page'},"
                + " {'ID': 'b1', 'ParentID': 'b', 'AncestorIDArray': ['page', 'b']}]"), true);
        cache.saveNodes(nodes("[{'ID': 'page', 'Name': 'New'}, {'ID': 'c', 'ParentID': 'page'}]"), true);
        cache.saveNodes(nodes("[{'ID': 'other'}, {'ID': 'o1', 'ParentID': 'other'}]"), false);
        cache.saveNodes(new ArrayList<>(), true);
        assertEquals("[c]", ids(cache.getChildren("page")));
        assertNotNull(cache.getNode("o1"));
        cache = restart();
        assertEquals("New", cache.getNode("page").getName());
        assertEquals("[c]", ids(cache.getChildren("page")));
        assertNull(cache.getNode("b1"));
        assertNull(cache.getNode("o1"));
    }

    @Test
    public void savedTicketsGetTheirStateAndLoseTheirOldCells() throws Exception {
        NodeCache cache = restart();
        cache.saveNodes(nodes("[{'ID': 'v1', 'Type': 'Node.Voucher'}, {'ID': 'v1.code', 'ParentID': 'v1', 'AncestorIDArray': ['v1']}]"), true);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        String later = format.format(new Date(System.currentTimeMillis() + 172800000L));
        String earlier = format.format(new Date(System.currentTimeMillis() - 172800000L));
        cache.saveTickets(nodes("[{'ID': 'mine', 'Type': 'Node.QueryResult', 'Tags': {'Ticket.OtherVouchersAvailable': '1'}},"
                + " {'ID': 'v1', 'ParentID': 'mine', 'Type': 'Node.Voucher', 'AncestorIDArray': ['mine']},"
                + " {'ID': 'v2', 'ParentID': 'mine', 'Type': 'Node.Voucher', 'Expiry': '" + later + "'},"
                + " {'ID': 'v3', 'ParentID': 'mine', 'Type': 'Node.Voucher', 'Expiry': '" + earlier + "'}]"), true);
        assertEquals(VoucherStatus.AVAILABLE, cache.getNode("v1").getRenderMode());
        assertEquals(VoucherStatus.ACTIVE, cache.getNode("v2").getRenderMode());
        assertEquals(VoucherStatus.EXPIRED, cache.getNode("v3").getRenderMode());
        // Other vouchers wait on another device
        assertTrue(AppState.isShowTicketUnlockRequest());
        cache = restart();
        assertEquals("[v1, v2, v3]", ids(cache.getNodes()));
        assertNull(cache.getNode("v1.code"));
        cache.saveTickets(nodes("[{'ID': 'mine', 'Type': 'Node.QueryResult', 'Tags': {'Ticket.OtherVouchersAvailable': '0'}}]"), true);
        assertFalse(AppState.isShowTicketUnlockRequest());
    }

    // A new process (as each test starts): the app's static state and the Realm stand-in's memory are gone, its file stays
    private static NodeCache restart() throws Exception {
        AppHost.resetAppState();
        Field stores = Realm.class.getDeclaredField("stores");
        stores.setAccessible(true);
        ((Map<?, ?>) stores.get(null)).clear();
        return NodeStoreHolder.getInstance();
    }

    private static ArrayList<ContentNode> nodes(String json) {
        return NodeParser.parseNodes(json.replace('\'', '"'));
    }

    private static String ids(ArrayList<ContentNode> nodes) {
        ArrayList<String> ids = new ArrayList<>();
        for (ContentNode node : nodes) {
            ids.add(node.getId());
        }
        return ids.toString();
    }
}
