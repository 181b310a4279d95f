/*
 * Shows a minus, count and plus picker for one node and broadcasts its current quantity as a
 * basket entry. onCreateView loads the node named in the arguments. applyCellItems first reads the
 * price, bounds, name, id and Node.Data tags through readNodeValues, then looks up the views,
 * styles them with applyNodeStyle and wires the buttons. adjustQuantity keeps the count within the
 * node's minimum and maximum. The first build, every press and each resume send a
 * DynamicBasketEntry as a local broadcast through publishBasketUpdate. The styling comes from a
 * NodeStyle found by the node's Style.Id tag and can set sizes, border, colours, button images and
 * the count's font.
 */
package net.synoto.android.render.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import java.util.HashMap;
import java.util.Map;

import net.synoto.android.singletons.AppContextHolder;
import net.synoto.android.singletons.NodeStoreHolder;
import net.synoto.android.singletons.SettingsHolder;
import net.synoto.android.graphics.DrawableFactory;
import net.synoto.android.models.DynamicBasketEntry;
import net.synoto.android.models.NodeStyle;
import net.synoto.android.model.ContentNode;
import net.synoto.android.node.NodeTag;
import net.synoto.android.voucher.ScreenUtils;
import uk.co.aircoach.mobile.R;
import timber.log.Timber;

public class QuantityPickerFragment extends CellStyleView {

    private Button minusButton;
    private Button plusButton;
    private TextView countView;
    private int minQuantity;
    private int maxQuantity;
    /**
     * Current count; it is set to minQuantity when node values are read and afterwards moves only
     * within minQuantity to maxQuantity.
     */
    private int quantity = 0;
    private String title;
    private String productCode;
    private float price;
    /**
     * Extra entry data keyed by the tag key with the Node.Data. prefix removed. The map is never
     * cleared, so repeated reads overwrite equal keys and keep the rest.
     */
    private Map<String, String> dataFields = new HashMap<>();
    private LinearLayout widthLayout;
    private LinearLayout pickerWidget;

    private void applyCellItems(ContentNode cell) {
        // Node values must be read before the views are filled, because the count text and the
        // first broadcast use minQuantity, price and the data fields.
        readNodeValues();

        minusButton = cellContainer.findViewById(R.id.minus_quantity_picker);
        plusButton = cellContainer.findViewById(R.id.plus_quantity_picker);
        countView = cellContainer.findViewById(R.id.count_quantity_picker);
        widthLayout = cellContainer.findViewById(R.id.layoutWidth);
        pickerWidget = cellContainer.findViewById(R.id.quantity_picker_widget);
        cellLayout = cellContainer.findViewById(R.id.cell_background);

        countView.setText(String.valueOf(minQuantity));

        minusButton.setClickable(true);
        plusButton.setClickable(true);

        applyNodeStyle(cell);

        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adjustQuantity(false);
            }
        });

        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adjustQuantity(true);
            }
        });

        // The initial broadcast reports the starting quantity, so receivers know about the entry
        // even if no button is ever pressed.
        publishBasketUpdate();
    }

    private void applyNodeStyle(ContentNode cell) {
        String nodeStyleId = cell.getTagValue("Style.Id");
        // Only style ids containing large keep the layout's own width; all others shrink the
        // wrapper to its content. In both cases the content is centred.
        if (!nodeStyleId.contains("large")){
            ViewGroup.LayoutParams params = widthLayout.getLayoutParams();
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            widthLayout.setLayoutParams(params);
            widthLayout.setLayoutParams(params);
        }
            widthLayout.setGravity(Gravity.CENTER);

        NodeStyle style = SettingsHolder.getInstance().getStyle(nodeStyleId);

        if (style != null) {

            // Defaults fill in when only one border property is set: a colour alone gets width 1,
            // and a width alone gets black.
            String borderColour = "#000000";
            int borderWidth = 1;
            boolean applyBorder = false;

            if ( style.qtyBoxBorderColour != null) {
                applyBorder = true;
                borderColour = style.qtyBoxBorderColour;
            }

            if ( style.qtyBoxBorderWidth != null ) {
                applyBorder = true;
                borderWidth = style.qtyBoxBorderWidth;
            }

            if (style.cellWidth != null) {
                // Split the available width between minus button, count and plus button by the configured ratio
                float containerWidth = ScreenUtils.getScreenWidth(getActivity());
                // cellWidth is a percentage of the screen width, and the cell's horizontal padding
                // is subtracted. Example: a 1080 px screen, cellWidth 50 and padding 40 give 500
                // px; the ratio 20 60 20 then gives minus 100, count 300 and plus 100.
                float offsetPercent = style.cellWidth / 100f;
                Integer padding = cellLayout.getPaddingLeft() + cellLayout.getPaddingRight();
                float containerOffsetWidth = containerWidth * offsetPercent - padding;
                // pickerContainerRatio must hold three space-separated integer percentages, in the
                // order minus, count, plus.
                String[] ratioValues = style.pickerContainerRatio.split(" ");
                int minusSize = (int) (Integer.parseInt(ratioValues[0]) * containerOffsetWidth / 100f);
                int plusSize = (int) (Integer.parseInt(ratioValues[2]) * containerOffsetWidth / 100f);
                int countWidth = (int) (Integer.parseInt(ratioValues[1]) * containerOffsetWidth / 100f);
                RelativeLayout.LayoutParams pickerSize =
                        new RelativeLayout.LayoutParams((int) containerOffsetWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);

                pickerWidget.setLayoutParams(pickerSize);

                ViewGroup.LayoutParams minusParams = minusButton.getLayoutParams();
                // Both buttons are made square, each side equal to that button's share of the
                // width.
                minusButton.getLayoutParams().height = minusSize;
                minusParams.width = minusSize;
                ViewGroup.LayoutParams plusParams = plusButton.getLayoutParams();
                plusButton.getLayoutParams().height = plusSize;
                plusParams.width = plusSize;
                // The count also takes the pixels lost when each share was cut to an int. Example:
                // 333 px with ratio 25 50 25 gives 83, 166 and 83, which sum to 332, so the count
                // becomes 167 wide.
                countView.getLayoutParams().width = (int) ( countWidth + (containerOffsetWidth - (minusSize + plusSize + countWidth)) );
                // The count's height follows the minus button's height, so the three parts line
                // up.
                countView.getLayoutParams().height = minusButton.getLayoutParams().height;
            }

            if (applyBorder) {
                // The border is a stroked rectangle set as the count's background.
                GradientDrawable borderDrawable = new GradientDrawable();
                borderDrawable.setStroke(borderWidth, Color.parseColor(borderColour));
                borderDrawable.setShape(GradientDrawable.RECTANGLE);

                Drawable[] layers = new Drawable[1];
                layers[0] = borderDrawable;

                LayerDrawable layerDrawable = new LayerDrawable(layers);
                layerDrawable.setLayerInset(0, 0, 0, 0, 0);
                countView.setBackground(layerDrawable);
            }

            if (style.bgColour != null ) {
                GradientDrawable backgroundShape = new GradientDrawable();
                backgroundShape.setColor(Color.parseColor(style.bgColour));
                pickerWidget.setBackground(backgroundShape);
            }

            if (style.minusImgSrc != null) {
                int minusWidth = minusButton.getLayoutParams().width;
                int minusHeight = minusButton.getLayoutParams().height;
                // Non-positive sizes, such as the WRAP_CONTENT or MATCH_PARENT constants left when
                // cellWidth is unset, make Glide load the image at its original size.
                if (minusWidth <= 0 || minusHeight <= 0) {
                    minusWidth = Target.SIZE_ORIGINAL;
                    minusHeight = Target.SIZE_ORIGINAL;
                }
                // The bitmap arrives asynchronously and replaces the button background when it is
                // ready; nothing happens when the load is cleared.
                Glide.with(AppContextHolder.getContext()).asBitmap().load(style.minusImgSrc)
                        .into(new CustomTarget<Bitmap>(minusWidth, minusHeight) {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                minusButton.setBackground(DrawableFactory.getInstance().createDrawable(resource));
                            }

                            @Override
                            public void onLoadCleared(Drawable placeholder) {
                            }
                        });
            }

            if (style.plusImgSrc != null) {
                int plusWidth = plusButton.getLayoutParams().width;
                int plusHeight = plusButton.getLayoutParams().height;
                if (plusWidth <= 0 || plusHeight <= 0) {
                    plusWidth = Target.SIZE_ORIGINAL;
                    plusHeight = Target.SIZE_ORIGINAL;
                }
                Glide.with(AppContextHolder.getContext()).asBitmap().load(style.plusImgSrc)
                        .into(new CustomTarget<Bitmap>(plusWidth, plusHeight) {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                plusButton.setBackground(DrawableFactory.getInstance().createDrawable(resource));
                            }

                            @Override
                            public void onLoadCleared(Drawable placeholder) {
                            }
                        });
            }

            if (style.titleFontSize != null) {
                countView.setTextSize(style.titleFontSize);
            }

            if (style.titleFontName != null) {
                Typeface face = null;
                try {
                    // The style's font name is loaded from the app assets with .ttf appended; a
                    // missing file is only logged, and the default typeface stays.
                    face = Typeface.createFromAsset(getActivity().getAssets(), style.titleFontName + ".ttf");
                } catch (Exception e) {
                    Timber.e("%s is not present in Assets", style.titleFontName);
                }
                if (face != null) {
                    countView.setTypeface(face, Typeface.NORMAL);
                }
            }

            if (style.titleFontColour != null) {
                countView.setTextColor(Color.parseColor(style.titleFontColour));
            }

        }
    }

    private void readNodeValues() {
        // Price, maximum and minimum are parsed from tag text, so a value that is not a number
        // makes the parse throw NumberFormatException.
        price = Float.parseFloat(cell.getTagValue("Node.Price"));
        maxQuantity = Integer.parseInt(cell.getTagValue("Node.MaxQuantity"));
        minQuantity = Integer.parseInt(cell.getTagValue("Node.MinQuantity"));
        quantity = minQuantity;

        title = cell.getName();
        productCode = cell.getId();

        for (NodeTag tag : cell.getTags()) {
            if (tag.getKey().contains("Node.Data.")) {
                // The key text after the prefix becomes the data key, so Node.Data.Route yields
                // Route. split takes a regular expression, so each dot in the prefix matches any
                // character.
                String dataKey = tag.getKey().split("Node.Data.")[1];
                String dataValue = tag.getValue();
                dataFields.put(dataKey, dataValue);
            }
        }
    }

    private void publishBasketUpdate(){
        DynamicBasketEntry basketEntry = new DynamicBasketEntry(productCode, title, price, dataFields);
        basketEntry.setQuantity(quantity);

        // Receivers registered for basket_update_filter get the entry under the
        // dynamic_basket_update extra. The manager is looked up through getActivity(), so the
        // fragment must be attached.
        Intent intent = new Intent("basket_update_filter");
        intent.putExtra("dynamic_basket_update", basketEntry);

        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    private void adjustQuantity(boolean increase) {

        // A press past either bound leaves quantity unchanged but still redraws the count and
        // broadcasts again. Example: with min 1 and max 3, a plus press at 3 keeps 3.
        if (increase){
            if (quantity < maxQuantity){
                quantity++;
            }
        } else {
            if (quantity > minQuantity){
                quantity--;
            }
        }
        countView.setText(String.valueOf(quantity));
        publishBasketUpdate();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming resends the current quantity. cell stays null when there were no arguments or
        // no stored node, and then nothing is sent.
        if (cell != null) {
            publishBasketUpdate();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        cellContainer = inflater.inflate(R.layout.quantity_picker_control, container, false);
        Bundle bundle = getArguments();
        // Without arguments or a stored node, the inflated layout is returned unfilled and the
        // buttons are not wired.
        if (bundle != null) {
            String pickerId= bundle.getString("NodeID");
            cell = NodeStoreHolder.getInstance().getNode(
                    pickerId
            );
            if (cell != null){
                applyCellItems(cell);
            }
        }
        return cellContainer;
    }
}
