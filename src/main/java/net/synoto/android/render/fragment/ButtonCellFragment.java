/*
 * Renders one content node as a tappable button and turns taps into navigation. onCreateView looks
 * the node up by the "NodeID" argument and captures the background views only when the node lacks
 * at least one of the two iterator tags. onResume then fills the button and applies either a
 * shared NodeStyle or the node's own style tags. A tap that is not a double tap records the node's
 * postback URI, asks for confirmation if the tag walk found a ConfirmationMessage, and then either
 * posts a control-click event when online or navigates straight to the node when offline. Because
 * confirmationMessage is filled during styling, onResume must run before a click can show the
 * dialog.
 */
package net.synoto.android.render.fragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;
import net.synoto.android.browser.NavigationEngine;
import net.synoto.android.model.ContentNode;
import net.synoto.android.model.Triple;
import net.synoto.android.models.NodeStyle;
import net.synoto.android.network.NetworkUtils;
import net.synoto.android.render.BrowserActivity;
import net.synoto.android.singletons.ConfigFactory;
import net.synoto.android.singletons.MenuRegistryHolder;
import net.synoto.android.singletons.NodeStoreHolder;
import net.synoto.android.singletons.SettingsHolder;
import net.synoto.android.state.AppState;
import net.synoto.android.voucher.TextFormatter;
import uk.co.aircoach.mobile.R;

public class ButtonCellFragment extends CellStyleView {
    Button button;
    LinearLayout titleSubtitleHolder;
    private NavigationEngine controlSender;
    /**
     * Empty means clicks go straight to handleControlClick. The field is set only when a
     * ConfirmationMessage tag is seen, so a value found once stays for later resumes.
     */
    String confirmationMessage = "";

    /**
     * Alignment values other than left, right or center leave the gravity unchanged.
     * Color.parseColor throws IllegalArgumentException on an unparseable colour string. The
     * background goes on the button itself only when no cell background view was captured, as
     * happens for iterator children in onCreateView.
     */
    private void applyTitleStyle(final NodeStyle style){
        if(style.titleTextAlign != null){
            if(style.titleTextAlign.equalsIgnoreCase("left")){
                button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            } else if(style.titleTextAlign.equalsIgnoreCase("right")){
                button.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            } else if(style.titleTextAlign.equalsIgnoreCase("center")) {
                button.setGravity(Gravity.CENTER);
            }
        }

        if(style.titleFontColour != null){
            button.setTextColor(Color.parseColor(style.titleFontColour));
        }

        if(style.titleFontSize != null){
            button.setTextSize(style.titleFontSize);
        }

        if(style.bgColour != null && cellLayout == null){
            button.setBackgroundColor(Color.parseColor(style.bgColour));
        }

        // Passing true makes the tag walk skip every Style.Cell.* tag, so the shared style is not
        // overridden, but ConfirmationMessage is still read.
        applyCellStyles(true);
    }

    /**
     * When online, the click is sent as an event map (InitType and ControlNodeID) through
     * loadNode, but only if the activity reports no pending flag; otherwise the click is dropped.
     * The soft keyboard is hidden first. When offline, the node is opened directly with
     * navigateToNode. The cast assumes the host is a BrowserActivity.
     */
    private void handleControlClick(String cellId){
        if(NetworkUtils.isNetworkConnected()){
            if(!((BrowserActivity)getActivity()).hasPendingFlag()){
                Map<String, String> eventArg = new HashMap<>();
                eventArg.put("InitType", "HandleControlClickEvent");
                eventArg.put("ControlNodeID", cellId);
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                controlSender.loadNode(null, eventArg);
            }
        } else {
            controlSender.navigateToNode(cellId);
        }
    }

    private void applyCellItems(ContentNode node){
        // This runs on every resume, so the text, visibility and listener are reapplied each time
        // the fragment comes back.
        button = cellContainer.findViewById(R.id.btnFormControlButton);
        button.setText(TextFormatter.formatText(node.getName()));
        button.setVisibility(View.VISIBLE);
        // A null transformation method removes the Button's default all-caps transformation, so
        // the formatted name is shown as written.
        button.setTransformationMethod(null);
        // Registering this fragment routes taps to onClick below, which handles double taps and
        // confirmation.
        button.setOnClickListener(this);
        titleSubtitleHolder.setVisibility(View.GONE);

        applyCell(node);

        // A shared style is used only when styles are enabled and the Style.Id tag resolves;
        // otherwise the node's own Style.Cell.* tags are applied.
        if(ConfigFactory.create().isStyleEnabled()){
            String styleId = node.getTagValue("Style.Id");
            NodeStyle style = SettingsHolder.getInstance().getStyle(styleId);
            if(style != null){
                applyTitleStyle(style);
            } else {
                applyCellStyles(false);
            }
        } else {
            applyCellStyles(false);
        }
    }

    /**
     * Walks the node's tags in order. The second element is the tag name and the third is its
     * value, and later tags overwrite earlier ones. With skipStyle true, the Style.Cell.* branches
     * are bypassed.
     */
    private void applyCellStyles(boolean skipStyle) {
        for(Triple tag : cell.getTags()){
            if(tag.getSecond().equalsIgnoreCase("Style.Cell.TextAlign") && !skipStyle){
                String textAlignment = tag.getThird();

                if(textAlignment.equalsIgnoreCase("left")){
                    button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                }
                if(textAlignment.equalsIgnoreCase("right")){
                    button.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                }
                if(textAlignment.equalsIgnoreCase("center")){
                    button.setGravity(Gravity.CENTER);
                }
            } else if(tag.getSecond().equalsIgnoreCase("Style.Cell.ForegroundColor") && !skipStyle){
                button.setTextColor(Color.parseColor(tag.getThird()));
            } else if(tag.getSecond().equalsIgnoreCase("Style.Cell.FontSize") && !skipStyle){
                // FitWidth gives a fixed 25dip. Any other FontSize value on a
                // Node.FormControls.Label cell gives 8dip. Otherwise the size is parsed by
                // TextFormatter and applied in the default scaled-pixel unit.
                if(tag.getThird().equalsIgnoreCase("FitWidth")){
                    // Auto resize
                    float textSize = 25f;
                    button.setTextSize(TypedValue.COMPLEX_UNIT_DIP,textSize);
                    Timber.e("Random DP setting FIX IT!");
                } else if(cell.getType().equalsIgnoreCase("Node.FormControls.Label")){
                    float textSize = 8f;
                    button.setTextSize(TypedValue.COMPLEX_UNIT_DIP,textSize);
                    Timber.e("Random DP setting FIX IT!");
                } else {
                    // The value is read back through getTagValue rather than from this tag's third
                    // element.
                    String fontSize = cell.getTagValue("Style.Cell.FontSize");
                    float textSize = TextFormatter.parseFontSize(fontSize);
                    button.setTextSize(textSize);
                }
            } else if(tag.getSecond().equalsIgnoreCase("ConfirmationMessage")){
                confirmationMessage = tag.getThird();
            } else if(tag.getSecond().equalsIgnoreCase("Style.Cell.BackgroundColor")
                    && cellLayout == null
                    && !skipStyle) {
                button.setBackgroundColor(Color.parseColor(tag.getThird()));
            } else if(tag.getSecond().equalsIgnoreCase("DisableOnClick") && !tag.getThird().equalsIgnoreCase("1")){
                tag.getThird().equalsIgnoreCase("true");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // cell is null when the store has no node for the NodeID. In that case the button is never
        // set up and no click listener is attached.
        if(cell != null){
            applyCellItems(cell);
        }
        cellContainer.setClickable(true);
    }

    /**
     * getArguments must hold a "NodeID" bundle, or this throws. The NavigationEngine created here
     * is the one handleControlClick later uses.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        cellContainer = inflater.inflate(R.layout.fragment_main_layout, container, false);
        Bundle bundle = this.getArguments();
        final String nodeId = bundle.getString("NodeID");
        controlSender = new NavigationEngine(getActivity());
        cell = NodeStoreHolder.getInstance().getNode(nodeId);

        titleSubtitleHolder = cellContainer.findViewById(R.id.title_subtitle_holder);

        if(cell != null){
            // The background views are captured unless the node carries both IteratorChildIndex
            // and IteratorParentSortOrder. For such iterator children, cellLayout is left as it
            // was, so background colours go on the button instead.
            if(!cell.hasTag("IteratorChildIndex") || !cell.hasTag("IteratorParentSortOrder")){
                cellLayout = cellContainer.findViewById(R.id.cell_background);

                cellImage = cellContainer.findViewById(R.id.layout_image_background);
            }
        }

        return cellContainer;
    }

    @Override
    public void onClick(final View view){
        final Bundle bundle = this.getArguments();
        final String nodeId = bundle.getString("NodeID");
        long currentTimestamp = System.currentTimeMillis();
        // A tap that isDoubleTap rejects is only logged; no navigation or dialog follows.
        if(isDoubleTap(currentTimestamp)){
            Timber.d("Double tap detected on : %s", nodeId);
        } else {
            super.onClick(view);
            // The postback URI is stored before any navigation so the request made by
            // handleControlClick can use it, even if the user later cancels the dialog.
            AppState.setPostbackUri(cell.getTagValue("Style.Cell.PostbackUri"));

            if(confirmationMessage.isEmpty()){
                handleControlClick(nodeId);
            } else {
                // The dialog's texts come from MenuRegistryHolder labels. Only the positive button
                // continues to handleControlClick; the negative button just dismisses.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                AlertDialog dialog = builder.create();
                dialog.setTitle("");
                dialog.setMessage(TextFormatter.formatText(confirmationMessage));
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, MenuRegistryHolder.getInstance().getLabel("TicketsDownloadedYes"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        handleControlClick(nodeId);
                    }
                });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, MenuRegistryHolder.getInstance().getLabel("Cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }
    }
}
