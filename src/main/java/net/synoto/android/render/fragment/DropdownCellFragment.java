/*
 * Shows the children of a node in a spinner and records the chosen child's value as the form value
 * of the parent node. onCreateView reads NodeID and HideLabel (default true) and builds the whole
 * control at once. The spinner lists child names; a selection maps its name back to a child and
 * stores that child's value with AppState.putFormControlValue under the parent's id. When the
 * label is shown, the label area and the cell are sized to 60% of the screen width.
 */
package net.synoto.android.render.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;

import net.synoto.android.model.ContentNode;
import net.synoto.android.model.Triple;
import net.synoto.android.models.NodeStyle;
import net.synoto.android.singletons.ConfigFactory;
import net.synoto.android.singletons.NodeStoreHolder;
import net.synoto.android.singletons.SettingsHolder;
import net.synoto.android.state.AppState;
import net.synoto.android.voucher.ScreenUtils;
import uk.co.aircoach.mobile.R;

public class DropdownCellFragment extends CellStyleView {
    private Spinner dropdown;
    String nodeId = "";
    /**
     * nodes and titles are rebuilt together, so the adapter position n matches child n, and
     * findValueByName searches the same list.
     */
    ArrayList<ContentNode> nodes = new ArrayList<>();
    private ArrayList<String> titles = new ArrayList<>();
    boolean hideLabel;

    /**
     * Only alignment is taken from a shared style. An unrecognised value returns early and leaves
     * the gravity unchanged.
     */
    private void applyStyle(final NodeStyle style){
        if(style.titleTextAlign != null){
            if(style.titleTextAlign.equalsIgnoreCase("left")){
                dropdown.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            } else if(style.titleTextAlign.equalsIgnoreCase("right")){
                dropdown.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            } else if(style.titleTextAlign.equalsIgnoreCase("center")) {
                dropdown.setGravity(Gravity.CENTER);
            } else {
                return;
            }
        }
    }

    /**
     * Names are compared case-insensitively and the first match wins, so two children both named
     * "Adult" both resolve to the first one's value. If no name matches, the result is the empty
     * string.
     */
    private String findValueByName(final String textValue){
        String value = "";
        for(ContentNode node : nodes){
            if(node.getName().equalsIgnoreCase(textValue)){
                value = node.getValue();
                break;
            }
        }
        return value;
    }

    private void applyCellItems(final ContentNode node){
        // Children are fetched by the fragment's nodeId, the same id that was used to load node in
        // onCreateView.
        nodes = NodeStoreHolder.getInstance().getChildren(nodeId);
        titles.clear();
        for(ContentNode subNode : nodes){
            titles.add(subNode.getName());
        }
        dropdown = cellContainer.findViewById(R.id.spinner_dropdown_list);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(),
                R.layout.spinner_dropdown_item,
                R.id.spinner_list_item,
                titles);

        dropdown.setAdapter(adapter);
        dropdown.setVisibility(View.VISIBLE);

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

        // A Spinner also reports its initial selection once laid out, so the first child's value
        // is stored without any user action.
        dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                final Spinner dropdown = cellContainer.findViewById(R.id.spinner_dropdown_list);
                // The selected title is read from the view and mapped back through
                // findValueByName. The parent node's id is the key, so each new selection
                // overwrites the last.
                String nodeValue = findValueByName(dropdown.getSelectedItem().toString());
                AppState.putFormControlValue(node.getId(), nodeValue);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The label area is set to 60% of the screen width. Multiplying before dividing keeps
        // integer precision: on a 1080-pixel screen, 1080 * 60 / 100 = 648.
        if(!hideLabel){
            // Check screen width
            int screenWidth = ScreenUtils.getScreenWidth(getActivity());
            // The label's parent may be a FlexboxLayout or a LinearLayout. A ClassCastException
            // from the first cast falls through to the LinearLayout variant.
            try {
                View mLabelLayout = cellContainer.findViewById(R.id.layoutWidth);
                FlexboxLayout.LayoutParams mLabelParams = (FlexboxLayout.LayoutParams) mLabelLayout.getLayoutParams();
                mLabelParams.width = (screenWidth * 60 / 100);
            } catch (Exception e){
                View mLabelLayout = cellContainer.findViewById(R.id.layoutWidth);
                LinearLayout.LayoutParams mLabelParams = (LinearLayout.LayoutParams) mLabelLayout.getLayoutParams();
                mLabelParams.width = (screenWidth * 60 / 100);
            }

            View btnLayout = cellContainer.findViewById(R.id.cell_background);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) btnLayout.getLayoutParams();
            // The left margin is zeroed and the other margins are kept. The same params object is
            // then set on cellContainer, so the container is also 60% wide.
            lp.setMargins(0, lp.topMargin, lp.rightMargin, lp.bottomMargin);
            lp.width = (screenWidth * 60 / 100);

            cellContainer.setLayoutParams(lp);
        }
    }

    /**
     * Only Style.Cell.TextAlign is read from the tags here. It uses absolute LEFT and RIGHT
     * gravity rather than START and END.
     */
    private void applyCellAttributes(){
        for(Triple tag : cell.getTags()){
            if(tag.getSecond().equalsIgnoreCase("Style.Cell.TextAlign")) {
                String textAlignment = tag.getThird();

                if(textAlignment.equalsIgnoreCase("left")){
                    dropdown.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                }
                if(textAlignment.equalsIgnoreCase("right")){
                    dropdown.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                }
                if(textAlignment.equalsIgnoreCase("center")){
                    dropdown.setGravity(Gravity.CENTER);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        cellContainer = inflater.inflate(R.layout.fragment_main_layout, container, false);
        // The background views are captured unconditionally here, before applyCell runs inside
        // applyCellItems.
        cellLayout = cellContainer.findViewById(R.id.cell_background);
        cellImage = cellContainer.findViewById(R.id.layout_image_background);

        Bundle bundle = this.getArguments();
        nodeId = bundle.getString("NodeID");
        hideLabel = bundle.getBoolean("HideLabel", true);
        cell = NodeStoreHolder.getInstance().getNode(nodeId);

        if(cell != null){
            applyCellItems(cell);
        }

        cellContainer.setClickable(true);
        // A tap on the container goes to the onClick inherited from CellStyleView.
        cellContainer.setOnClickListener(this);
        return cellContainer;
    }
}
