/*
 * Shows one purchasable node's price and description, with minus and plus buttons that set a
 * quantity, and adds that many items to the basket on a click. onCreateView loads the node named
 * in the arguments and fills the views through applyCellItems. The plus and minus buttons go
 * through adjustQuantity, which bounds the count and relabels the add button. Clicks on the add
 * button or on the cell go to onClick. onClick adds clones of the node to the matching ticket
 * item, then either finishes the activity or refreshes the footer totals, and resets the quantity
 * to 1.
 */
package net.synoto.android.render.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.synoto.android.singletons.AppContextHolder;
import net.synoto.android.singletons.ConfigFactory;
import net.synoto.android.singletons.MenuRegistryHolder;
import net.synoto.android.singletons.NodeStoreHolder;
import net.synoto.android.model.ContentNode;
import net.synoto.android.model.NodeTree;
import net.synoto.android.render.BrowserActivity;
import net.synoto.android.state.AppState;
import net.synoto.android.voucher.TextFormatter;
import uk.co.aircoach.mobile.R;
import timber.log.Timber;

/**
 * Displays a purchasable item with a button for adding the item to the basket
 */
public class PurchasableFragment extends CellStyleView {

    /**
     * Quantity to add; it is kept between 1 and the configured maximum basket quantity and reset
     * to 1 after each handled click.
     */
    int quantity = 1;
    ContentNode node = null;

    private void applyCellItems(ContentNode cell) {
        TextView price =
                cellContainer.findViewById(R.id.Price);

        TextView description =
                cellContainer.findViewById(R.id.Description);

        Button addToBucketButton =
                cellContainer.findViewById(R.id.AddToYourBucket);

        LinearLayout addToBucketWidget =
                cellContainer.findViewById(R.id.AddToBucketWidget);

        Button minusButton = cellContainer.findViewById(R.id.minus);
        Button plusButton = cellContainer.findViewById(R.id.plus);

        // The price is shown with two decimals after a pound sign, so 3.5 is shown as £3.50.
        price.setText("£" + String.format("%.2f", Double.valueOf(cell.getPrice())));
        description.setText(TextFormatter.format(cell.getDescription()));

        addToBucketButton.setText("ADD 1 TO YOUR BASKET");
        minusButton.setText("-");
        plusButton.setText("+");

        // The cell background colour falls back to the body background colour when the cell tag is
        // empty. The result must be a string that Color.parseColor accepts, such as #RRGGBB.
        String bgColor = cell.getTagValue("Style.Cell.BackgroundColor");

        if (bgColor.isEmpty()) {
            bgColor = cell.getTagValue("Style.Body.BackgroundColor");
        }

        price.setBackgroundColor(Color.parseColor(bgColor));
        description.setBackgroundColor(Color.parseColor(bgColor));
        addToBucketWidget.setBackgroundColor(Color.parseColor(bgColor));

        addToBucketButton.setBackgroundColor(Color.parseColor(AppState.getHeaderBackgroundColor()));
        // The add button shares the fragment's click handler with the whole cell, so both end in
        // onClick.
        addToBucketButton.setOnClickListener(this);

        minusButton.setBackgroundColor(getResources().getColor(R.color.colorBlack));
        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adjustQuantity(false);
            }
        });

        plusButton.setBackgroundColor(getResources().getColor(R.color.colorBlack));
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adjustQuantity(true);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        cellContainer =
                inflater.inflate(R.layout.orderable_purchasable_def,
                        container, false);

        Bundle bundle = getArguments();
        String purchaseId = bundle.getString("NodeID");

        node = NodeStoreHolder.getInstance()
                .getNode(
                        purchaseId
                );
        applyCellItems(
                node
        );

        cellContainer.setClickable(true);
        cellContainer.setOnClickListener(this);

        return cellContainer;
    }

    void adjustQuantity(boolean increase) {

        Button addToBucketButton =
                cellContainer.findViewById(R.id.AddToYourBucket);

        if (increase) {
            // The maximum is read from a newly created config on each press. With a maximum of 5,
            // the label stops at ADD 5 TO YOUR BASKET, and minus stops at ADD 1.
            if (quantity < ConfigFactory.create().getMaxBasketQuantity()) {
                quantity++;
            }
        } else {
            if (quantity > 1) {
                quantity--;
            }
        }

        addToBucketButton.setText(String.format("ADD %d TO YOUR BASKET", quantity));
    }

    @Override
    public void onClick(View v) {
        // A tap that isDoubleTap reports as too close to the previous one is ignored, which keeps
        // one tap from adding the items twice.
        if (isDoubleTap(System.currentTimeMillis())) {
            Timber.d("Double tap detected on : %s", v);
            return;
        }

        super.onClick(v);
        // Only nodes of type Node.Orderable.Purchaseable, compared case-insensitively, are added;
        // other types only reset the quantity.
        if (node.getType().equalsIgnoreCase("Node.Orderable.Purchaseable")) {
            // Every ticket item whose id equals the node's bucket id receives quantity clones. If
            // none matches, nothing is added, but the toast below is still shown.
            for (NodeTree item : AppState.getTicketItems()) {
                if (item.getId().equals(node.getBucketId())) {
                    item.addClones(node, quantity);
                }
            }

            // The config decides whether adding closes the activity or keeps it open; the else
            // path needs the activity to be a BrowserActivity with a footer fragment.
            if (ConfigFactory.create().isFinishOnAddToBasket()) {
                getActivity().finish();
            } else {
                ((BrowserActivity) getActivity()).footerFragment.refreshBucketTotals();
            }

            Context context = AppContextHolder.getContext();
            final String msg = MenuRegistryHolder.getInstance()
                    .getText("YourItemHasBeenAddedToYourBasket");
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
        // The reset runs for every click that passes the double-tap check, so the next add starts
        // again at 1.
        quantity = 1;
        ((Button) cellContainer.findViewById(R.id.AddToYourBucket)).setText("ADD 1 TO YOUR BASKET");
    }
}
