/*
 * Renders a node's children as rows that each hold a label and a check box, and stores the chosen
 * child's name in AppState under the parent node's original id. onCreateView inflates the layout,
 * reads the node and parent ids from the arguments and clears the box list. onResume then builds
 * the rows once through applyCellItems, so the ids must be set before the rows are built.
 * applyCellItems preselects boxes from the node's minimum-choice count. Every box reports to
 * onCheckedChanged, which unchecks the previous selection and rewrites the stored setting.
 */
package net.synoto.android.render.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.synoto.android.singletons.NodeStoreHolder;
import net.synoto.android.model.ContentNode;
import net.synoto.android.model.NodeTree;
import net.synoto.android.state.AppState;
import net.synoto.android.voucher.TextFormatter;
import uk.co.aircoach.mobile.R;

/**
 * Shows the child options of a node as a list of check boxes
 */
public class OptionSelectorFragment extends CellStyleView
        implements CompoundButton.OnCheckedChangeListener {

    /**
     * Maximum number of choices, read from the node in applyCellItems; onCheckedChanged picks its
     * branch by comparing checkedCount with it.
     */
    private int totalCount;

    /**
     * Index of the box last selected; it starts at 0, so the first box counts as the current
     * selection until another box is checked.
     */
    private int selectedIndex;

    private ArrayList<CheckBox> checkBoxes;

    private LinearLayout parentChildLayout;

    private ArrayList<ContentNode> children;

    /**
     * Reset to 0 in onCreateView and set equal to totalCount in applyCellItems.
     */
    private int checkedCount = 0;
    /**
     * Scratch counter that is recomputed on every uncheck event.
     */
    private int uncheckedCount = 0;

    /**
     * Minimum number of choices; it decides how many boxes start checked and the floor used when a
     * box is unchecked.
     */
    private int preselectCount;

    private Activity activity;

    /**
     * Id of the parent node; the parent's original id is the AppState key for the chosen option.
     */
    private String parentId;

    private String nodeId;

    @Override
    public void onResume() {
        super.onResume();

        // Rows are built only while checkBoxes is null, which onCreateView ensures, so a later
        // resume does not add the rows a second time.
        if (cell != null && checkBoxes == null) {
            NodeTree.setVerbose(true);
            applyCellItems(cell);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layout = R.layout.fragment_option;
        cellContainer =
                inflater.inflate(layout, container, false);
        cellLayout = cellContainer.findViewById(R.id.cell_background);

        parentChildLayout = cellContainer.findViewById(R.id.parent_child_layout);

        Bundle bundle = getArguments();
        nodeId = bundle.getString("NodeID");
        parentId = bundle.getString("ParentID");
        cell = NodeStoreHolder.getInstance().getChildNode(nodeId, parentId);

        cellContainer.setClickable(true);
        cellContainer.setOnClickListener(this);

        activity = getActivity();
        checkBoxes = null;
        checkedCount = 0;
        uncheckedCount = 0;

        return cellContainer;
    }

    protected void applyCellItems(ContentNode cell) {
        ContentNode styleNode = cell.copy();
        titleView = cellContainer.findViewById(R.id.title);
        if (titleView != null) {
            titleView.setText(TextFormatter.format(styleNode.getName()));
            // An empty name shrinks the title text to size 0, so the title takes no visible space.
            if (styleNode.getName().isEmpty()) {
                titleView.setTextSize(0);
            }
        }
        this.totalCount = styleNode.getMaximumChoices();
        this.preselectCount = styleNode.getMinimumChoices();
        this.checkedCount = this.totalCount;

        applyCell(styleNode);

        // Children are looked up by this node's id alone, while the node itself was found together
        // with its parent id.
        children = NodeStoreHolder.getInstance().getChildren(
                nodeId
        );
        // With no children nothing is built and checkBoxes stays null, so onResume tries the build
        // again on the next resume.
        if (children != null && children.size() > 0) {
            extraTextViews = new ArrayList<>();
            checkBoxes = new ArrayList<>();

            for (int i = 0; i < children.size(); i++) {

                ViewGroup.LayoutParams checkBoxLayout
                        = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                // Weight 1 lets the label take the spare width, so each check box sits at the end
                // of its row.
                LinearLayout.LayoutParams textLayout =
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

                TextView extraTextView = new TextView(activity);
                extraTextView.setLayoutParams(textLayout);
                extraTextView.setText(children.get(i).getName());

                extraTextViews.add(extraTextView);

                CheckBox checkBox = new CheckBox(activity);
                checkBox.setLayoutParams(checkBoxLayout);

                checkBoxes.add(checkBox);

                LinearLayout.LayoutParams parentChildViewLayout =
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);

                LinearLayout horizontalLayout = new LinearLayout(activity);
                horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
                horizontalLayout.setLayoutParams(parentChildViewLayout);

                horizontalLayout.addView(extraTextView);
                horizontalLayout.addView(checkBox);

                parentChildLayout.addView(horizontalLayout);
            }

            // Listeners are attached only after all boxes exist, because onCheckedChanged indexes
            // checkBoxes and children by position. The preselection below therefore also runs
            // through onCheckedChanged and stores the setting.
            for (CheckBox checkBox : checkBoxes) {
                checkBox.setOnCheckedChangeListener(this);
            }

            if (preselectCount == 1) {
                String selectPolicy = NodeStoreHolder.getInstance()
                        .getNode(parentId)
                        .getOriginalId();
                String setting = AppState.getSetting(selectPolicy);
                // With one required choice, a stored setting that contains Adult, or no stored
                // setting, selects the first box; any other value selects the second, which needs
                // at least two children.
                CheckBox option = (setting == null || setting.contains("Adult")) ? checkBoxes.get(0) : checkBoxes.get(1);
                option.setChecked(true);
            } else if (preselectCount > 1) {
                // With more than one required choice, the first preselectCount boxes start
                // checked; preselectCount must not exceed the number of children.
                for (int i = 0; i < preselectCount; i++) {
                    checkBoxes.get(i).setChecked(true);
                }
            }

            for (ContentNode child : children) {
                applyCell(child);
            }
        }
    }

    /**
     * Both checked branches do the same selection work: they store the clicked option's name and
     * uncheck the previous selection. That uncheck calls back into this method with isChecked
     * false before selectedIndex is updated. Trace with two boxes and box 0 selected: checking box
     * 1 stores its name and unchecks box 0. Box 0's callback finds box 1 checked, so box 0 stays
     * unchecked, and selectedIndex becomes 1.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        if (isChecked) {

            if (checkedCount < totalCount) {
                for (int i = 0; i < checkBoxes.size(); i++) {
                    if (buttonView == checkBoxes.get(i)) {
                        String selectPolicy = NodeStoreHolder.getInstance()
                                .getNode(parentId)
                                .getOriginalId();
                        // Calling setChecked(true) on a box that is already checked does not call
                        // the listener again, because CompoundButton only notifies on a state
                        // change.
                        checkBoxes.get(i).setChecked(true);
                        AppState.putSetting(selectPolicy, children.get(i).getName());
                        if (selectedIndex != i) {
                            checkBoxes.get(selectedIndex).setChecked(false);
                            selectedIndex = i;
                        }
                        checkedCount++;
                    }
                }
            } else {
                for (int i = 0; i < checkBoxes.size(); i++) {
                    if (buttonView == checkBoxes.get(i)) {
                        String selectPolicy = NodeStoreHolder.getInstance()
                                .getNode(parentId)
                                .getOriginalId();
                        checkBoxes.get(i).setChecked(true);
                        AppState.putSetting(selectPolicy, children.get(i).getName());
                        if (selectedIndex != i) {
                            checkBoxes.get(selectedIndex).setChecked(false);
                            selectedIndex = i;
                        }
                    }
                }
            }
        } else {

            // Counts down from the number of boxes, one step for each other box that is unchecked.
            // When the count reaches preselectCount, the box just unchecked is checked again and
            // its name stored. Example: two boxes, preselectCount 1, box 1 unchecked; unchecking
            // box 0 drops the count from 2 to 1, so box 0 is rechecked.
            uncheckedCount = checkBoxes.size();

            for (int i = 0; i < checkBoxes.size(); i++) {
                if (buttonView == checkBoxes.get(i)) {
                    if (!checkBoxes.get(i).isChecked()) {
                        for (int j = 0; j < checkBoxes.size(); j++) {
                            if (j != i) {
                                if (!checkBoxes.get(j).isChecked()) {
                                    uncheckedCount--;
                                    if (uncheckedCount == preselectCount) {
                                        String selectPolicy = NodeStoreHolder.getInstance()
                                                .getNode(parentId)
                                                .getOriginalId();
                                        checkBoxes.get(i).setChecked(true);
                                        AppState.putSetting(selectPolicy, children.get(i).getName());
                                    }
                                }

                            }
                        }
                    }
                }
            }
        }
    }
}
