/*
 * Sorts ticket nodes into AppState's basket, history and expired lists by expiry date and an
 * optional Ticket.Timeout tag. It returns the nodes that this pass moved to expired because their
 * timeout had passed. The three lists are cleared first, so each call rebuilds them from the given
 * nodes. isEligible runs before any date check and records the node's last-seen time as a side
 * effect. Dated nodes go to the basket while unexpired, and undated ones go to history;
 * buildVoucherNodes reads these as active and available.
 */
package net.synoto.android.render;

import java.util.ArrayList;
import java.util.Date;

import net.synoto.android.singletons.NodeStoreHolder;
import net.synoto.android.model.ContentNode;
import net.synoto.android.state.AppState;
import net.synoto.android.voucher.DateUtils;

public class VoucherProcessor {

    static ArrayList<ContentNode> processVouchers(ArrayList<ContentNode> events) {

        AppState.clearBasketTickets();
        AppState.clearHistoryTickets();
        AppState.clearExpiredTickets();

        ArrayList<ContentNode> popList = new ArrayList<>();

        for (final ContentNode node : events) {

            if (!isEligible(node)) {
                continue;
            }

            Date expiry = null;

            // An epoch Date(0) counts as no expiry, the same as null.
            if(node.getExpiry() != null && !node.getExpiry().equals(new Date(0))){
                expiry = node.getExpiry();
            }

            if(expiry != null && !expiry.equals(new Date(0))){

                // A future expiry keeps the node in the basket unless its timeout has already
                // passed. In that case the expiry is moved back to the timeout, and the node falls
                // through to the expired list and popList.
                if (expiry.after(DateUtils.getCurrentDate())) {

                    // A ticket whose timeout has passed is moved to the expired list
                    if (node.hasTags() && node.hasTag("Ticket.Timeout")) {
                        final Date timeout = DateUtils.parseDate(node.getTagValue("Ticket.Timeout"));
                        if (timeout != null && timeout.before(DateUtils.getCurrentDate())) {
                            node.setExpiry(timeout);
                            node.setPublishDate(DateUtils.getCurrentDate());
                        } else {
                            AppState.addBasketTicket(node);
                            continue;
                        }
                    } else {
                        AppState.addBasketTicket(node);
                        continue;
                    }

                } else {

                    // An expiry exactly equal to the current date is neither after nor before it,
                    // so that node lands in no list.
                    if (expiry.before(DateUtils.getCurrentDate())) {
                        AppState.addExpiredTicket(node);
                    }

                    continue;
                }

                AppState.addExpiredTicket(node);

                popList.add(node);

            } else {
                if(node.hasTag("Ticket.Timeout")){

                    final Date timeout = DateUtils.parseDate(node.getTagValue("Ticket.Timeout"));

                    if(timeout != null && timeout.before(DateUtils.getCurrentDate())) {
                        node.setExpiry(timeout);
                        node.setPublishDate(DateUtils.getCurrentDate());

                        // Only undated nodes are saved back to the store when they time out; dated
                        // ones are changed in memory only.
                        NodeStoreHolder.getInstance().saveNode(node,true);
                    } else {
                        AppState.addHistoryTicket(node);
                        continue;
                    }

                } else {
                    AppState.addHistoryTicket(node);
                    continue;
                }

                AppState.addExpiredTicket(node);

                popList.add(node);
            }
        }

        return popList;
    }

    private static boolean isEligible(ContentNode node) {

        // Excluded nodes still go on the expired list, without any date check.
        if (node.isForceExpired() || AppState.getExpiredIds().contains(node.getId())) {
            AppState.addExpiredTicket(node);
            return false;
        }

        if (AppState.getLastSeenTimes().containsKey(node.getId())) {
            Date lastSeen = AppState.getLastSeenTimes().get(node.getId());
            // A last-seen time later than the current date marks the node expired.
            if (lastSeen != null && lastSeen.after(DateUtils.getCurrentDate())) {
                AppState.addExpiredTicket(node);
                return false;
            }
        }

        // Each eligible node's last-seen time is overwritten with the current date on every pass.
        AppState.getLastSeenTimes().put(node.getId(), DateUtils.getCurrentDate());
        return true;
    }

    public enum VoucherStatus {
        ACTIVE, AVAILABLE, EXPIRED, INVALID, NONE
    }

}
