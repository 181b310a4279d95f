package net.synoto.android.render;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.synoto.android.BaseActivity;
import net.synoto.android.ConfigSource;
import net.synoto.android.browser.NavigationEngine;
import net.synoto.android.javascript.NodeJavascriptProcessor;
import net.synoto.android.model.ContentNode;
import net.synoto.android.model.NodeTree;
import net.synoto.android.render.fragment.BucketBarFragment;
import net.synoto.android.render.fragment.ButtonCellFragment;
import net.synoto.android.render.fragment.ContainerFragment;
import net.synoto.android.render.fragment.DatePickerFragment2;
import net.synoto.android.render.fragment.DropdownCellFragment;
import net.synoto.android.render.fragment.DynamicBasketFragment;
import net.synoto.android.render.fragment.FlashPassFragment;
import net.synoto.android.render.fragment.ImageToggleFragment;
import net.synoto.android.render.fragment.KeyValueFragment;
import net.synoto.android.render.fragment.LabelCellFragment;
import net.synoto.android.render.fragment.MediaImageFragment;
import net.synoto.android.render.fragment.NodeCellFragment;
import net.synoto.android.render.fragment.OptionSelectorFragment;
import net.synoto.android.render.fragment.PurchasableFragment;
import net.synoto.android.render.fragment.QuantityPickerFragment;
import net.synoto.android.render.fragment.RootNodeFragment;
import net.synoto.android.render.fragment.VoucherActivatorFragment;
import net.synoto.android.render.fragment.VoucherBarcodeFragment;
import net.synoto.android.render.fragment.VoucherCountdownFragment;
import net.synoto.android.render.fragment.WalletPickerFragment;
import net.synoto.android.security.VoucherClockCheck;
import net.synoto.android.singletons.ApiClientHolder;
import net.synoto.android.singletons.ConfigFactory;
import net.synoto.android.singletons.ItemStoreHolder;
import net.synoto.android.singletons.MenuRegistryHolder;
import net.synoto.android.singletons.NodeStoreHolder;
import net.synoto.android.state.AppState;
import net.synoto.android.voucher.DateUtils;
import net.synoto.android.voucher.TextFormatter;
import timber.log.Timber;

import uk.co.aircoach.mobile.R;

/**
 * The main screen: shows the children of the node named by the NodeID extra, one fragment a child.
 */
public class BrowserActivity extends BaseActivity {

    static final int SCAN_REQUEST = 49374;
    public static final int PAYMENT_REQUEST = 4722;

    // The fragment for each kind of child node (the Node.Type tag or the node's own type)
    private static final Map<String, Class<? extends Fragment>> CELLS = new HashMap<>();

    static {
        CELLS.put("Node", NodeCellFragment.class);
        CELLS.put("Node.Link", NodeCellFragment.class);
        CELLS.put("QuantityPicker", QuantityPickerFragment.class);
        CELLS.put("Node.Media.Image", MediaImageFragment.class);
        CELLS.put("Node.FormControls.Label", LabelCellFragment.class);
        CELLS.put("Node.Group", LabelCellFragment.class);
        CELLS.put("Node.Data.Dictionary", KeyValueFragment.class);
        CELLS.put("Node.FormControls.Button", ButtonCellFragment.class);
        CELLS.put("Node.FormControls.Dropdown", DropdownCellFragment.class);
        CELLS.put("Node.FormControls.DatePicker", DatePickerFragment2.class);
        CELLS.put("Node.FormControls.OptionSelector", OptionSelectorFragment.class);
        CELLS.put("Node.FormControls.ImageToggle", ImageToggleFragment.class);
        CELLS.put("Node.FormControls.SecureWalletPicker", WalletPickerFragment.class);
        CELLS.put("Node.FormControls.DynamicBasket", DynamicBasketFragment.class);
        CELLS.put("Node.FormControls.PayWithGooglePicker", NodeCellFragment.class);
        CELLS.put("Node.FormControls.VZeroPicker", NodeCellFragment.class);
        CELLS.put("Node.Orderable.Purchaseable", PurchasableFragment.class);
        CELLS.put("Node.Voucher.Countdown", VoucherCountdownFragment.class);
        CELLS.put("Node.Voucher.Barcode", VoucherBarcodeFragment.class);
        CELLS.put("Node.Voucher.FlashPass", FlashPassFragment.class);
        CELLS.put("Node.Voucher.Activator", VoucherActivatorFragment.class);
    }

    public ContentNode currentNode;
    public String barcodeResult = "";
    public boolean suppressNextAlert = false;
    public String bucketId = "";
    public BucketBarFragment footerFragment;

    private String nodeId;
    private boolean rootScreen;
    private boolean pendingFlag;
    private NavigationEngine navigationEngine;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private ArrayList<Fragment> fragments = new ArrayList<>();
    private Set<String> toggledSets = new HashSet<>();
    private Handler scanHandler;
    private Handler pollHandler = new Handler();
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            navigationEngine.refreshNode(currentNode, null);
            pollHandler.postDelayed(this, ConfigFactory.create().getRefreshInterval() * 1000L);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A recreated page is built again from the store (navigateTo): no cells restored under the new ones
        super.onCreate(null);
        Intent intent = getIntent();
        nodeId = intent.getStringExtra("NodeID");

        // A page with a map opens in NodeActivity
        for (ContentNode child : NodeStoreHolder.getInstance().getChildren(nodeId)) {
            if (child.getType().equalsIgnoreCase("Node.GeoTag")) {
                startActivity(new Intent(intent).setClass(this, NodeActivity.class));
                finish();
                return;
            }
        }

        if (!AppState.isAllowScreengrabs()) {
            applyWindowSettings();
        }
        setContentView(R.layout.activity_browser);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        navigationEngine = new NavigationEngine(this);
        AppState.getActivityStack().push(this);
        rootScreen = intent.getBooleanExtra("RootActivity", false);

        if (intent.getBooleanExtra("force_logout", false)) {
            logout();
        }

        navigateTo(nodeId);

        if (intent.getBooleanExtra("TicketWalletViewOption", false)) {
            Intent wallet = new Intent(this, TicketMainActivity.class);
            if (intent.getBooleanExtra("TicketWalletViewActive", false)) {
                wallet.putExtra("DEFAULT_TAB", "active");
            }
            startActivity(wallet);
        }
    }

    /**
     * Shows the node with the given id: its header, then one fragment for each child.
     */
    public void navigateTo(String id) {
        nodeId = id;
        currentNode = NodeStoreHolder.getInstance().getNode(id);
        showProgress(false, null);
        if (currentNode == null) {
            Timber.e("navigateTo: no node %s", id);
            return;
        }
        if (!AppState.getWarnings().isEmpty()) {
            // ClientAction.Controls.ReEnableControl
            AppState.getWarnings().clear();
            pendingFlag = false;
        }

        boolean availableVoucher = false;
        if (currentNode.getType().equalsIgnoreCase("Node.Voucher")) {
            Date expiry = currentNode.getExpiry();
            availableVoucher = expiry.equals(new Date(0));
            currentNode.setRenderMode(availableVoucher ? VoucherProcessor.VoucherStatus.AVAILABLE
                    : expiry.after(DateUtils.now()) ? VoucherProcessor.VoucherStatus.ACTIVE : VoucherProcessor.VoucherStatus.EXPIRED);
            if (!availableVoucher) {
                VoucherClockCheck.checkVoucherClockFraud(this, id);
            }
        }
        ItemStoreHolder.getInstance().trackNode(currentNode);
        applyHeaderStyle(currentNode);

        ArrayList<ContentNode> children = expandGroups(NodeSorter.sortByOrder(NodeStoreHolder.getInstance().getChildren(id)));
        bucketId = currentNode.getBucketId();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (rootScreen) {
            addFragment(transaction, new RootNodeFragment(), R.id.flexbox_container, currentNode);
        }
        NodeJavascriptProcessor processor = new NodeJavascriptProcessor();
        for (ContentNode child : children) {
            if (child.getTagValue("Node.HasJavascript").equalsIgnoreCase("1")) {
                processor.setupNodeJavascriptParams(currentNode, AppState.getItemQuantity());
                processor.processNode(child);
            }
            if (bucketId.isEmpty()) {
                bucketId = child.getBucketId();
            }
            String type = child.getType();
            boolean voucherCell = type.startsWith("Node.Voucher.");
            if (isCollapsed(child) || (voucherCell && availableVoucher != type.equalsIgnoreCase("Node.Voucher.Activator"))) {
                continue;
            }
            if (!child.getIteratorType().isEmpty()) {
                addIteratedVouchers(transaction, child);
            } else if (type.equalsIgnoreCase("Node.Container")) {
                addContainer(transaction, child, child.getId(), NodeSorter.sortByOrder(NodeStoreHolder.getInstance().getChildren(child.getId())));
            } else if (type.equalsIgnoreCase("Node.Container.Tabs")) {
                loadTabs(child.getId());
            } else if (child.hasTag("Style.Page.Drawer")) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED);
                for (ContentNode item : NodeStoreHolder.getInstance().getChildren(child.getId())) {
                    addCell(transaction, item, R.id.left_drawer);
                }
            } else {
                addCell(transaction, child, SpacingUtils.hasPinToTop(child.getTags()) ? R.id.pinned_top
                        : SpacingUtils.hasPinToBottom(child.getTags()) ? R.id.pinned_bottom : R.id.flexbox_container);
            }
        }
        if (!bucketId.isEmpty()) {
            addBucketBar(transaction);
        }
        transaction.commitAllowingStateLoss();
    }

    private void addCell(FragmentTransaction transaction, ContentNode node, int containerId) {
        String kind = node.getTagValue("Node.Type");
        Class<? extends Fragment> cell = CELLS.get(CELLS.containsKey(kind) ? kind : node.getType());
        if (node.getType().equalsIgnoreCase("Node.FormControls.Button") && node.hasTag("Style.Cell.HideNativeWidgets")) {
            cell = NodeCellFragment.class;
        }
        if (cell == null) {
            Timber.d("No cell for node type %s", node.getType());
            return;
        }
        try {
            Fragment fragment = cell.newInstance();
            addFragment(transaction, fragment, containerId, node);
            fragment.getArguments().putString("PickerType", node.getItemType());
            fragment.getArguments().putBoolean("HideLabel", !node.getTagValue("Style.Cell.HideLabel").equals("0"));
            fragment.getArguments().putBoolean("HideNativeWidgets", node.hasTag("Style.Cell.HideNativeWidgets"));
        } catch (Exception e) {
            Timber.e("Cannot create the cell for %s: %s", node.getId(), e.getLocalizedMessage());
        }
    }

    private void addFragment(FragmentTransaction transaction, Fragment fragment, int containerId, ContentNode node) {
        Bundle args = new Bundle();
        args.putString("NodeID", node.getId());
        args.putString("ParentID", node.getParentId());
        fragment.setArguments(args);
        transaction.add(containerId, fragment);
        fragments.add(fragment);
    }

    // The wallet's vouchers of the iterator's kind, each shown through the iterator's child nodes
    private void addIteratedVouchers(FragmentTransaction transaction, ContentNode iterator) {
        ArrayList<ContentNode> templates = NodeSorter.sortByOrder(NodeStoreHolder.getInstance().getChildren(iterator.getId()));
        String filter = iterator.getIteratorType();
        ArrayList<ContentNode> items = filter.startsWith("No")
                ? VoucherNodes.collectFirstNode(iterator, templates)
                : VoucherNodes.buildVoucherNodes(iterator, templates, 1);
        if (items == null || items.isEmpty()) {
            return;
        }
        for (ContentNode item : items) {
            NodeStoreHolder.getInstance().saveNode(item, false);
        }
        addContainer(transaction, iterator, filter.replaceAll("Vouchers|No", "").toLowerCase(), items);
    }

    // A ContainerFragment showing the given nodes
    private void addContainer(FragmentTransaction transaction, ContentNode node, String key, ArrayList<ContentNode> items) {
        Fragment container = new ContainerFragment();
        addFragment(transaction, container, R.id.flexbox_container, node);
        container.getArguments().putString("NodeID", key);
        container.getArguments().putSerializable("NodeArray", items);
    }

    private void addBucketBar(FragmentTransaction transaction) {
        NodeTree bucket = null;
        for (NodeTree tree : AppState.getTicketItems()) {
            if (tree.getId().equalsIgnoreCase(bucketId)) {
                bucket = tree;
            }
        }
        if (bucket == null) {
            AppState.getTicketItems().add(new NodeTree(currentNode.getBucketName(), bucketId));
        }
        footerFragment = new BucketBarFragment();
        Bundle args = new Bundle();
        args.putString("BucketID", bucketId);
        args.putString("BucketName", currentNode.getBucketName());
        footerFragment.setArguments(args);
        transaction.add(R.id.footer_container, footerFragment);
        fragments.add(footerFragment);
    }

    private void loadTabs(String tabsNodeId) {
        ViewPager viewPager = findViewById(R.id.viewpager);
        TabLayout tabLayout = findViewById(R.id.tabs);
        FragmentTabAdapter pagerAdapter = new FragmentTabAdapter(getSupportFragmentManager());
        int position = 0;
        for (ContentNode page : NodeStoreHolder.getInstance().getChildren(tabsNodeId)) {
            pagerAdapter.addTab(position, page);
            position++;
        }
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(2);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.VISIBLE);
    }

    // Adds the sorted children of every group right after it
    private ArrayList<ContentNode> expandGroups(ArrayList<ContentNode> nodes) {
        ArrayList<ContentNode> expanded = new ArrayList<>();
        for (ContentNode node : nodes) {
            expanded.add(node);
            if (node.getType().equalsIgnoreCase("Node.Group")) {
                expanded.addAll(NodeSorter.sortByOrder(NodeStoreHolder.getInstance().getChildren(node.getId())));
            }
        }
        return expanded;
    }

    private boolean isCollapsed(ContentNode node) {
        String setId = node.getTagValue("Style.Cell.Collapse.SetID");
        if (setId.isEmpty() || node.getTreeMode().equalsIgnoreCase("leaf")) {
            return false;
        }
        boolean collapsed = node.getTagValue("Style.Cell.Collapse.DefaultState").equalsIgnoreCase("Collapsed");
        return collapsed != toggledSets.contains(setId);
    }

    public void toggleCollapseSet(String setId) {
        if (!toggledSets.remove(setId)) {
            toggledSets.add(setId);
        }
        clearFragments();
        navigateTo(nodeId);
    }

    private void applyHeaderStyle(ContentNode node) {
        TextView title = findViewById(R.id.toolbarTitle);
        String text = node.getTagValue("Style.Header.Text");
        title.setText(TextFormatter.format(text.isEmpty() ? node.getName() : text));
        String headerForeground = node.getTagValue("Style.Header.ForegroundColor");
        String headerBackground = node.getTagValue("Style.Header.BackgroundColor");
        String headerFont = node.getTagValue("Style.Header.FontName");
        String bodyBackground = node.getTagValue("Style.Body.BackgroundColor");
        if (headerForeground.isEmpty()) {
            headerForeground = "#FFFFFF";
        }
        if (headerBackground.isEmpty()) {
            headerBackground = ConfigFactory.create().getHeaderColour();
        }
        title.setTextColor(Color.parseColor(headerForeground));
        toolbar.setBackgroundColor(Color.parseColor(headerBackground));
        String fontSize = node.getTagValue("Style.Header.FontSize");
        if (!fontSize.isEmpty()) {
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextFormatter.parseSize(fontSize));
        }
        if (!headerFont.isEmpty()) {
            title.setTypeface(Typeface.createFromAsset(getAssets(), headerFont + ".ttf"));
        }
        toolbar.setVisibility(node.getTagValue("Style.Header.Hide").equals("1") ? View.GONE : View.VISIBLE);
        if (!bodyBackground.isEmpty()) {
            drawerLayout.setBackgroundColor(Color.parseColor(bodyBackground.length() < 7 ? bodyBackground + "F" : bodyBackground));
        }
        // The page's style, for the screens it opens (as NodeActivity.applyStyle keeps it)
        AppState.setBodyBackgroundColor(bodyBackground);
        AppState.setBodyForegroundColor(node.getTagValue("Style.Body.ForegroundColor"));
        AppState.setHeaderFontName(headerFont);
        AppState.setHeaderBackgroundColor(headerBackground);
        AppState.setHeaderForegroundColor(headerForeground);
    }

    public void clearFragments() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : fragments) {
            transaction.remove(fragment);
        }
        fragments.clear();
        transaction.commitAllowingStateLoss();
    }

    public void resetView() {
        clearFragments();
        showProgress(true, null);
    }

    // Loads the node at the uri again (part:// paths), or the current node
    public void loadNode(String uri) {
        if (uri != null && uri.startsWith("part://")) {
            navigationEngine.refreshNodeByUrl(uri, null);
        } else {
            navigationEngine.refreshNode(currentNode, null);
        }
    }

    public boolean hasPendingFlag() {
        return pendingFlag;
    }

    public void setPendingFlag(boolean pending) {
        pendingFlag = pending;
    }

    public boolean isRootScreen() {
        return rootScreen;
    }

    public void closeDrawer() {
        drawerLayout.closeDrawers();
    }

    public void showProgress(boolean show, String message) {
        View view = getCurrentFocus();
        if (view != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        ((TextView) findViewById(R.id.progress_text)).setText(message == null || message.isEmpty()
                ? MenuRegistryHolder.getInstance().getText("PleaseWait") : message);
        findViewById(R.id.progress_holder).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void logout() {
        Timber.d("Logging out the user");
        ApiClientHolder.getInstance().removePreference("AuthHeader");
        for (NodeTree bucket : AppState.getTicketItems()) {
            bucket.clear();
        }
        Toast.makeText(getApplicationContext(), MenuRegistryHolder.getInstance().getLabel("YouHaveBeenLoggedOut"), Toast.LENGTH_SHORT).show();
        AppState.setStartNode(ConfigFactory.create().getStartNode());
        if (rootScreen) {
            navigationEngine.refreshNode(currentNode != null ? currentNode : NodeStoreHolder.getInstance().getNode(nodeId), null);
        } else {
            // Home, as the screens above the root may need the session
            AppState.setOffline(true);
            finish();
        }
    }

    // Asks a scanner app for a code; the result comes back in barcodeResult, and the handler hears of it
    public void startBarcodeScan(Activity activity, Handler handler, String title) {
        scanHandler = handler;
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.putExtra("PROMPT_MESSAGE", title);
        try {
            activity.startActivityForResult(intent, SCAN_REQUEST);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, MenuRegistryHolder.getInstance().getText("NoScannerApp"), Toast.LENGTH_LONG).show();
            onActivityResult(SCAN_REQUEST, RESULT_CANCELED, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SCAN_REQUEST) {
            barcodeResult = resultCode == RESULT_OK && data != null ? data.getStringExtra("SCAN_RESULT") : "";
            if (scanHandler != null) {
                scanHandler.sendEmptyMessage(0);
                scanHandler = null;
            } else if (!barcodeResult.isEmpty()) {
                Map<String, String> params = new HashMap<>();
                params.put("InitType", "AppLink");
                params.put("URL", barcodeResult);
                params.put("ContextNodeID", nodeId);
                barcodeResult = "";
                navigationEngine.loadNode(currentNode, params);
            }
        } else if (requestCode == PAYMENT_REQUEST) {
            // The payment's outcome goes to the server with this request
            navigationEngine.refreshNode(currentNode, null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ConfigSource config = ConfigFactory.create();
        ArrayList<TextValue> items = config.getMenuItems();
        for (int i = 0; i < items.size(); i++) {
            String item = items.get(i).getValue();
            if ((item.equals("Logout") && !config.isLogoutVisible()) || (item.equals("TicketsAndVouchers") && !config.isTicketsVisible())) {
                continue;
            }
            menu.add(Menu.NONE, i, i, MenuRegistryHolder.getInstance().getMenuName(item));
        }
        if (config.isScanEnabled()) {
            menu.add(Menu.NONE, items.size(), items.size(), MenuRegistryHolder.getInstance().getMenuName("Scan"));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        ArrayList<TextValue> items = ConfigFactory.create().getMenuItems();
        String item = menuItem.getItemId() < items.size() ? items.get(menuItem.getItemId()).getValue() : "Scan";
        switch (item) {
            case "Refresh":
                navigationEngine.refreshNode(currentNode, null);
                break;
            case "MyAccount":
                Map<String, String> params = new HashMap<>();
                params.put("InitType", "GetAccountEditor");
                navigationEngine.loadNode(currentNode, params);
                break;
            case "Logout":
                logout();
                break;
            case "TicketsAndVouchers":
                if (ApiClientHolder.getInstance().getString("AuthHeader").isEmpty()) {
                    navigationEngine.login(true, null);
                } else {
                    startActivity(new Intent(this, TicketMainActivity.class));
                }
                break;
            case "Scan":
                startBarcodeScan(this, null, MenuRegistryHolder.getInstance().getMenuName("Scan"));
                break;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onResumeCheck() {
        // Going home: every screen above the root closes (AppState's return-home flag)
        if (AppState.isOffline()) {
            if (rootScreen) {
                AppState.setOffline(false);
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Integer interval = ConfigFactory.create().getRefreshInterval();
        if (rootScreen && ConfigFactory.create().isPollingEnabled() && interval != null) {
            pollHandler.postDelayed(pollRunnable, interval * 1000L);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        pollHandler.removeCallbacks(pollRunnable);
        closeDrawer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppState.getActivityStack().remove(this);
    }
}
