package net.synoto.android.voucher;

import java.util.ArrayList;

import net.synoto.android.model.ContentNode;

public class NodeParser {

    public static ContentNode findRoot(ArrayList<ContentNode> nodes) {
        return NodeListUtils.findRootNode(nodes);
    }

    /**
     * @return true when ancestorId is in the node's AncestorIDArray (its labels).
     */
    public static boolean isDescendant(ContentNode node, String ancestorId) {
        for (String id : node.getAncestorIds()) {
            if (id.equalsIgnoreCase(ancestorId)) {
                return true;
            }
        }
        return false;
    }
}
