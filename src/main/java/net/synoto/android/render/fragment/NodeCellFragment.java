/*
 * Shows one content node from the shared node store as a tappable cell and turns taps into basket,
 * navigation, map, ticket or form actions. onCreateView reads the node and parent IDs from the
 * arguments and looks the node up; onResume then calls bindCell, which runs the node's script,
 * fills the title, subtitle and price, applies style and icons, and sets the width. A tag scan
 * during binding fills bucketId, confirmationMessage and hasRemovableItem, which onClick reads
 * later. onClick picks a path from the node type and URI, using the AppState item quantity and the
 * host activity's pending flag to block repeated requests. Many paths cast the host to
 * BrowserActivity.
 */
package net.synoto.android.render.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import net.synoto.android.browser.NavigationEngine;
import net.synoto.android.network.NodeParser;
import net.synoto.android.javascript.NodeJavascriptProcessor;
import net.synoto.android.model.ContentNode;
import net.synoto.android.model.NodeTree;
import net.synoto.android.model.Triple;
import net.synoto.android.models.NodeStyle;
import net.synoto.android.state.AppState;
import net.synoto.android.render.BrowserActivity;
import net.synoto.android.render.NodeActivity;
import net.synoto.android.render.TicketMainActivity;
import net.synoto.android.render.image.BarcodeRenderer;
import net.synoto.android.render.image.NinePatchImageTarget;
import net.synoto.android.singletons.ApiClientHolder;
import net.synoto.android.singletons.AppContextHolder;
import net.synoto.android.singletons.ConfigFactory;
import net.synoto.android.singletons.MenuRegistryHolder;
import net.synoto.android.singletons.NodeStoreHolder;
import net.synoto.android.singletons.SettingsHolder;
import net.synoto.android.voucher.ScreenUtils;
import net.synoto.android.voucher.SearchTracker;
import net.synoto.android.voucher.TextFormatter;
import net.synoto.android.voucher.VoucherUtils;

import org.json.JSONObject;

import uk.co.aircoach.mobile.R;
import timber.log.Timber;

/**
 * The cell, cellContainer, cellLayout, cellImage, titleView and subtitleView fields, along with
 * applyCell and isDoubleTap, are inherited, since none of them is declared here.
 */
public class NodeCellFragment extends CellStyleView {

    /**
     * Built from the host activity in onCreateView and used for the login, loadNode and
     * navigateToNode requests that clicks start.
     */
    private NavigationEngine nodeActionHandler;
    /**
     * Read from the ParentID argument. It is the parent used for store lookups, for script
     * parameters and as the navigation target after quantity and basket changes.
     */
    private String parentNodeId;
    /**
     * Set to true only by the tag scan when Bucket.RemovableItem is "1". When true, a tap asks to
     * delete the item instead of navigating.
     */
    private boolean hasRemovableItem = false;
    /**
     * Basket ID taken from the Bucket.RemovableItem.BucketID tag. The delete confirmation uses it
     * to find which basket to remove from; onCreateView resets it to empty.
     */
    private String bucketId = "";
    /**
     * Text taken from the ConfirmationMessage tag. If it is non-empty, button and navigation taps
     * show a dialog with this text first; if empty, they act at once.
     */
    private String confirmationMessage = "";
    /**
     * Set to false only for small QuantityPicker nodes, which makes bindCell give the cell a width
     * that is a share of the screen.
     */
    private boolean useDefaultWidth = true;
    /**
     * Number of entries the last delete removed from the basket. The delete handler branches on
     * whether it is zero, one or more.
     */
    private int removedItemCount = 0;
    /**
     * Subscription to the search event stream, kept so onPause can dispose of it.
     */
    private Disposable reloadSubscription;

    /**
     * Used only when node styling is on and a style was found. It shows the ticket icon on the
     * left when the style asks for it, then runs the normal tag scan.
     */
    private void applyStyle(NodeStyle ns, ContentNode contentNode) {

        if (ns != null) {
            if (ns.leftIcon != null && ns.leftIcon) {
                cellContainer.findViewById(R.id.left_icon).setBackground(VectorDrawableCompat.create(getResources(), R.drawable.ic_dynamic_ticket_icon, null));
                cellContainer.findViewById(R.id.left_icon).setVisibility(View.VISIBLE);
            }
        }
        applyCellIcons(true);
    }

    /**
     * Changes the orderable node in place, so it carries only its first Node.Orderable.Option
     * child, and that option only the passenger entry matching the saved fare type. A malformed
     * price throws before any change is made.
     */
    private ContentNode keepChosenOption(ContentNode cell) {
        // Validates the price; throws if it is not a number
        Float.parseFloat(cell.getPrice());
        // Children come from the shared store by ID. The first child of the option type is used,
        // and the loop breaks after it.
        ArrayList<ContentNode> children = NodeStoreHolder.getInstance().getChildren(cell.getId());
        for (ContentNode child : children) {
            if(!child.getType().equalsIgnoreCase("Node.Orderable.Option")){
                continue;
            } else {
                //OK we have some options here
                ArrayList<ContentNode> passengers = NodeStoreHolder.getInstance().getChildren(child.getId());
                // The saved fare type is read using the node's original ID as the key.
                String status = AppState.getSetting(cell.getOriginalId());
                // Each match overwrites the option's children, so the last matching passenger
                // wins. If none match, the option keeps all its passengers.
                for (ContentNode passenger : passengers){
                    ArrayList<ContentNode> subList = new ArrayList<ContentNode>();
                    subList.add(passenger);
                    // "Adult" must match the whole name, ignoring case. For children any name
                    // containing "Child" counts, and case matters: status "Child 5-15" with
                    // passenger "Child" gives no match, while the reverse does.
                    if (status.equalsIgnoreCase("Adult")){
                        if (passenger.getName().equalsIgnoreCase("Adult")) {
                            child.setChildren(subList);
                        }
                    } else if (status.contains("Child")){
                        if (passenger.getName().contains("Child")) {
                            child.setChildren(subList);
                        }
                    }
                }
                // The node's children are replaced by a list holding only the chosen option, so
                // the basket copy does not carry the other children.
                ArrayList<ContentNode> nodes = new ArrayList<ContentNode>();
                nodes.add(child);
                cell.setChildren(nodes);
                break;
            }
        }
        return cell;
    }

    /**
     * Re-parses the node from its JSON so the script works on a fresh copy, then replaces the cell
     * field with that copy. This happens only when the Node.HasJavascript tag is "1"; otherwise
     * the field is left as it was.
     */
    private void runNodeJavascript(ContentNode cellToProcess, String parentNodeId){
        try {
            ContentNode tempCell = NodeParser.parseNode(new JSONObject(cellToProcess.getJson()));

            if(cellToProcess.hasTag("Node.HasJavascript")&&cellToProcess.getTagValue("Node.HasJavascript").equalsIgnoreCase("1")){
                NodeJavascriptProcessor processor = new NodeJavascriptProcessor();
                // Script parameters come from the parent node if the store has one, otherwise from
                // the copy itself. Both use the current item quantity.
                ContentNode parentNode = NodeStoreHolder.getInstance().getNode(parentNodeId);
                if(parentNode == null){
                    processor.setupNodeJavascriptParams(tempCell, AppState.getItemQuantity());
                } else {
                    processor.setupNodeJavascriptParams(parentNode, AppState.getItemQuantity());
                }

                processor.processNode(tempCell);
                // This assigns the inherited field, not the method's parameter, so the rest of
                // bindCell reads the script result through this.cell.
                cell = tempCell;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Shows a toast message indicating how many items were added to the bucket.
     * 
     * @param addedCount The number of items added to the bucket
     */
    private void showItemsAddedToast(int addedCount) {
        // A count of zero or less shows nothing. A count above one uses the plural basket text;
        // exactly one uses the singular.
        if (addedCount > 0) {
            String message;
            if (addedCount > 1) {
                message = MenuRegistryHolder.getInstance().getText("YourItemsHaveBeenAddedToYourBasket");
            } else {
                message = MenuRegistryHolder.getInstance().getText("YourItemHasBeenAddedToYourBasket");
            }
            Toast.makeText(AppContextHolder.getContext(), message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Adds the current node to the appropriate bucket.
     *
     * @return false when the bucket would pass its maximum item count: nothing was added and a warning shows
     */
    private boolean addToBucket() {
        // The parent node is the product being ordered; this cell is just its add button.
        ContentNode bucketItem = NodeStoreHolder.getInstance().getNode(parentNodeId);
        // Only the two orderable types are added. Any other parent type returns true without
        // adding anything or showing a message.
        if (bucketItem.getType().equalsIgnoreCase("Node.Orderable") ||
            bucketItem.getType().equalsIgnoreCase("Node.Orderable.Purchaseable")) {

            NodeTree bucket = null;
            ArrayList<NodeTree> buckets = AppState.getTicketItems();
            // The target basket is the one whose ID matches, ignoring case, the bucketId held by
            // the host activity, not this fragment's field.
            for (NodeTree tempBucket : buckets) {
                if (tempBucket.getId().equalsIgnoreCase(((BrowserActivity) getActivity()).bucketId)) {
                    bucket = tempBucket;
                    break;
                }
            }

            // If no basket matches, nothing is added, no toast shows and the method still returns
            // true.
            if (bucket != null) {
                if (ConfigFactory.create().getMaxBucketItems() != null) {
                    // The basket's current size plus the chosen quantity must stay within the
                    // configured maximum. For example, 8 existing + 3 chosen = 11 > 10, so the add
                    // is refused, while 8 + 2 = 10 is allowed.
                    if (bucket.getChildCount() + AppState.getItemQuantity() > ConfigFactory.create().getMaxBucketItems()) { // Maximum items threshold by config

                        Snackbar snackbar = Snackbar.make(cellContainer, String.format(MenuRegistryHolder.getInstance().getText("MaxBucketItems"), ConfigFactory.create().getMaxBucketItems()), Snackbar.LENGTH_INDEFINITE);
                        // The action only exists to show an OK label; tapping it just dismisses
                        // the indefinite snackbar.
                        snackbar.setAction(MenuRegistryHolder.getInstance().getText("OK"), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                            }
                        });
                        snackbar.show();
                        return false;

                    }
                    // The node is trimmed to the chosen option, and that node is passed to
                    // addClones along with the quantity.
                    ContentNode payload = keepChosenOption(bucketItem);
                    bucket.addClones(payload, AppState.getItemQuantity());
                    if (ConfigFactory.create().isVibrationEnabled()) {
                        Vibrator vibrator = (Vibrator) AppContextHolder.getContext().getSystemService(Context.VIBRATOR_SERVICE);
                        if (vibrator != null) {
                            // A 100 ms pulse confirms the add when the config turns vibration on
                            // and the device has a vibrator.
                            vibrator.vibrate(100);
                        }
                    }

                } else {

                    ContentNode payload = keepChosenOption(bucketItem);
                    bucket.addClones(payload, AppState.getItemQuantity());
                    if (ConfigFactory.create().isVibrationEnabled()) {
                        Vibrator vibrator = (Vibrator) AppContextHolder.getContext().getSystemService(Context.VIBRATOR_SERVICE);
                        if (vibrator != null) {
                            vibrator.vibrate(100);
                        }
                    }

                }
                // The toast count is the chosen quantity, so 1 gives the singular text and 3 the
                // plural.
                showItemsAddedToast(AppState.getItemQuantity());

                ((net.synoto.android.render.BrowserActivity) getActivity()).clearFragments();
                ((net.synoto.android.render.BrowserActivity) getActivity()).navigateTo(parentNodeId);
            }
        }
        // Only the over-limit case returns false; callers go on to reset the order after any true
        // result.
        return true;
    }

    /**
     * Stores its Disposable for onPause to dispose. Each emitted string re-runs the node script on
     * the current cell; errors and completion are ignored.
     */
    private Observer<String> createReloadObserver() {
        return new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {
                reloadSubscription = d;
            }

            @Override
            public void onNext(String s) {
                runNodeJavascript(cell, parentNodeId);
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        };
    }

    /**
     * Scans the node's tags. Triple second is the key and third the value; keys are matched
     * ignoring case. The scan shows icons and saves the values that click handling needs later.
     */
    private void applyCellIcons(boolean skipTextStyling) {
        List<Triple> allStyles = cell.getTags();
        Iterator<Triple> allStylesIterator = allStyles.iterator();
        while (allStylesIterator.hasNext()) {
            Triple style = allStylesIterator.next();
            if (style.getSecond().equalsIgnoreCase("Bucket.RemovableItem")) {
                if (style.getThird().equalsIgnoreCase("1")) {
                    hasRemovableItem = true;
                    ImageView deletionIcon = cellContainer.findViewById(R.id.right_icon);
                    // The container stops taking taps, so only the delete icon reaches onClick; it
                    // then takes the removable path.
                    cellContainer.setClickable(false);

                    deletionIcon.setOnClickListener(this);
                    try {
                        // Get layout parameters
                        ViewGroup.LayoutParams layoutParams = deletionIcon.getLayoutParams();

                        // Set the new width and height
                        layoutParams.width = VoucherUtils.dpToPx(50);
                        // The delete icon is forced to 50 dp square, whatever size the layout gave
                        // it.
                        layoutParams.height = VoucherUtils.dpToPx(50);

                        // Apply the new dimensions to the image view
                        deletionIcon.setLayoutParams(layoutParams);

                        deletionIcon.setImageDrawable(getResources().getDrawable(R.drawable.bucket_delete_icon));
                        deletionIcon.setPadding(20, 20, 20, 20);
                        deletionIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        deletionIcon.setVisibility(View.VISIBLE);
                    } catch (Exception ex) {
                        Timber.e("Problem setting Bucket Delete Icon: %s", ex.getLocalizedMessage());
                    }
                }
            } else if (style.getSecond().equalsIgnoreCase("Bucket.RemovableItem.BucketID")) {
                // Store the value for later use on click events
                bucketId = style.getThird();
            } else if (style.getSecond().equalsIgnoreCase("ConfirmationMessage")) {
                confirmationMessage = style.getThird();
            } else if (style.getSecond().equalsIgnoreCase("Style.Icon")) {
                String iconUrl = style.getThird();
                // An empty icon URL is skipped, so no icon view is made visible.
                if (!iconUrl.isEmpty()) {
                    boolean rightAligned = false;
                    for (Triple innerStyle : allStyles) {
                        // Any Style.Icon.RightAligned tag, whatever its value, moves the icon to
                        // the right side.
                        if (innerStyle.getSecond().equalsIgnoreCase("Style.Icon.RightAligned")) {
                            rightAligned = true;
                        }
                    }

                    // Glide.with(this) ties the load to this fragment's lifecycle, so the request
                    // is dropped when the fragment stops.
                    RequestBuilder<Bitmap> imageRequest = Glide.with(this).asBitmap();
                    imageRequest.load(iconUrl);

                    if (rightAligned) {
                        imageRequest.into(new NinePatchImageTarget(cellContainer.findViewById(R.id.right_icon), iconUrl));

                        cellContainer.findViewById(R.id.right_icon).setVisibility(View.VISIBLE);
                        // The renderer sizes the icon view from the node and the screen width,
                        // after the view is made visible.
                        new BarcodeRenderer(cell, ScreenUtils.getScreenWidth(getActivity())).applyIconDimensions(cellContainer.findViewById(R.id.right_icon));
                    } else {
                        imageRequest.into(new NinePatchImageTarget(cellContainer.findViewById(R.id.left_icon), iconUrl));

                        cellContainer.findViewById(R.id.left_icon).setVisibility(View.VISIBLE);
                        new BarcodeRenderer(cell, ScreenUtils.getScreenWidth(getActivity())).applyIconDimensions(cellContainer.findViewById(R.id.left_icon));
                    }
                }
            } else if (style.getSecond().equalsIgnoreCase("Style.Accessibility.Label")) {
                // Accessibility labels override the screen reader text without changing the
                // visible text.
                titleView.setContentDescription(style.getThird());
            } else if (style.getSecond().equalsIgnoreCase("Style.Accessibility.SubtitleLabel")) {
                subtitleView.setContentDescription(style.getThird());
            } else if (style.getSecond().equalsIgnoreCase("DisableOnClick")) {
                if (style.getThird().equalsIgnoreCase("1")) {

                }
            }
        }
    }

    /**
     * Opens the tickets screen for a logged-in user, or shows a prompt and starts login. The
     * activity's pending flag is set first, so later taps do nothing while it is set.
     */
    private void navigateToWallet() {
        Timber.d("navigateToWallet: ButtonIsDisabled - %s", ((BrowserActivity) getActivity()).hasPendingFlag());

        if (!((BrowserActivity) getActivity()).hasPendingFlag()) {
            ((net.synoto.android.render.BrowserActivity) getActivity()).setPendingFlag(true);
            // A non-empty AuthHeader string on the API client counts as being logged in.
            if (!ApiClientHolder.getInstance().getString("AuthHeader").isEmpty()) {

                Intent intent = new Intent(getActivity(), TicketMainActivity.class);
                getActivity().startActivity(intent);
            } else {
                Toast.makeText(AppContextHolder.getContext(), MenuRegistryHolder.getInstance().getText("YouNeedToBeLoggedInToDownloadTickets"), Toast.LENGTH_SHORT).show();
                nodeActionHandler.login(true, null);
            }
        }
    }

    /**
     * The cell is rebound on every resume, so script output, quantity and price are fresh after
     * returning from another screen. If the node was not found at creation, binding is skipped.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (cell != null) {
            bindCell(cell, parentNodeId);
        }
    }

    @Override
    public void onPause() {
        // Stops reload events reaching this cell while it is not visible. onResume subscribes
        // again through bindCell.
        super.onPause();
        if (reloadSubscription != null) {
            reloadSubscription.dispose();
        }
    }

    /**
     * Requires the NodeID and ParentID arguments. The node is found by child ID under the parent;
     * binding waits until onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        cellContainer = inflater.inflate(R.layout.fragment_main_layout, container, false);
        cellLayout = cellContainer.findViewById(R.id.cell_background);
        cellImage = cellContainer.findViewById(R.id.layout_image_background);

        final Bundle bundle = getArguments();
        String nodeId = bundle.getString("NodeID");
        parentNodeId = bundle.getString("ParentID");

        cell = NodeStoreHolder.getInstance().getChildNode(nodeId, parentNodeId);
        // Only QuantityPicker nodes whose Style.id contains "small" get the narrow width that
        // bindCell applies.
        if(cell!=null && cell.getTagValue("Node.Type").equalsIgnoreCase("QuantityPicker") && cell.getTagValue("Style.id").contains("small")){
            useDefaultWidth = false;
        }

        nodeActionHandler = new NavigationEngine(getActivity());
        bucketId = "";

        // Make sure everything is nicely clickable
        cellContainer.setClickable(true);
        // The whole cell forwards taps to onClick. The tag scan may later turn this off for
        // removable items, and bindCell turns it off for narrow cells.
        cellContainer.setOnClickListener(this);

        return cellContainer;
    }

    /**
     * The parameter keeps the node passed in, while runNodeJavascript may replace this.cell.
     * Title, subtitle and applyCell use the replaced node; the "." check, style lookup, type and
     * price use the passed one.
     */
    protected void bindCell(final ContentNode cell, final String parentNodeId) {
        runNodeJavascript(cell, parentNodeId);
        // A name of "." zeroes the margins on the title holder's existing layout params.
        if (cell.getName().equalsIgnoreCase(".")) {
            LinearLayout mLayout = cellContainer.findViewById(R.id.title_subtitle_holder);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mLayout.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
        }

        titleView = cellContainer.findViewById(R.id.titleMain);
        subtitleView = cellContainer.findViewById(R.id.subtitle);

        if (titleView != null) {
            titleView.setText(TextFormatter.format(this.cell.getName()));
            // An empty name sets the text size to zero, so the title takes no visible space.
            if(this.cell.getName().isEmpty())titleView.setTextSize(0);
        }

        // The subtitle is shown only when it has text. Otherwise its view keeps whatever
        // visibility the layout gives it.
        if (!this.cell.getSubtitle().isEmpty() && subtitleView != null) {
            subtitleView.setText(TextFormatter.format(this.cell.getSubtitle()));
            subtitleView.setVisibility(View.VISIBLE);
        }

        applyCell(this.cell);
        NodeStyle ns = null;
        // If styling is off or no style has the node's Style.Id, only the tag scan runs.
        if (ConfigFactory.create().isNodeStylingEnabled()) {
            String styleName = cell.getTagValue("Style.Id");
            ns = SettingsHolder.getInstance().getStyle(styleName);
            if (ns != null) {
                applyStyle(ns, cell);
            } else {
                applyCellIcons(false);
            }
        } else {
            applyCellIcons(false);
        }
        if (cell.getType().equalsIgnoreCase("Node.Orderable.Purchaseable")) {
            // The price is shown with two decimals after the configured symbol, replacing any
            // subtitle. For example, "12.5" with "£" shows "£12.50". A non-numeric price throws
            // here.
            String pricing = ConfigFactory.create().getCurrencySymbol() + String.format("%.2f", Double.valueOf(cell.getPrice()));
            subtitleView.setText(pricing);
            subtitleView.setVisibility(View.VISIBLE);
        }
        if(!useDefaultWidth){
            int devWidth = ScreenUtils.getScreenWidth(getActivity());
            // The width percentage is 100 minus the style's cellWidth, or 55 if there is no
            // positive cellWidth. For example, cellWidth 30 on a 1080 px screen gives 70% = 756
            // px; the default gives 594 px.
            int layoutWidth = ns != null && ns.cellWidth > 0 ? 100 - (int)ns.cellWidth : 55;
            FlexboxLayout.LayoutParams layoutParams = new FlexboxLayout.LayoutParams((int)(devWidth * layoutWidth / 100f), FlexboxLayout.LayoutParams.WRAP_CONTENT);
            cellContainer.findViewById(R.id.layoutWidth).setLayoutParams(layoutParams);
            cellContainer.setClickable(false);

        }

        if (this.cell.getType().equalsIgnoreCase("Node.FormControls.Button")) {
            // Button cells subscribe so their script re-runs on each search event. The Disposable
            // from onSubscribe replaces any earlier stored one.
            SearchTracker.getInstance().getEventStream().subscribe(createReloadObserver());
        }
    }

    @Override
    public void onClick(View view) {
        long currentTime = System.currentTimeMillis();
        // A second tap within the inherited double-tap window is dropped before any action starts.
        if (isDoubleTap(currentTime)) {
            Timber.d("Double tap detected on : %s", view);
            return;
        }

        super.onClick(view);

        String nodeId = getArguments().getString("NodeID");

        // The postback URI is reset on every tap: it takes the cell's tag, or becomes empty when
        // there is no cell.
        AppState.setPostbackUri(cell == null ? "" : cell.getTagValue("Style.Cell.PostbackUri"));

        // Link cells are handled first. Empty URIs and the newsfeed link stop here; refresh,
        // languages, non-internal and unmatched internal links fall through to the general
        // handling below.
        if (cell != null && cell.getType().equalsIgnoreCase("Node.Link")) {
            // Setup the data for the fragment
            String url = cell.getUri();
            if (url.isEmpty()) return;
            if (url.startsWith("internal://")) {
                if (url.startsWith("internal://appboynewsfeed")) {
                    return;
                } else {
                    Timber.d("Handling internal://");
                    // This is checked before the count actions, so only URIs containing ".../add"
                    // reach it. A non-empty disable list shows the information dialog instead of
                    // changing the basket.
                    if (url.contains("internal://bucketaction/add")) { // This is an action and NOT a navigate
                        if (AppState.getDisableBucketActions().isEmpty()) {
                            // A refused add (over the limit) leaves the order and quantity
                            // untouched. Any other result resets the order, sets the quantity back
                            // to 1 and closes the screen.
                            if (!addToBucket()) return;
                            AppState.resetOrder();
                            AppState.setItemQuantity(1);
                            getActivity().finish();
                        } else {
                            showInformationDialog();
                        }
                        return;
                    } else if (url.contains("internal://back")) {
                        getActivity().finish();
                        return;

                    } else if (url.contains("internal://home")) {
                        // Off the root screen, the offline flag is set and the screen closes; on
                        // the root screen only the drawer closes. Any other host does nothing.
                        if (getActivity() instanceof BrowserActivity) {
                            if (!((BrowserActivity) getActivity()).isRootScreen()) {
                                AppState.setOffline(true);
                                getActivity().finish();
                            } else {
                                ((BrowserActivity) getActivity()).closeDrawer();
                            }
                        }
                        return;

                    } else if (url.contains("internal://refresh") || url.contains("internal://languages")) {
                        // No action for these links here
                    } else if (url.equalsIgnoreCase("internal://tickets")) {
                        navigateToWallet();
                        return;

                    } else if (url.contains("internal://map")) {
                        String[] parts = url.split("/");
                        String nodeIdMap = parts[parts.length - 1];

                        ContentNode mapNode = NodeStoreHolder.getInstance().getNode(nodeIdMap);
                        if (getActivity() instanceof NodeActivity) {
                            ((NodeActivity) getActivity()).selectMarker(mapNode);
                        }
                        return;

                    } else if (url.startsWith("internal://bucketaction/count/increment")) {
                        if (AppState.getDisableBucketActions().isEmpty()) {
                            Timber.d("Increment bucket items");
                            // The quantity goes up by one only within the configured maximum. With
                            // a maximum of 4, a quantity of 3 becomes 4, while 4 stays 4 with no
                            // message. Reopening the parent redraws it with the new quantity.
                            int bucketItemsCount = AppState.getItemQuantity() + 1;

                            // Check we don't exceed the max item threshold
                            Integer maxItems = ConfigFactory.create().getMaxBucketItems();

                            if (maxItems == null || bucketItemsCount <= maxItems) {
                                AppState.setItemQuantity(bucketItemsCount);
                                ((BrowserActivity) getActivity()).clearFragments();
                                ((BrowserActivity) getActivity()).navigateTo(parentNodeId);
                            }
                        } else {
                            showInformationDialog();
                        }
                        return;
                    } else if (url.startsWith("internal://bucketaction/count/decrement")) {
                        if (AppState.getDisableBucketActions().isEmpty()) {
                            Timber.d("Decrement bucket items");
                            int bucketItemsCount = AppState.getItemQuantity();
                            // The quantity never falls below 1: at 1 the tap does nothing.
                            if (bucketItemsCount > 1) {
                                AppState.setItemQuantity(bucketItemsCount - 1);
                                ((BrowserActivity) getActivity()).clearFragments();
                                ((BrowserActivity) getActivity()).navigateTo(parentNodeId);
                            }
                        } else {
                            showInformationDialog();
                        }
                        return;
                    } else if (url.startsWith("internal://journeyplanner")) {
                        Timber.d("Journey Planner : New client side UI creation from here");
                        return;
                    }
                }
            }
        } else if (cell != null && cell.getType().equalsIgnoreCase("Node.FormControls.Button")) {
            // The request sends this control's node ID with the HandleControlClickEvent init type.
            Map<String, String> params = new HashMap<String, String>();
            params.put("InitType", "HandleControlClickEvent");
            params.put("ControlNodeID", nodeId);

            // Run javascript
            runNodeJavascript(cell, parentNodeId);

            Timber.d("OnClick(Node.FormControls.Button): ButtonIsDisabled - %s", ((BrowserActivity) getActivity()).hasPendingFlag());
            // The pending flag is set before the request or the dialog, so repeat taps are
            // ignored. Only Cancel in the dialog clears it on this path.
            if (!((BrowserActivity) getActivity()).hasPendingFlag()) {
                ((net.synoto.android.render.BrowserActivity) getActivity()).setPendingFlag(true);

                if (confirmationMessage.isEmpty()) {
                    // The soft keyboard is hidden before the request goes out.
                    getActivity().getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    nodeActionHandler.loadNode(null, params);
                } else {
                    final androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity()).create();
                    dialog.setTitle(MenuRegistryHolder.getInstance().getText("Confirm"));
                    dialog.setMessage(confirmationMessage);
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, MenuRegistryHolder.getInstance().getText("OK"), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface ddialog, int which) {
                            getActivity().getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                            nodeActionHandler.loadNode(null, params);
                        }
                    });

                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, MenuRegistryHolder.getInstance().getText("Cancel"), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface ddialog, int which) {
                            ((BrowserActivity) getActivity()).setPendingFlag(false);
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }

            }
            return;
        }

        // See if we have a removable button
        if (hasRemovableItem) {
            final androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity()).create();
            dialog.setTitle(MenuRegistryHolder.getInstance().getText("Confirm"));
            dialog.setMessage(MenuRegistryHolder.getInstance().getText("ConfirmBucketItemDelete"));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, MenuRegistryHolder.getInstance().getText("OK"), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface ddialog, int which) {

                    // Find the corresponding bucket
                    ArrayList<NodeTree> buckets = AppState.getTicketItems();
                    // The parent is read before deleting; its type and parent ID decide where to
                    // go next.
                    ContentNode parentCell = NodeStoreHolder.getInstance().getNode(parentNodeId);

                    for (NodeTree bucket : buckets) {
                        if (bucket.getId().equalsIgnoreCase(bucketId)) {

                            // Now do the deletion
                            removedItemCount = bucket.removeById(nodeId);
                            NodeStoreHolder.getInstance().removeNodeById(nodeId);
                            if (removedItemCount >= 1) {

                                // Under a Group parent: if exactly one entry went and
                                // RefreshCheckout is "1", the basket is submitted and the screen
                                // closes. Otherwise the grandparent screen reopens and the
                                // activity stays open.
                                if(parentCell != null && parentCell.getType().equalsIgnoreCase("Node.Group")) {
                                    if (cell.getTagValue("Bucket.RemovableItem.RefreshCheckout").contentEquals("1") && removedItemCount == 1) {
                                        Map<String, String> params = new HashMap<String, String>();
                                        params.put("InitType", "SubmitBucket");
                                        params.put("BucketID", bucket.getId());

                                        nodeActionHandler.loadNode(null, params);
                                    } else {
                                        String siblingNodeId = parentCell.getParentId();
                                        ((net.synoto.android.render.BrowserActivity) getActivity()).clearFragments();
                                        ((net.synoto.android.render.BrowserActivity) getActivity()).navigateTo(siblingNodeId);
                                        continue;
                                    }
                                } else {
                                    // A parent that is not a Group leaves the screen open. Only a
                                    // zero count, or the submit case, reaches finish.
                                    continue;
                                }
                            }

                            // Finish the hierarchy
                            getActivity().finish();
                        }
                    }
                }
            });

            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, MenuRegistryHolder.getInstance().getText("Cancel"), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface ddialog, int which) {
                    dialog.dismiss();
                    return;
                }
            });

            dialog.show();
        } else if (cell != null) {
            // A target URI containing "Logout" changes the confirmation buttons to Yes and No.
            boolean shouldLogout = cell.getTargetUri().contains("Logout");

            // Plain leaf nodes never navigate. They only toggle their collapse set when they have
            // a Style.Cell.Collapse.SetID tag.
            if (cell.getType().equals("Node") && cell.getTreeMode().equalsIgnoreCase("leaf")) {

                if (cell.getTreeMode().equalsIgnoreCase("leaf") && cell.hasTag("Style.Cell.Collapse.SetID")) {
                    ((net.synoto.android.render.BrowserActivity) getActivity()).toggleCollapseSet(cell.getTagValue("Style.Cell.Collapse.SetID"));
                }

            } else {
                Timber.d("OnClick(Node): ButtonIsDisabled - %s", ((BrowserActivity) getActivity()).hasPendingFlag());
                // This path checks the pending flag but does not set it. Navigation goes by the
                // NodeID argument, not by the bound cell.
                if (!((BrowserActivity) getActivity()).hasPendingFlag()) {
                    if (confirmationMessage.isEmpty()) {
                        nodeActionHandler.navigateToNode(nodeId);
                    } else {

                        final androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                        dialogBuilder.setTitle(MenuRegistryHolder.getInstance().getText("AreYouSure"));
                        dialogBuilder.setMessage(confirmationMessage);
                        String yesButtonString = MenuRegistryHolder.getInstance().getText("TicketsDownloadedYes");
                        String cancelButtonString = MenuRegistryHolder.getInstance().getText("Cancel");

                        // Non-logout confirmations use the ticket-download Yes text with Cancel.
                        if (shouldLogout) {
                            yesButtonString = MenuRegistryHolder.getInstance().getText("Yes");
                            cancelButtonString = MenuRegistryHolder.getInstance().getText("No");
                        }

                        dialogBuilder.setPositiveButton(yesButtonString, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                // Navigation starts only after the user accepts; Cancel just
                                // closes the dialog.
                                nodeActionHandler.navigateToNode(nodeId);
                            }
                        });
                        dialogBuilder.setNegativeButton(cancelButtonString, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });

                        dialogBuilder.create().show();
                    }
                }
            }
        }
    }
}
