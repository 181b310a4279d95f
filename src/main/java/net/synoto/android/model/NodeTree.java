/*
 * Holds a named and identified list of ContentNode children, which callers fill with fresh copies,
 * total up and serialise to XML. addClones copies an item a set number of times, and regenerateIds
 * gives each copy and all its descendants new random ids. The old id is kept as the original id,
 * and each child points at its new parent. computeTotal sums prices parsed from the nodes' price
 * strings. toXml wraps each child's encoded XML inside a Node element that carries the tree's id
 * and HTML-escaped name.
 */
package net.synoto.android.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import net.synoto.android.singletons.NodeStoreHolder;

public class NodeTree {


    private ArrayList<ContentNode> children = new ArrayList<>();
    private String name;
    private String id;


    public NodeTree(String name, String id) {
        this.name = name;
        this.id = id;
    }

    /**
     * Recurses depth first. The node first gets a new UUID. Each child is then replaced by its
     * copy, re-parented to that UUID and processed the same way, so every id in the returned
     * subtree is new. A null node is returned unchanged.
     */
    private ContentNode regenerateIds(ContentNode e) {
        if (e != null) {
            e.setOriginalId(e.getId()); // save the original id
            e.setId(UUID.randomUUID().toString());
            String id = e.getId();
            ArrayList<ContentNode> copies = new ArrayList<>();
            for (ContentNode n : e.getChildren()) {
                n = n.copy();
                n.setParentId(id);
                copies.add(regenerateIds(n));
            }
            e.setChildren(copies);
        }
        return e;
    }

    public static void setVerbose(boolean value) {
    }

    /**
     * Removes only the first child whose id matches, ignoring case, and returns the count left
     * afterwards. If nothing matches, the list is unchanged. A null id throws
     * NullPointerException.
     */
    public int removeById(String id) {
        Iterator<ContentNode> i = children.iterator();
        while (i.hasNext()) {
            ContentNode n = i.next();
            if (id.equalsIgnoreCase(n.getId())) {
                i.remove();
                break;
            }
        }
        return children.size();
    }


    public void clear() {
        children.clear();
    }


    /**
     * Each clone gets its own ids, so clones of the same item never share an id. A count of zero
     * or less adds nothing.
     */
    public void addClones(ContentNode item, int count) {
        for (int i = 0; i < count; i++) {
            ContentNode cloned = item.copy();
            children.add(regenerateIds(cloned));
        }


    }

    public String getId() {
        return id;
    }

    public int getChildCount() {
        return children.size();
    }

    public String getName() {
        return name;
    }


    /**
     * For an item that has an option child (type matched ignoring case), only the first such
     * option counts. The item's price is added once for each of that option's children, together
     * with that child's price. For example, price 5 with option children priced 1 and 2 adds 6 + 7
     * = 13. An option with no children adds nothing. Items without an option add their price once.
     * An unparsable price throws NumberFormatException.
     */
    public float computeTotal() {
        float total = 0;
        for (ContentNode item : children) {
            boolean isOption = false;
            ArrayList<ContentNode> itemChildren = item.getChildren();
            float price = Float.parseFloat(item.getPrice());
            for (ContentNode xchild : itemChildren) {
                if (xchild.getType().equalsIgnoreCase("Node.Orderable.Option")) {
                    isOption = true;
                    ArrayList<ContentNode> nofChildren = xchild.getChildren();
                    for (ContentNode th : nofChildren) {
                        total = total + price + Float.parseFloat(th.getPrice());
                    }
                    break;
                }
            }

            if (!isOption) {
                total += Float.parseFloat(item.getPrice());
            }
        }
        return total;
    }


    public String toXml() {

        StringBuilder sb = new StringBuilder();
        for (ContentNode node : children) {
            sb.append(node.toEncodedXml());
            sb.append("\n");
        }
        String childXml = sb.toString();
        // Drops the newline after the last child, because the format string supplies its own. With
        // no children, the Children element holds only two newlines.
        if (childXml.length() > 0) {
            childXml = childXml.substring(0, childXml.length() - 1);
        }
        return String.format("<Node id=\"%s\" Type=\"Node\">\n<mName>%s</mName><Children>\n%s\n</Children>\n</Node>", id, TextUtils.htmlEncode(name), childXml);
    }

}
