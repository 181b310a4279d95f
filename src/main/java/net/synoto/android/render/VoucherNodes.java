/*
 * Expands an iterator ContentNode into concrete nodes for the voucher tickets held in AppState.
 * buildVoucherNodes first reruns VoucherProcessor over every stored node to refill the active,
 * available and expired ticket lists. It then picks one list by the node's iterator type, filters
 * and limits it by the node's tags, and renders each template once per ticket through the
 * JavaScript processor. collectFirstNode handles the "No..." iterator types by returning at most
 * one template. prepareNode stamps each generated node with a distinct ID, a sort order and the
 * parent's collapse tags.
 */
package net.synoto.android.render;

import java.util.ArrayList;

import org.json.JSONObject;

import net.synoto.android.singletons.NodeStoreHolder;
import net.synoto.android.model.ContentNode;
import net.synoto.android.network.NodeParser;
import net.synoto.android.javascript.NodeJavascriptProcessor;
import net.synoto.android.state.AppState;
import timber.log.Timber;

public class VoucherNodes {

    public enum VoucherFilter {
        SecureWalletItems,
        NoSecureWalletItems,
        Vouchers,
        NoVouchers,
        ActiveVouchers,
        NoActiveVouchers,
        AvailableVouchers,
        NoAvailableVouchers,
        ExpiredVouchers,
        NoExpiredVouchers,
        TicketTransferAvailable,
        NoTicketTransferAvailable,
        NoActiveOrAvailableVouchers
    }

    /**
     * Returns the same list object, not a copy.
     */
    public static ArrayList<ContentNode> unfiltered(ArrayList<ContentNode> list) {
        return list;
    }

    /**
     * When the unlock-request flag is off, the result is a new empty list; otherwise it is the
     * caller's own list.
     */
    public static ArrayList<ContentNode> filterIfAvailable(ArrayList<ContentNode> list) {
        ArrayList<ContentNode> nodes = new ArrayList<>();
        if (AppState.isShowTicketUnlockRequest()) {
            nodes = list;
        }
        return nodes;
    }

    /**
     * The loop body always ends in break, so at most one template comes back: templates[0] when
     * the ticket list is empty, or templates[1] when tickets outnumber Iteration.MaxCount and
     * there are at least two templates. For example, maxCount 3 with five tickets and two
     * templates returns templates[1], while three tickets return an empty list. A null template at
     * the chosen index also gives an empty list.
     */
    public static ArrayList<ContentNode> collectFirstNode(final ContentNode node, final ArrayList<ContentNode> templates) {
        final ArrayList<ContentNode> result = new ArrayList<>();

        ArrayList<ContentNode> tickets = new ArrayList<>();

        boolean hasVouchers = false;

        VoucherFilter type = VoucherFilter.NoVouchers;
        try {
            // An unknown name keeps NoVouchers, which matches no case below, so tickets stays
            // empty and templates[0] is used.
            type = VoucherFilter.valueOf(node.getIteratorType());
        } catch (IllegalArgumentException e) {
            // Allow default to handle
        }

        // Vouchers/Tickets found in Node
        switch (type) {

            case NoAvailableVouchers:
                tickets = AppState.getHistoryTickets();
                break;
            case NoActiveVouchers:
                tickets = AppState.getBasketTickets();
                break;
            case NoExpiredVouchers:
                tickets = AppState.getExpiredTickets();
                break;

        }

        int maxCount = 0;
        boolean limitCount = false;

        if (tickets.size() > 0) {
            if (node.hasTags() && node.hasTag("Iteration.MaxCount")) {
                limitCount = true;
                // A non-numeric tag value throws NumberFormatException out of this method.
                maxCount = Integer.parseInt(node.getTagValue("Iteration.MaxCount"));
            }

            // Returns empty when there is no limit, when the tickets fit within maxCount, or when
            // there is no second template to use.
            if (!limitCount || tickets.size() <= maxCount || templates.size() <= 1) {
                return result;
            }
            hasVouchers = true;
        }

        int i = 0;
        if (hasVouchers) {
            i = 1;
        }
        for (; i < templates.size(); i++) {
            ContentNode template = templates.get(i);
            if (template != null) {
                template.putTag("IteratorParentSortOrder", String.valueOf(node.getSortOrder()));
                // The child index is always 1 here, since this method produces at most one node.
                template.putTag("IteratorChildIndex", String.valueOf(1));
                if (node.hasTags()) {
                    if (node.hasTag("Style.Cell.Collapse.SetID")) {
                        template.putTag("Style.Cell.Collapse.SetID",
                            node.getTagValue("Style.Cell.Collapse.SetID"));
                    }
                    if (node.hasTag("Style.Cell.Collapse.DefaultState")) {
                        template.putTag("Style.Cell.Collapse.DefaultState",
                            node.getTagValue("Style.Cell.Collapse.DefaultState"));
                    }
                    if (node.hasTag("Style.Cell.Collapse.Type")) {
                        template.putTag("Style.Cell.Collapse.Type",
                            node.getTagValue("Style.Cell.Collapse.Type"));
                    }
                }
                result.add(template);
            }
            break;
        }

        return result;
    }

    public static ArrayList<ContentNode> buildVoucherNodes(final ContentNode node, final ArrayList<ContentNode> templates, int aCount) {
        int count = aCount;

        final ArrayList<ContentNode> result = new ArrayList<>();

        VoucherFilter type = VoucherFilter.NoVouchers;
        try {
            type = VoucherFilter.valueOf(node.getIteratorType());
        } catch (IllegalArgumentException e) {
            // Allow default to handle
        }

        // Must run before the ticket lists are read below, because it clears and refills them from
        // the node store on every call and also updates last-seen times.
        VoucherProcessor.processVouchers(NodeStoreHolder.getInstance().getNodes());

        ArrayList<ContentNode> tickets = new ArrayList<>();

        boolean limitCount = false;
        boolean filterToType = false;
        // Stays empty unless the tag is present, and an empty ID, even with the tag set, lets
        // every ticket through the type filter.
        String filterID = "";
        int maxCount = 0;
        String state = "";

        /* Check if the node has iteration tags */
        if (node.hasTags()) {

            // Limit count tag set ?
            if (node.hasTag("Iteration.MaxCount")) {
                limitCount = true;
                maxCount = Integer.parseInt(node.getTagValue("Iteration.MaxCount"));
            }

            // Filter Type tag set ?
            if (node.hasTag("Iterator.FilterToTypeID")) {
                filterToType = true;
                filterID = node.getTagValue("Iterator.FilterToTypeID");
            }
        }

        // Each positive type maps to one AppState list and to the state string passed to the
        // scripts. The "No..." types and unknown types leave tickets empty, so the result is an
        // empty list.
        switch (type) {

            case AvailableVouchers:
                state = "available";
                tickets = AppState.getHistoryTickets();
                break;
            case ActiveVouchers:
                state = "active";
                tickets = AppState.getBasketTickets();
                break;
            case ExpiredVouchers:
                state = "expired";
                tickets = AppState.getExpiredTickets();
                break;

            case NoActiveVouchers:
            case NoAvailableVouchers:
            case NoExpiredVouchers:
            default:
                break;
        }

        int processed = 0;
        for (ContentNode item : tickets) {

            // processed counts only tickets that passed the type filter, so maxCount limits shown
            // tickets, not scanned ones. A maxCount of 0 yields nothing, and a negative value is
            // never reached, so it sets no limit.
            if (limitCount && processed == maxCount) {
                break;
            }

            boolean hasMatchingTypeID = false;
            if (filterToType && !filterID.isEmpty()) {
                if (item.hasTags() && item.hasTag("Voucher.TypeID") &&
                    item.getTagValue("Voucher.TypeID").equalsIgnoreCase(filterID)) {
                    hasMatchingTypeID = true;
                }
            }

            // Only items whose type matches the filter ID are shown, when one is set
            if (hasMatchingTypeID || !filterToType || filterID.isEmpty()) {

                // A fresh processor is created for each ticket that passes and is set up with that
                // ticket and the state string before any template is processed.
                NodeJavascriptProcessor jsProcessor = new NodeJavascriptProcessor();

                try {
                    jsProcessor.setupVoucherIteratorJavascriptParams(item, state);

                    for (ContentNode template : templates) {
                        // Each template is reparsed from its JSON, so the script processing and
                        // prepareNode work on a new node for every ticket.
                        ContentNode cNode = NodeParser.parseNode(new JSONObject(template.getJson()));
                        jsProcessor.processIteratorNode(cNode);
                        prepareNode(node, cNode, count);
                        // The generated node carries the template's unprocessed JSON rather than
                        // anything produced by the scripts.
                        cNode.setJson(template.getJson());
                        result.add(cNode);
                        // count advances per generated node, not per ticket. With aCount 1, two
                        // tickets and templates A and B, the IDs are A|1, B|2, A|3 and B|4.
                        count++;
                    }
                } catch (Exception e) {
                    Timber.e("GetNodeFromJson has thrown an exception");
                    e.printStackTrace();
                    // Any failure discards the nodes built so far and returns null instead of a
                    // list.
                    return null;
                }

                processed++;
            }

        }

        return result;
    }

    /**
     * Changes child in place and returns the same object; the caller does not use the return
     * value.
     */
    private static ContentNode prepareNode(ContentNode parent, ContentNode child, int aCount) {

        int count = aCount;
        final ContentNode node = child;
        // Suffixing the running count gives repeated copies of one template distinct IDs.
        node.setId(node.getId() + "|" + String.valueOf(count));
        node.setParentId("");
        node.setAncestorIds(new ArrayList<>());
        // Places the copies right after the parent's position: a parent sort order of 10 with
        // count 3 gives 12.
        node.setSortOrder(parent.getSortOrder() + (count - 1));
        node.putTag("IteratorParentSortOrder", String.valueOf(parent.getSortOrder()));
        node.putTag("IteratorChildIndex", String.valueOf(count));

        if (parent.hasTags()) {
            if (parent.hasTag("Style.Cell.Collapse.SetID")) {
                node.putTag("Style.Cell.Collapse.SetID",
                    parent.getTagValue("Style.Cell.Collapse.SetID"));
            }
            if (parent.hasTag("Style.Cell.Collapse.DefaultState")) {
                node.putTag("Style.Cell.Collapse.DefaultState",
                    parent.getTagValue("Style.Cell.Collapse.DefaultState"));
            }
            if (parent.hasTag("Style.Cell.Collapse.Type")) {
                node.putTag("Style.Cell.Collapse.Type",
                    parent.getTagValue("Style.Cell.Collapse.Type"));
            }
        }

        return node;
    }

}
