/*
 * Sorts lists of content nodes in place with Collections.sort and returns the same list: by
 * ascending sort order, or by expiry with the earliest first.
 */
package net.synoto.android.render;

import net.synoto.android.model.ContentNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NodeSorter {

    public static ArrayList<ContentNode> sortByOrder(ArrayList<ContentNode> nodes){
        // Ascending order; for example 2.0, 1.0, 1.5 becomes 1.0, 1.5, 2.0. Equal values return 0,
        // and the stable sort keeps their input order.
        Collections.sort(nodes, new Comparator<ContentNode>(){
            @Override
            public int compare(ContentNode a, ContentNode b){
                if (b.getSortOrder() < a.getSortOrder()) { return 1; }
                else if (b.getSortOrder() > a.getSortOrder()){ return -1; }
                else { return 0; }
            }
        });
        return nodes;
    }

    public static ArrayList<ContentNode> sortByDate(ArrayList<ContentNode> nodes, int direction){

        // Earlier expiry comes first, and nodes with equal dates keep their input order.
        Collections.sort(nodes, new Comparator<ContentNode>(){
            @Override
            public int compare(ContentNode a, ContentNode b){
                // b's expiry is before a's expiry.
                if (b.getExpiry().before(a.getExpiry())){
                    return 1;
                    // b's expiry is after a's expiry.
                } else if (b.getExpiry().after(a.getExpiry())) {
                    return -1;
                }
                else { return 0; }
            }
        });

        return nodes;

    }

}
