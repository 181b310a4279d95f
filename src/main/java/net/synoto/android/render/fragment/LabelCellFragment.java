/*
 * Renders a node's name as a text label that is never clickable. A FontSize tag of FitWidth
 * selects the auto-resizing text view; otherwise the plain text view is used. Styling comes from a
 * shared NodeStyle when one resolves, or else from the node's Style.* tags. When the HideLabel
 * argument is false (it defaults to true), the label becomes a side caption: 40% of the screen
 * wide (100% for a Node.Group), bold and end-aligned, with its right margin removed.
 */
package net.synoto.android.render.fragment;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;

import timber.log.Timber;
import net.synoto.android.model.ContentNode;
import net.synoto.android.model.Triple;
import net.synoto.android.models.NodeStyle;
import net.synoto.android.render.AutoResizeTextView;
import net.synoto.android.singletons.ConfigFactory;
import net.synoto.android.singletons.NodeStoreHolder;
import net.synoto.android.singletons.SettingsHolder;
import net.synoto.android.voucher.ScreenUtils;
import net.synoto.android.voucher.TextFormatter;
import uk.co.aircoach.mobile.R;

public class LabelCellFragment extends CellStyleView {
    private TextView label;
    private boolean hideLabel;

    /**
     * Properties are applied in order, with markdown last, so it formats the text that
     * applyCellItems already set. The font name gets ".ttf" appended and is loaded from assets.
     */
    private void applyStyle(final NodeStyle style){

        if(style.titleFontColour != null){
            label.setTextColor(Color.parseColor(style.titleFontColour));
        }

        // Font loaded from assets
        if(style.titleFontName != null){
            Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), style.titleFontName + ".ttf");
            if(typeface != null){
                label.setTypeface(typeface, Typeface.NORMAL);
            }
        }

        if(style.titleFontSize != null){
            label.setTextSize(style.titleFontSize);
        }

        if(style.titleTextAlign != null){
            if(style.titleTextAlign.equalsIgnoreCase("left")){
                label.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            } else if(style.titleTextAlign.equalsIgnoreCase("right")){
                label.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            } else if(style.titleTextAlign.equalsIgnoreCase("center")) {
                label.setGravity(Gravity.CENTER);
            }
        }

        if(style.textFormatMarkdown != null){
            if(style.textFormatMarkdown) {
                TextFormatter.applyMarkdown(label, label.getText().toString());
            }
        }
    }

    private void applyCellItems(ContentNode node){

        // hasTag is checked first so getTagValue is read only when the FontSize tag exists. Only
        // the chosen one of the two views is made visible.
        if(node.hasTag("Style.Cell.FontSize") && node.getTagValue("Style.Cell.FontSize").equalsIgnoreCase("FitWidth")){
            label = cellContainer.findViewById(R.id.txtBrowserLabelAR);
        } else {
            label = cellContainer.findViewById(R.id.txtBrowserLabel);
        }

        label.setVisibility(View.VISIBLE);
        label.setText(TextFormatter.formatText(node.getName()));
        // This is the default alignment; a style, the TextAlign tag or the caption branch below
        // may replace it.
        label.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        applyCell(node);

        if(ConfigFactory.create().isStyleEnabled()){
            String styleId = node.getTagValue("Style.Id");
            NodeStyle style = SettingsHolder.getInstance().getStyle(styleId);
            if(style != null){
                applyStyle(style);
            } else {
                applyCellAttributes();
            }
        } else {
            applyCellAttributes();
        }


        // Set label width to a percentage of the screen width
        if(!hideLabel){
            int widthPercentage = 40;
            if(node.getType().equalsIgnoreCase("Node.Group")){
                widthPercentage = 100;
            }

            // Check screen width
            int screenWidth = ScreenUtils.getScreenWidth(getActivity());
            // The label's parent may be a FlexboxLayout or a LinearLayout. A ClassCastException
            // from the first cast switches to the LinearLayout variant.
            try {
                View mLabelLayout = cellContainer.findViewById(R.id.layoutWidth);
                FlexboxLayout.LayoutParams mLabelParams = (FlexboxLayout.LayoutParams) mLabelLayout.getLayoutParams();
                mLabelParams.width = (screenWidth * widthPercentage / 100);
            } catch (Exception e){
                View mLabelLayout = cellContainer.findViewById(R.id.layoutWidth);
                LinearLayout.LayoutParams mLabelParams = (LinearLayout.LayoutParams) mLabelLayout.getLayoutParams();
                mLabelParams.width = (screenWidth * widthPercentage / 100);
            }
            // A null typeface with BOLD selects the default family in bold, replacing any font set
            // from a style or the FontName tag.
            label.setTypeface(null, Typeface.BOLD);

            // This runs after styling, so a shown label is end-aligned whatever alignment a style
            // or tag asked for.
            label.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

            View btnLayout = cellContainer.findViewById(R.id.cell_background);

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) btnLayout.getLayoutParams();
            lp.setMargins(lp.leftMargin, lp.topMargin, 0, lp.bottomMargin);
        }
    }

    /**
     * Tags are handled in list order, so a Markdown tag formats the text as it stands at that
     * point.
     */
    private void applyCellAttributes(){
        for(Triple tag : cell.getTags()){
            if(tag.getSecond().equalsIgnoreCase("Style.Cell.TextAlign")){
                String textAlignment = tag.getThird();

                if(textAlignment.equalsIgnoreCase("left")){
                    label.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                }
                if(textAlignment.equalsIgnoreCase("right")){
                    label.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                }
                if(textAlignment.equalsIgnoreCase("center")){
                    label.setGravity(Gravity.CENTER);
                }
            } else if(tag.getSecond().equalsIgnoreCase("Style.Cell.ForegroundColor")){
                label.setTextColor(Color.parseColor(tag.getThird()));
            } else if(tag.getSecond().equalsIgnoreCase("Style.Cell.FontSize")){
                // The named sizes map to 14, 18 and 22 dip. Any other value is parsed by
                // TextFormatter and applied in the default scaled-pixel unit.
                if(tag.getThird().equalsIgnoreCase("small")){
                    label.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14f);
                } else if(tag.getThird().equalsIgnoreCase("medium")) {
                    label.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18f);
                } else if(tag.getThird().equalsIgnoreCase("large")) {
                    label.setTextSize(TypedValue.COMPLEX_UNIT_DIP,22f);
                } else if(tag.getThird().equalsIgnoreCase("FitWidth")) {
                    // Sized by AutoResizeTextView
                } else {
                    float fontSize = TextFormatter.parseFontSize(tag.getThird());
                    label.setTextSize(fontSize);
                }
            } else if(tag.getSecond().equalsIgnoreCase("Style.Cell.TextFormatting")){
                if(tag.getThird().equalsIgnoreCase("Markdown")){
                    TextFormatter.applyMarkdown(label, label.getText().toString());
                }
            } else if(tag.getSecond().equalsIgnoreCase("Style.Cell.FontName")){
                // A missing font asset makes createFromAsset throw. That is caught and logged, and
                // the label keeps its current typeface.
                try {
                    // Font loaded from assets
                    Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), cell.getTagValue("Style.Cell.FontName") + ".ttf");
                    if(typeface != null && label != null){
                        label.setTypeface(typeface, Typeface.NORMAL);
                    }
                } catch (Exception e) {
                    Timber.e("Cannot find font asset");
                }
            } else if(tag.getSecond().equalsIgnoreCase("Style.Accessibility.Label")){
                label.setContentDescription(tag.getThird());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        cellContainer = inflater.inflate(R.layout.label_layout, container, false);
        cellLayout = cellContainer.findViewById(R.id.cell_background);
        cellImage = cellContainer.findViewById(R.id.layout_image_background);

        Bundle bundle = this.getArguments();
        final String nodeId = bundle.getString("NodeID");
        hideLabel = bundle.getBoolean("HideLabel", true);
        cell = NodeStoreHolder.getInstance().getNode(nodeId);

        if(cell != null){
            applyCellItems(cell);
        }
        // The container is made non-clickable and no click listener is registered, so labels do
        // not react to taps.
        cellContainer.setClickable(false);
        return cellContainer;
    }
}
