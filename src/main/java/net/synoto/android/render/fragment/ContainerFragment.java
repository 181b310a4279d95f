/*
 * Builds a container cell whose child fragments are chosen per content node. onCreateView inflates
 * the layout and uses the NodeID argument to pick one of three layout ids for the container.
 * onViewCreated reads the serialized NodeArray argument and adds one child per node, but only when
 * the child fragment manager holds no fragments yet. Each child receives its node's id and parent
 * id as arguments and is attached to the container in a single transaction.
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
import uk.co.aircoach.mobile.R;

public class ContainerFragment extends CellStyleView {
    /**
     * Filled from the NodeArray argument in onViewCreated; addChildFragments iterates it, so it
     * must be set before that call.
     */
    ArrayList<ContentNode> nodeList;
    /**
     * Set in onCreateView and used as the target of every child add; it stays 0 when the NodeID
     * argument is absent.
     */
    private int containerId;

    private void addChildFragments() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        for (ContentNode node : nodeList) {
            boolean hideLabel = false;
            if (node.hasTags()) {
                if (node.hasTag("Style.Cell.HideLabel")) {
                    // Any value other than "0" (compared case-insensitively) hides the label, e.g.
                    // "1" or "yes"; a missing tag leaves hideLabel false.
                    if (!node.getTagValue("Style.Cell.HideLabel").equalsIgnoreCase("0"))
                        hideLabel = true;
                }
            }

            Fragment nodeFrag = null;
            Bundle args = new Bundle();
            args.putString("NodeID", node.getId());
            args.putString("ParentID", node.getParentId());


            if (node.getType().equalsIgnoreCase("Node.FormControls.Label") || node.getType().equalsIgnoreCase("Node.Group") || node.getType().equalsIgnoreCase("Node.Data.Dictionary")) {
                nodeFrag = new LabelCellFragment();

                // Only groups and dictionaries get the HideLabel flag; plain labels share
                // LabelCellFragment but never receive it.
                if (node.getType().equalsIgnoreCase("Node.Group") || node.getType().equalsIgnoreCase("Node.Data.Dictionary"))
                    args.putBoolean("HideLabel", hideLabel);
            } else if (node.getType().equalsIgnoreCase("Node.FormControls.Button"))
                nodeFrag = new ButtonCellFragment();
            else if (node.getType().equalsIgnoreCase("Node.Media.Image"))
                nodeFrag = new MediaImageFragment();
            else
                nodeFrag = new NodeCellFragment();

            nodeFrag.setArguments(args);

            transaction.add(containerId, nodeFrag);
        }

        // commitNow applies all the adds synchronously, so the children exist when this method
        // returns.
        transaction.commitNow();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        cellContainer = inflater.inflate(R.layout.iterated_vouchers_container, container, false);


        Bundle b = getArguments();
        String nodeId = b.getString("NodeID");
        if (nodeId != null) {
            // Matching is case-insensitive; any other id, e.g. "expired" or "x", falls through to
            // the expired layout.
            if (nodeId.equalsIgnoreCase("active"))
                containerId = R.id.layout_iter_active;
            else if (nodeId.equalsIgnoreCase("available"))
                containerId = R.id.layout_iter_available;
            else
                containerId = R.id.layout_iter_expired;

            // The inflated view takes the chosen id so that transaction.add in addChildFragments
            // can find it as the container.
            cellContainer.setId(containerId);
        }

        cellContainer.setClickable(false);

        return cellContainer;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        nodeList = (ArrayList<ContentNode>) getArguments().getSerializable("NodeArray");

        // Skipping when children already exist keeps a recreated view, whose fragments the manager
        // restores, from getting a second copy of every child.
        if (nodeList != null && getChildFragmentManager().getFragments().isEmpty())
            if (!nodeList.isEmpty()) {
                addChildFragments();
            }
    }
}
