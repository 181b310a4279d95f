/*
 * Builds one tab page. It inflates a page layout and gives the page's container a fixed id chosen
 * from the page position. It then fills that container with one child fragment per child node of
 * the page's node, all in a single child-fragment transaction. onCreateView must set containerId
 * before addChildFragments runs, because addChildFragment adds every child to that id through the
 * shared transaction field.
 */
package net.synoto.android.render.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;


import java.util.ArrayList;

import net.synoto.android.model.ContentNode;
import net.synoto.android.singletons.NodeStoreHolder;
import uk.co.aircoach.mobile.R;

public class TabPageFragment extends CellStyleView {
    ArrayList<ContentNode> nodes;
    int containerId;
    FragmentTransaction transaction;

    public TabPageFragment() {
        nodes = new ArrayList<>();
    }

    /**
     * Loads the children of the given node from the node store, builds a fragment for each through
     * addChildFragment, and commits them all at once. The transaction is a field so
     * addChildFragment can add to it, so it must be started before the loop and committed only
     * after it.
     */
    private void addChildFragments(String parentNodeId) {
        nodes = NodeStoreHolder.getInstance().getChildren(parentNodeId);
        transaction = getChildFragmentManager().beginTransaction();
        for (int i = 0; i < nodes.size(); i++) {
            ContentNode node = nodes.get(i);
            addChildFragment(node);
        }
        transaction.commit();
    }

    /**
     * Picks a fragment class from the node type, compared ignoring case. Plain and link nodes
     * become a quantity picker when their Node.Type tag says QuantityPicker, and a node cell
     * otherwise. Images, labels and buttons get their own cells, but a button tagged
     * Style.Cell.HideNativeWidgets is shown as a node cell. Any other type adds nothing. The child
     * receives its node id and parent id as arguments.
     */
    private void addChildFragment(ContentNode i_node) {
        Bundle bundle = new Bundle();
        bundle.putString("NodeID", i_node.getId());
        bundle.putString("ParentID", i_node.getParentId());
        Fragment childFragment = null;
        if (i_node.getType().equalsIgnoreCase("Node") || i_node.getType().equalsIgnoreCase("Node.Link")) {
            String nodeType = i_node.getTagValue("Node.Type");
            if (nodeType.equalsIgnoreCase("QuantityPicker")) {
                childFragment = new QuantityPickerFragment();
            } else {

                childFragment = new NodeCellFragment();
            }
        } else if (i_node.getType().equalsIgnoreCase("Node.Media.Image")) {
            childFragment = new MediaImageFragment();
        } else if (i_node.getType().equalsIgnoreCase("Node.FormControls.Label")) {
            childFragment = new LabelCellFragment();
        } else if (i_node.getType().equalsIgnoreCase("Node.FormControls.Button")) {
            if (i_node.hasTags() && i_node.hasTag("Style.Cell.HideNativeWidgets")) {
                childFragment = new NodeCellFragment();
            } else {
                childFragment = new ButtonCellFragment();
            }
        }
        if (childFragment == null) {
            return;
        }
        childFragment.setArguments(bundle);
        transaction.add(containerId, childFragment);
    }

    @Override
    public View onCreateView(LayoutInflater i_inflater, ViewGroup i_container, Bundle i_savedInstanceState) {
        cellContainer = i_inflater.inflate(R.layout.tab_page_layout, i_container, false);
        Bundle bundle = getArguments();
        String nodeID = bundle.getString("NodeID");
        int positionInTabPage = bundle.getInt("Position");
        ViewGroup layout = cellContainer.findViewById(R.id.tabPage_container);
        int id;
        // Positions 0 to 2 each get their own fixed container id. Any other position keeps the id
        // from the layout, so a page at position 3 adds its children to the layout's own id.
        if (positionInTabPage == 0) {
            id = R.id.layout_tab_page_0;
            layout.setId(id);
        } else if (positionInTabPage == 1) {
            id = R.id.layout_tab_page_1;
            layout.setId(id);
        } else if (positionInTabPage == 2) {
            id = R.id.layout_tab_page_2;
            layout.setId(id);
        } else {
            id = layout.getId();
        }
        containerId = id;
        // Children are added only when the child fragment manager holds none, so building the view
        // again while restored children exist does not add a second copy of each.
        if (getChildFragmentManager().getFragments().isEmpty()) addChildFragments(nodeID);
        return cellContainer;
    }
}
