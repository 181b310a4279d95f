package net.synoto.android.voucher;

import java.util.ArrayList;

import net.synoto.android.model.ContentNode;
import net.synoto.android.singletons.NodeStoreHolder;

public class NodeListUtils {

    public static ArrayList<ContentNode> findChildren(String parentId, ArrayList<ContentNode> nodes) {
        ArrayList<ContentNode> children = new ArrayList<>();
        for (ContentNode n : nodes) {
            if (n.getParentId().equalsIgnoreCase(parentId)) {
                children.add(n);
            }
        }
        return children;
    }

    public static ContentNode findRootNode(ArrayList<ContentNode> nodes) {
        return NodeStoreHolder.getInstance().findRootNode(nodes);
    }
}
