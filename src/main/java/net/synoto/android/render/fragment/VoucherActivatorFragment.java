/*
 * Shows one voucher-activation cell and starts activation when it is tapped. onCreateView reads
 * the node id, parent id and a hide flag from the arguments, then finds the cell in the node
 * store. When native widgets are shown, it inflates a layout with an activate button and applies
 * the cell's text, optional style and icons. Otherwise the cell goes to bindCell. A tap, unless it
 * is a double tap, passes the parent node to VoucherUtils.activateVoucher.
 */
package net.synoto.android.render.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import net.synoto.android.models.NodeStyle;
import net.synoto.android.model.ContentNode;
import net.synoto.android.model.Triple;
import net.synoto.android.render.image.BarcodeRenderer;
import net.synoto.android.render.image.NinePatchImageTarget;
import net.synoto.android.singletons.ConfigFactory;
import net.synoto.android.singletons.MenuRegistryHolder;
import net.synoto.android.singletons.NodeStoreHolder;
import net.synoto.android.singletons.SettingsHolder;
import net.synoto.android.state.AppState;
import net.synoto.android.voucher.ScreenUtils;
import net.synoto.android.voucher.VoucherUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import timber.log.Timber;
import uk.co.aircoach.mobile.R;

public class VoucherActivatorFragment extends NodeCellFragment {

    private Button activateButton = null;
    /**
     * Comes from the "HideNativeWidgets" argument and decides between bindCell and the button
     * layout.
     */
    private boolean hideNativeWidgets;
    /**
     * Used twice: to look up the cell as a child node, and in onClick to fetch the node passed to
     * activation.
     */
    private String parentId;

    private void applyStyle(NodeStyle style) {
        applyCellIcons(true);
    }

    private void applyCellItems(final ContentNode cell) {
        activateButton.setText(MenuRegistryHolder.getInstance().getString("ActivateNow"));
        activateButton.setOnClickListener(this);
        applyCell(cell);
        // Both branches end in applyCellIcons, and the early return keeps icons from loading twice
        // when a style is found.
        if (ConfigFactory.create().isStylingEnabled()) {
            String style_id = cell.getTagValue("Style.Id");
            NodeStyle style = SettingsHolder.getInstance().getStyle(style_id);
            if (style != null) {
                applyStyle(style);
                return;
            }
        }
        applyCellIcons(false);
    }

    // The flag does not change how the icons are loaded.
    private void applyCellIcons(boolean styleApplied) {
        // Tags match when their second element equals "Style.Icon", ignoring case. Each non-empty
        // match loads into the same left_icon view, so with several matches each one loads in
        // turn.
        for (Triple tag_attr : cell.getTags()) {
            if (tag_attr.getSecond().equalsIgnoreCase("Style.Icon")) {
                String value = tag_attr.getThird();
                if (!value.isEmpty()) {
                    RequestBuilder<Bitmap> requestBuilder = Glide.with(this).asBitmap();
                    requestBuilder.load(value);
                    requestBuilder.into(new NinePatchImageTarget(cellContainer.findViewById(R.id.left_icon), value));
                    cellContainer.findViewById(R.id.left_icon).setVisibility(View.VISIBLE);
                    // Sizes the icon only after it is made visible, using the cell and the
                    // computed screen size.
                    new BarcodeRenderer(cell, ScreenUtils.computeSize(getContext())).applyIconDimensions(cellContainer);

                }

            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Bundle args = getArguments();
        String nodeId = args.getString("NodeID");
        parentId = args.getString("ParentID");
        // Missing key defaults to true, so no button is inflated unless the caller sets false.
        hideNativeWidgets = args.getBoolean("HideNativeWidgets", true);
        if (!hideNativeWidgets) {
            cellContainer = inflater.inflate(R.layout.voucher_activator_button, container, false);
            activateButton = cellContainer.findViewById(R.id.btnActivateVoucher);

            cellLayout = cellContainer.findViewById(R.id.cell_background);

            activateButton.setClickable(true);
            activateButton.setOnClickListener(this);
        }

        cell = NodeStoreHolder.getInstance().getChildNode(nodeId, parentId);
        if (cell != null) {
            if (hideNativeWidgets) {
                bindCell(cell, parentId);
            } else {
                applyCellItems(cell);
            }
        } else {
            // With no matching node, nothing is bound and the wallet is flagged for a reset.
            AppState.setWalletResetNeeded(true);
        }


        return cellContainer;
    }


    @Override
    public void onClick(View v) {
        // Uses the current time to drop a repeated tap. The skipped click is only logged.
        if (isDoubleTap(System.currentTimeMillis())) {
            Timber.d("Double tap detected on : %s", v);
            return;
        }
        // Activation gets the parent node, not this cell.
        ContentNode rootNode = NodeStoreHolder.getInstance().getNode(parentId);
        VoucherUtils.activateVoucher(getActivity(), rootNode);
    }

}
