package net.synoto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import net.synoto.android.render.BrowserActivity;
import uk.co.aircoach.mobile.R;

public class ScanTest extends AppTest {

    private static final String SCAN = "com.google.zxing.client.android.SCAN";

    private final List<Integer> told = new ArrayList<>();
    // The handler a script's scanBarcode waits on (JsBridge can't wait here: see ScriptTest)
    private final Handler script = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            told.add(message.what);
        }
    };

    @Test
    public void scannedCodesGoToTheAskingScriptOrOpenTheirPage() {
        installScanner();
        launch();
        BrowserActivity page = host.top(BrowserActivity.class);

        // From a script: the scanner shows the script's prompt; its code comes back to the script, not to the server
        page.startBarcodeScan(page, script, "Scan your ticket");
        assertEquals("Scan your ticket", answerScan(Activity.RESULT_OK, "TICKET-42").getStringExtra("PROMPT_MESSAGE"));
        assertEquals("TICKET-42", page.barcodeResult);
        assertEquals(1, told.size());
        assertNull(server.lastRequest("Vendor/ClientSupport/HandleScannedBarcode"));

        // From the menu: the code goes to the server as an app link, with the page it was scanned on; its answer opens
        scanFromMenu();
        answerScan(Activity.RESULT_OK, "part://shop.rules");
        assertEquals("part://shop.rules", server.lastRequest("Vendor/ClientSupport/HandleScannedBarcode").get("value"));
        assertEquals("shop.rules", host.top(BrowserActivity.class).currentNode.getId());
    }

    @Test
    public void aCancelledScanOrNoScannerGivesNoCode() {
        launch();
        BrowserActivity page = host.top(BrowserActivity.class);
        // No scanner app: the user is told, and so is the script, at once
        page.startBarcodeScan(page, script, "Scan your ticket");
        host.settle();
        assertEquals("No barcode scanner app is installed.", toast());
        assertEquals("", page.barcodeResult);
        assertEquals(1, told.size());

        // Cancelled: the script is told, with no code; from the menu, nothing is sent
        installScanner();
        page.startBarcodeScan(page, script, "Scan your ticket");
        answerScan(Activity.RESULT_CANCELED, null);
        assertEquals("", page.barcodeResult);
        assertEquals(2, told.size());
        scanFromMenu();
        answerScan(Activity.RESULT_CANCELED, null);
        assertNull(server.lastRequest("Vendor/ClientSupport/HandleScannedBarcode"));
        assertEquals("root", host.top(BrowserActivity.class).currentNode.getId());
    }

    // A barcode scanner app (ZXing's intent) on the device
    private static void installScanner() {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        packages.addActivityIfNotPresent(scanner);
        IntentFilter filter = new IntentFilter(SCAN);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(scanner, filter);
    }

    private void scanFromMenu() {
        host.settle();
        Menu menu = ((Toolbar) host.top().findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals("Scan a code")) {
                menu.performIdentifierAction(item.getItemId(), 0);
            }
        }
    }

    // The scanner app answers the last scan asked for; returns that request
    private Intent answerScan(int resultCode, String code) {
        host.settle();
        Intent scan = host.externalIntents.get(host.externalIntents.size() - 1);
        assertEquals(SCAN, scan.getAction());
        shadowOf(host.top()).receiveResult(scan, resultCode, code == null ? null : new Intent().putExtra("SCAN_RESULT", code));
        host.settle();
        return scan;
    }
}
