/*
 * Renders a form cell whose control is a dropdown of saved wallet entries for the cell's item
 * type. The list starts with a please-select label and an add-new label, followed by the names of
 * wallet items that carry JSON. Choosing a name stores that item's JSON in AppState as the node's
 * form value. Choosing add-new asks the navigation engine for a wallet addition form and resets
 * the selection. onResume rebuilds the labels in the list the adapter holds, so wallet items added
 * meanwhile appear on return.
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
import java.util.HashMap;

import net.synoto.android.browser.NavigationEngine;
import net.synoto.android.model.ContentNode;
import net.synoto.android.model.Triple;
import net.synoto.android.models.NodeStyle;
import net.synoto.android.singletons.ConfigFactory;
import net.synoto.android.singletons.MenuRegistryHolder;
import net.synoto.android.singletons.NodeStoreHolder;
import net.synoto.android.singletons.SessionHolder;
import net.synoto.android.singletons.SettingsHolder;
import net.synoto.android.state.AppState;
import net.synoto.android.voucher.ScreenUtils;
import net.synoto.android.wallet.WalletItem;
import uk.co.aircoach.mobile.R;
import timber.log.Timber;

public class WalletPickerFragment extends CellStyleView {
    /**
     * Held by the spinner's adapter, so it is cleared and refilled in place rather than replaced.
     */
    ArrayList<String> walletLabels;
    private NavigationEngine actionHandler;
    /**
     * Read from the arguments, and true when absent. Only when it is false does applyCellItems
     * resize the cell and set the prompt.
     */
    boolean hideLabel;

    public WalletPickerFragment() {
        walletLabels = new ArrayList<>();
    }

    /**
     * Tag-based alignment from Style.Cell.TextAlign. Left and right align to that side and centre
     * vertically, center centres both ways, and other values change nothing. With several such
     * tags, the last recognised one wins.
     */
    private void applyTextAlign(Spinner i_spinner) {
        for (Triple i_triple : cell.getTags()) {
            if (i_triple.getSecond().equalsIgnoreCase("Style.Cell.TextAlign")) {
                String textAlign = i_triple.getThird();
                if (textAlign.equalsIgnoreCase("left")) {
                    int gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                    i_spinner.setGravity(gravity);
                }
                if (textAlign.equalsIgnoreCase("right")) {
                    int gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                    i_spinner.setGravity(gravity);
                }
                if (textAlign.equalsIgnoreCase("center")) {
                    i_spinner.setGravity(Gravity.CENTER);
                }
            }
        }
    }

    /**
     * Uses START and END, so left and right follow the layout direction here. An unknown value
     * leaves the spinner's gravity untouched, and so does a missing one.
     */
    private void applyStyleTextAlign(NodeStyle i_style, Spinner i_spinner) {
        if (i_style.titleTextAlign != null) {
            int gravity = 0;
            if (i_style.titleTextAlign.equalsIgnoreCase("left")) {
                gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            } else if (i_style.titleTextAlign.equalsIgnoreCase("right")) {
                gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            } else if (i_style.titleTextAlign.equalsIgnoreCase("center")) {
                gravity = Gravity.CENTER;
            } else {
                return;
            }
            i_spinner.setGravity(gravity);
        }
    }

    /**
     * Returns the JSON of the first wallet item whose name matches, ignoring case. Returns an
     * empty string when none matches, as for the please-select label.
     */
    private String findWalletJson(String i_walletName) {
        ArrayList<WalletItem> walletItems = SessionHolder.getInstance().getWalletItems(cell.getItemType());
        for (WalletItem walletItem : walletItems) {
            if (walletItem.getName().equalsIgnoreCase(i_walletName)) {
                return walletItem.getJson();
            }
        }
        return "";
    }

    /**
     * The labels are filled before the adapter wraps them, and alignment is chosen after
     * applyCell. Style alignment applies only when node styling is enabled and a style exists for
     * the node's Style.Id; otherwise the tag-based alignment is used.
     */
    private void applyCellItems(final ContentNode node) {
        populateWalletList();
        final Spinner spinner = cellContainer.findViewById(R.id.spinner_dropdown_list);
        ArrayAdapter adapter = new ArrayAdapter(getActivity(), R.layout.spinner_dropdown_item, R.id.spinner_list_item, walletLabels);
        spinner.setAdapter(adapter);
        spinner.setVisibility(View.VISIBLE);
        applyCell(node);


        if (ConfigFactory.create().isNodeStylingEnabled()) {

            final String styleId = node.getTagValue("Style.Id");
            NodeStyle nodeStyle = SettingsHolder.getInstance().getStyle(styleId);
            if (nodeStyle != null) {
                applyStyleTextAlign(nodeStyle, spinner);

            } else {
                applyTextAlign(spinner);

            }
        } else {
            applyTextAlign(spinner);
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int Id, long l) {
                Spinner pickerList = cellContainer.findViewById(R.id.spinner_dropdown_list);
                String selection = pickerList.getSelectedItem().toString();
                // Matching is by substring. setSelection(0) moves back to the please-select entry,
                // so picking the add-new entry again counts as a new selection.
                if (selection.contains("Add new")) {
                    HashMap<String, String> eventArgs = new HashMap<>();
                    eventArgs.put("InitType", "GetWalletAdditionForm");
                    eventArgs.put("SecureWalletPickerItemType", node.getItemType());

                    actionHandler.loadNode(null, eventArgs);
                    pickerList.setSelection(0);
                } else {
                    // Picking the please-select entry finds no wallet item, so it stores an empty
                    // string as the form value.
                    String spinnercontent = findWalletJson(pickerList.getSelectedItem().toString());
                    AppState.putFormControlValue(node.getId(), spinnercontent);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                spinner.setSelection(0);
            }
        });


        // Example: on a screen 1080 pixels wide, the inner layout and the cell background each get
        // width 1080 * 60 / 100 = 648. The inner layout's parameters are first tried as flexbox
        // parameters, and as LinearLayout parameters when that cast fails. The cell's left margin
        // is set to zero.
        if (!hideLabel) {
            int width = ScreenUtils.getScreenWidth(getActivity());
            LinearLayout.LayoutParams params1;
            FlexboxLayout.LayoutParams params;
            try {
                params = (FlexboxLayout.LayoutParams) cellContainer.findViewById(R.id.layoutWidth).getLayoutParams();
                params.width = (width * 60) / 100;
            } catch (Exception e) {
                params1 = (LinearLayout.LayoutParams) cellContainer.findViewById(R.id.layoutWidth).getLayoutParams();
                params1.width = (width * 60) / 100;
            }
            LinearLayout.LayoutParams parans = (LinearLayout.LayoutParams) cellContainer.findViewById(R.id.cell_background).getLayoutParams();
            parans.setMargins(0, parans.topMargin, parans.rightMargin, parans.bottomMargin);

            parans.width = (width * 60) / 100;
            cellContainer.setLayoutParams(parans);

            spinner.setPrompt(MenuRegistryHolder.getInstance().getText("PleaseSelect"));
            spinner.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }

    }

    /**
     * Two fixed entries go at positions 0 and 1, followed by each wallet item name whose JSON is
     * non-empty, so items without JSON cannot be picked.
     */
    private void populateWalletList() {
        walletLabels.clear();
        walletLabels.add(MenuRegistryHolder.getInstance().getText("PleaseSelect"));
        walletLabels.add(MenuRegistryHolder.getInstance().getText("AddNew"));
        ArrayList<WalletItem> walletItems = SessionHolder.getInstance().getWalletItems(cell.getItemType());
        for (WalletItem walletItem : walletItems) {
            if (!walletItem.getJson().isEmpty()) {
                walletLabels.add(walletItem.getName());
            }
        }
    }

    /**
     * Rebuilds the labels and tells the adapter each time the fragment resumes, picking up wallet
     * items added since the list was last built.
     */
    @Override
    public void onResume() {
        super.onResume();
        populateWalletList();
        Spinner spinner = cellContainer.findViewById(R.id.spinner_dropdown_list);
        ((ArrayAdapter) spinner.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Looks up the node from the node id and parent id in the arguments, and builds the picker
     * only when that node is found. The root view is made clickable with this fragment as its
     * listener.
     */
    @Override
    public View onCreateView(LayoutInflater i_inflater, ViewGroup i_container, Bundle i_savedInstanceState) {
        cellContainer = i_inflater.inflate(R.layout.fragment_main_layout, i_container, false);
        cellLayout = cellContainer.findViewById(R.id.cell_background);
        cellImage = cellContainer.findViewById(R.id.layout_image_background);

        Bundle bundle = getArguments();
        String nodeID = bundle.getString("NodeID");
        String parentNodeID = bundle.getString("ParentID");
        hideLabel = bundle.getBoolean("HideLabel", true);
        actionHandler = new NavigationEngine(getActivity());
        cell = NodeStoreHolder.getInstance().getChildNode(nodeID, parentNodeID);
        if (cell != null) {
            applyCellItems(cell);
        }
        cellContainer.setClickable(true);
        cellContainer.setOnClickListener(this);


        return cellContainer;
    }

    @Override
    public void onClick(View v) {
        // A tap inside the double-tap window is only logged; other taps go to the base class
        // handler.
        if (isDoubleTap(System.currentTimeMillis())) {
            Timber.d("Double tap detected on : %s", v);
        } else {
            super.onClick(v);
            Bundle bundle = getArguments();
            String nodeID = bundle.getString("NodeID");
            ContentNode mycell = NodeStoreHolder.getInstance().getNode(nodeID);
            boolean isLrootnode = (mycell.getTreeMode().equalsIgnoreCase("Leaf") && !mycell.getUri().contains("GenerateContextViewNodes"));

            if (isLrootnode && mycell.getType().contains("Node.Link")) {
            }

        }

    }


}
