package net.synoto.android.render.fragment;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import net.synoto.android.model.ContentNode;
import net.synoto.android.model.Triple;
import net.synoto.android.models.NodeStyle;
import net.synoto.android.render.SpacingUtils;
import net.synoto.android.render.image.NinePatchImageTarget;
import net.synoto.android.singletons.ConfigFactory;
import net.synoto.android.singletons.ItemStoreHolder;
import net.synoto.android.singletons.MenuRegistryHolder;
import net.synoto.android.singletons.SettingsHolder;
import net.synoto.android.state.AppState;
import net.synoto.android.voucher.VoucherUtils;

/**
 * Base of the cell fragments: the cell's node and views, its background, margins and padding.
 */
public class CellStyleView extends Fragment implements View.OnClickListener {

    private static final long DOUBLE_TAP_INTERVAL_MS = 500;

    protected ContentNode cell;
    protected View cellContainer;
    protected RelativeLayout cellLayout;
    protected ImageView cellImage;
    protected TextView titleView;
    protected TextView subtitleView;
    protected ArrayList<TextView> extraTextViews;

    private long lastTapTime = 0;

    protected void applyCell(ContentNode node) {
        if (cellLayout == null) {
            return;
        }
        String backgroundColor = node.getTagValue("Style.Cell.BackgroundColor");
        String backgroundImage = node.getTagValue("Style.Cell.BackgroundImage");
        int[] margin = null;
        int[] padding = null;
        for (Triple tag : node.getTags()) {
            if (tag.getSecond().equalsIgnoreCase("Style.Cell.Margin")) {
                margin = SpacingUtils.getMargin(tag);
            } else if (tag.getSecond().equalsIgnoreCase("Style.Cell.Padding")) {
                padding = SpacingUtils.getPadding(tag);
            }
        }

        // A node style, when there is one, wins over the tags
        if (ConfigFactory.create().isNodeStylingEnabled()) {
            NodeStyle style = SettingsHolder.getInstance().getStyle(node.getTagValue("Style.Id"));
            if (style != null) {
                if (style.bgColour != null) backgroundColor = style.bgColour;
                if (style.src != null) backgroundImage = style.src;
                if (style.margin != null) margin = SpacingUtils.parseSpacing(style.margin);
                if (style.padding != null) padding = SpacingUtils.parseSpacing(style.padding);
            }
        }

        if (!backgroundColor.isEmpty()) {
            cellLayout.setBackgroundColor(Color.parseColor(backgroundColor));
        }
        if (!backgroundImage.isEmpty()) {
            View target = cellImage != null ? cellImage : cellLayout;
            Glide.with(this).asBitmap().load(backgroundImage).into(new NinePatchImageTarget(target, backgroundImage));
        }
        // spacing is top, right, bottom, left in dp
        if (margin != null && cellLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) cellLayout.getLayoutParams();
            params.setMargins(VoucherUtils.dpToPx(margin[3]), VoucherUtils.dpToPx(margin[0]), VoucherUtils.dpToPx(margin[1]), VoucherUtils.dpToPx(margin[2]));
            cellLayout.setLayoutParams(params);
        }
        if (padding != null) {
            cellLayout.setPadding(VoucherUtils.dpToPx(padding[3]), VoucherUtils.dpToPx(padding[0]), VoucherUtils.dpToPx(padding[1]), VoucherUtils.dpToPx(padding[2]));
        }
    }

    /**
     * @param tapTime the time of this tap in milliseconds
     * @return true when it follows the last accepted tap too closely to count
     */
    protected boolean isDoubleTap(long tapTime) {
        if (tapTime - lastTapTime < DOUBLE_TAP_INTERVAL_MS) {
            return true;
        }
        lastTapTime = tapTime;
        return false;
    }

    protected void showInformationDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(MenuRegistryHolder.getInstance().getText("Information"))
                .setMessage(AppState.getDisableBucketActions())
                .setPositiveButton(MenuRegistryHolder.getInstance().getText("OK"), null)
                .show();
    }

    @Override
    public void onClick(View view) {
        // Sends the analytics event the cell's node may carry
        if (cell != null) {
            ItemStoreHolder.getInstance().trackNode(cell);
        }
    }
}
