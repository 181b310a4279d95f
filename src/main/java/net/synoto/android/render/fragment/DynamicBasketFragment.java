/*
 * Shows running basket totals for a node and posts the node back when the cell or its checkout
 * button is tapped. Basket entries live in a list that is shared by onResume, the broadcast
 * receiver and onClick. onResume loads the list from AppState, registers for
 * "basket_update_filter" broadcasts and shows the totals. Each broadcast merges one entry by id
 * and recomputes the totals, and onPause unregisters the receiver. A tap stores the list back in
 * AppState before sending the postback, so the next resume starts from the same entries.
 */
package net.synoto.android.render.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import net.synoto.android.browser.NavigationEngine;
import net.synoto.android.models.DynamicBasketEntry;
import net.synoto.android.models.DynamicBasketEntryList;
import net.synoto.android.models.NodeStyle;
import net.synoto.android.singletons.AppContextHolder;
import net.synoto.android.singletons.ConfigFactory;
import net.synoto.android.singletons.MenuRegistryHolder;
import net.synoto.android.singletons.NodeStoreHolder;
import net.synoto.android.singletons.SettingsHolder;
import net.synoto.android.state.AppState;
import uk.co.aircoach.mobile.R;
import timber.log.Timber;

public class DynamicBasketFragment extends CellStyleView {

    /**
     * Read from the arguments; used both to load the node and as the postback target.
     */
    private String nodeId;
    private Button checkoutButton = null;
    private LinearLayout totalContainer = null;
    private FrameLayout checkoutFrame = null;
    /**
     * Replaced as a whole in onResume whenever AppState holds any entries; otherwise the current
     * list is kept.
     */
    private ArrayList<DynamicBasketEntry> entries = new ArrayList<>();
    private NavigationEngine postbackSender;
    /**
     * Null when styling is disabled or no style matches the id; applyLayout and updateTotals check
     * for this.
     */
    private NodeStyle style;

    private BroadcastReceiver basketReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The update replaces the quantity of an entry with the same id rather than adding to
            // it. For example, if A has quantity 2 and an update for A has quantity 3, A ends with
            // 3, while an unknown id is appended.
            DynamicBasketEntry updatedEntry = intent.getParcelableExtra("dynamic_basket_update");

            boolean existed = false;
            for (DynamicBasketEntry entry : entries) {
                if(entry.getId().equals(updatedEntry.getId())){
                    entry.setQuantity(updatedEntry.getQuantity());
                    existed = true;
                    break;
                }
            }

            if(!existed)
                entries.add(updatedEntry);

            updateTotals();
        }
    };

    private void applyButtonStyle(NodeStyle style)
    {
        if(checkoutButton != null){
            // Each colour is applied only when the style defines it, and is parsed by
            // Color.parseColor.
            if(style.bgColour != null)
                checkoutButton.setBackgroundColor(Color.parseColor(style.bgColour));

            if(style.titleFontColour != null)
                checkoutButton.setTextColor(Color.parseColor(style.titleFontColour));
        }
    }

    private void logUnsupportedTags()
    {
        Timber.e("Not Implemented. No tag handling for Dynamic Basket");
    }

    private void applyLayout()
    {
        View container = cellContainer.findViewById(R.id.layoutWidth);
        ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
        // Changes the existing layout params object in place.
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

        applyCell(cell);

        if(style != null)
            applyButtonStyle(style);
        else
            logUnsupportedTags();

    }

    private void updateTotals()
    {
        // Total is the sum of price times quantity. Entries priced 2.5 × 2 and 4.0 × 1 give
        // quantity 3 and total 9.0, accumulated as a float.
        float totalPrice = 0;
        int quantity = 0;

        for (DynamicBasketEntry e : entries) {
            quantity += e.getQuantity();
            totalPrice += (e.getPrice()*e.getQuantity());
        }

        // The localised_price string resource formats the total.
        String t = AppContextHolder.getContext().getResources().getString(R.string.localised_price, totalPrice);
        String template = MenuRegistryHolder.getInstance().getLabel("DynamicBasketTotalQuantity");
        // The quantity label is a format template taken from the menu registry.
        String q = String.format(template, quantity);

        titleView.setText(q);
        subtitleView.setText(t);

        // For button styles titleView points at the summary view, which gets the book-tickets
        // label directly followed by the price with no separator.
        if(style != null && style.id.contains("button")) {
            String btnQ = String.format(MenuRegistryHolder.getInstance().getLabel("DynamicBasketBookTicketsQuantity"), quantity);
            titleView.setText(btnQ+t);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume, so updates are received only while the fragment
        // is resumed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(basketReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        DynamicBasketEntryList el = AppState.getBasketEntries(); // Load entries from AppState

        // An empty stored list leaves the in-memory entries untouched.
        if(!el.getAll().isEmpty())
            entries = el.getAll();

        // Register receiver
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(basketReceiver, new IntentFilter("basket_update_filter"));

        // Totals are refreshed on every resume, even if no broadcast arrives.
        updateTotals();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        cellContainer = inflater.inflate(R.layout.dynamic_basket_layout, container, false);
        postbackSender = new NavigationEngine(getActivity());

        cellLayout = cellContainer.findViewById(R.id.cell_background);
        titleView = cellContainer.findViewById(R.id.total_quantity);
        subtitleView = cellContainer.findViewById(R.id.total_price);
        checkoutButton = cellContainer.findViewById(R.id.checkout_button);
        totalContainer = cellContainer.findViewById(R.id.total_container);
        checkoutFrame = cellContainer.findViewById(R.id.checkout_frame);

        Bundle args  = getArguments();

        // The arguments must be present and carry NodeID.
        nodeId = args.getString("NodeID");

        cell = NodeStoreHolder.getInstance().getNode(nodeId);

        // With no node the bare layout is returned, with no listeners attached and no styling
        // applied.
        if( cell == null )
            return cellContainer;

        //if we have the flag, do styling stuff
        if(ConfigFactory.create().isStylingEnabled()) {

            String styleId = cell.getTagValue("Style.Id");
            style = SettingsHolder.getInstance().getStyle(styleId);
            // Button styles make the whole cell the tap target and hide the separate totals and
            // checkout areas.
            if (styleId.contains("button")) {
                // Redirects updateTotals to the single summary line.
                titleView = cellContainer.findViewById(R.id.total_summary);
                totalContainer.setVisibility(View.GONE);
                checkoutFrame.setVisibility(View.GONE);
                cellContainer.setOnClickListener(this);

            } else {
                View text = cellContainer.findViewById(R.id.total_summary);
                text.setVisibility(View.GONE);

                // The node name becomes the checkout label, falling back to the "Complete" label
                // when it is empty.
                final String price = cell.getName();

                if(price == null || price.isEmpty())
                    checkoutButton.setText(MenuRegistryHolder.getInstance().getLabel("Complete"));
                else
                    checkoutButton.setText(price);

                checkoutButton.setOnClickListener(this);
            }
        }

        // When styling is disabled no click listener has been attached above.
        applyLayout();

        return cellContainer;
    }

    @Override
    public void onClick(View v) {

        // Taps that isDoubleTap flags are ignored, so a quick second tap does not send a second
        // postback.
        if (isDoubleTap(System.currentTimeMillis())) {
            Timber.d("Double tap detected on : %s", nodeId);
            return;
        }

        super.onClick(v);

        // Saved before the postback so that the next screen and the next onResume see the current
        // quantities.
        AppState.setBasketEntries(new DynamicBasketEntryList(entries)); // Store entries in AppState

        // Send nodeId for postback.
        postbackSender.postback(nodeId);
    }

}
