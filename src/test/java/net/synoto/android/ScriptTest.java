package net.synoto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import net.synoto.android.javascript.ByteProcessor;
import net.synoto.android.javascript.JsEngineHelper;
import net.synoto.android.javascript.NodeJavascriptProcessor;
import net.synoto.android.model.ContentNode;
import net.synoto.android.model.NodeTree;
import net.synoto.android.network.NodeParser;
import net.synoto.android.singletons.NodeStoreHolder;
import net.synoto.android.state.AppState;
import uk.co.aircoach.mobile.R;

/**
 * Scripts through the bridge. JsBridge.confirm, confirmVoucherActivation and scanBarcode can't be run here: they wait
 * in a nested Looper.loop() left by an exception, which Robolectric's paused main looper takes as the main thread's
 * crash and never returns from (see ScanTest for the scan's hand-off).
 */
public class ScriptTest extends AppTest {

    @Test
    public void pageScriptsRunThroughTheBridge() {
        launch().tap("Fare calculator");
        // The page's script: its alert shows over the page, its toast, the state and a tag it set, its log
        assertEquals(Arrays.asList("Fares change at midnight", "Close"), host.texts());
        assertEquals("Zone 1 fares", toast());
        assertEquals("1", AppState.getStateMap().get("fares.zone"));
        // the byte processor's Base64 of "Z1"
        assertEquals("WjE=", NodeStoreHolder.getInstance().getNode("shop.fares").getTagValue("Fare.Code").trim());
        assertTrue(ShadowLog.getLogsForTag("JsBridge").stream().anyMatch(log -> log.msg.equals("Fare calculator shown")));
        // Script cells show their values: a function's, and a tag of another node
        host.tap("Close");
        assertTrue(host.texts().containsAll(Arrays.asList("Two singles: EUR 16.00", "Zone 1")));
    }

    @Test
    public void aScriptReadsAStoredNodeAfterItWasPosted() {
        // the button's node goes to the server as XML with its click
        launch().tap("Buy tickets").tap("Take the 702");
        assertEquals("Take the 702", new JsEngineHelper().evaluateToString("JSON.parse(getNodeFromNodeStore('tickets-choose')).name"));
    }

    @Test
    public void aScriptReadsTheControlChangedLast() {
        launch().tap("Buy tickets");
        host.top().<Spinner>findViewById(R.id.spinner_dropdown_list).setSelection(2);
        host.settle();
        assertEquals("route-704x", new JsEngineHelper().evaluateToString("getFormControlWithFocus()"));
    }

    @Test
    public void bridgeNamesAreQualifiedByTheirObjects() {
        assertEquals("getTagValue.getTagValue('a') + getTagValueForNode.getTagValueForNode('n', 'a')",
                JsEngineHelper.qualifyBridgeNames("getTagValue('a') + getTagValueForNode('n', 'a')"));
        assertEquals("setTagValue.setTagValue('a', 1); setTagValueForNode.setTagValueForNode('n', 'a', 1)",
                JsEngineHelper.qualifyBridgeNames("setTagValue('a', 1); setTagValueForNode('n', 'a', 1)"));
        // confirmVoucherActivation is not taken for a confirm
        assertEquals("confirmVoucherActivation.confirmVoucherActivation()", JsEngineHelper.qualifyBridgeNames("confirmVoucherActivation()"));
        assertEquals("confirm.confirm('Sure?')", JsEngineHelper.qualifyBridgeNames("confirm('Sure?')"));
        // A name that only holds a bridge's name is left alone
        assertEquals("log.log(catalog, 'refreshed'); toast.toast(toaster)", JsEngineHelper.qualifyBridgeNames("log(catalog, 'refreshed'); toast(toaster)"));
    }

    @Test
    public void processorEvaluatesTheJavascriptStringsOfANode() {
        AppHost.resetAppState();
        NodeJavascriptProcessor processor = new NodeJavascriptProcessor();
        // The page's variables: its orderable (price, count), the buckets, the wallet's counts
        AppState.getTicketItems().add(new NodeTree("Your basket", "basket"));
        processor.setupNodeJavascriptParams(node("{'ID': 'p', 'Type': 'Node.Orderable.Purchaseable', 'Price': '10.00'}"), 3);
        ContentNode cell = processor.processNode(node("{'ID': 'c', 'Type': 'Node.FormControls.Label', 'Name': 'javascript:orderable.Price * orderable.itemcount',"
                + " 'Subtitle': 'Per person', 'Value': 'javascript:function twice(s) { return s + s; } twice(buckets.basket.name)',"
                + " 'Tags': {'Count': 'javascript:buckets.basket.itemcount + wallet.countActive'}}"));
        assertEquals("30", cell.getName());
        assertEquals("Per person", cell.getSubtitle());
        assertEquals("Your basketYour basket", cell.getValue());
        assertEquals("0", cell.getTagValue("Count"));

        // A voucher page: voucher.node.x reads the voucher's x; a form control's script loses its last character (its ';')
        processor.setupNodeJavascriptParams(node("{'ID': 'v', 'Type': 'Node.Voucher', 'Name': 'Single'}"), null);
        AppState.putFormControlValue("route", "route-702");
        cell = processor.processNode(node("{'ID': 'c', 'Type': 'Node.FormControls.Label', 'Name': 'javascript:voucher.node.name',"
                + " 'Value': \"javascript:getFormControlValue('route');\"}"));
        assertEquals("Single", cell.getName());
        assertEquals("route-702", cell.getValue());

        // A wallet iterator's item: the voucher's fields and its tags
        processor.setupVoucherIteratorJavascriptParams(node("{'ID': 'v', 'Type': 'Node.Voucher', 'Name': 'Return', 'Tags': {'Ticket.Category': 'Adult'}}"), "available");
        cell = processor.processIteratorNode(node("{'ID': 'i', 'Type': 'Node.FormControls.Label', 'Name': 'javascript:voucher.Name + \\' \\' + voucher.state',"
                + " 'Subtitle': 'javascript:voucher.node.Tags.Ticket_Category'}"));
        assertEquals("Return available", cell.getName());
        assertEquals("Adult", cell.getSubtitle());
    }

    @Test
    public void bucketTotalsKeepTheirPenceWhereTheDeviceWritesADecimalComma() {
        Locale.setDefault(Locale.GERMANY);
        NodeTree basket = new NodeTree("Your basket", "basket");
        basket.addClones(node("{'ID': 'x', 'Type': 'Node.Orderable.Purchaseable', 'Price': '8.25'}"), 2);
        AppState.getTicketItems().add(basket);
        NodeJavascriptProcessor processor = new NodeJavascriptProcessor();
        processor.setupNodeJavascriptParams(node("{'ID': 'p', 'Type': 'Node.Orderable'}"), 1);
        assertEquals("16.5", processor.processNode(node("{'ID': 'c', 'Type': 'Node.FormControls.Label', 'Name': 'javascript:buckets.basket.total'}")).getName());
    }

    @Test
    public void byteProcessorLoadsPushesAndEncodes() {
        ByteProcessor bytes = new ByteProcessor();
        assertTrue(bytes.LoadUTF8("A€"));
        assertEquals(4, bytes.Length());
        assertEquals('A', bytes.ValueAtIndex(0));
        // A load replaces the bytes, a push adds one: 258 as four big-endian bytes, then "A"
        bytes.LoadUInt(258, 10);
        bytes.Push('A');
        assertEquals("AAABAkE=", bytes.AsBase64().trim());
        assertTrue(bytes.LoadBase64("AAABAkE="));
        assertEquals(5, bytes.Length());
        assertEquals(2, bytes.ValueAtIndex(3));
        assertTrue(bytes.Clear());
        assertEquals(0, bytes.Length());
        // Nothing to decode; no client certificate among the assets to verify with
        assertFalse(bytes.LoadBase64(null));
        assertFalse(bytes.VerifyBase64Signature(1, "AAABAkE="));
    }

    private static ContentNode node(String json) {
        return NodeParser.parseNodes("[" + json + "]").get(0);
    }
}
