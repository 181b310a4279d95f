package net.synoto.android.security;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.util.Date;
import java.util.HashMap;

import net.synoto.android.model.ContentNode;
import net.synoto.android.render.VoucherProcessor;
import net.synoto.android.singletons.MenuRegistryHolder;
import net.synoto.android.singletons.NodeStoreHolder;
import net.synoto.android.state.AppState;
import net.synoto.android.voucher.DateUtils;
import net.synoto.android.voucher.VoucherUtils;
import timber.log.Timber;

public class VoucherClockCheck {
    public static boolean checkVoucherClockFraud(Context context, String voucherRootId) {
        ContentNode expiredVoucher = NodeStoreHolder.getInstance().findNodeByRootId(voucherRootId);
        String voucherId;
        String text;

        if (expiredVoucher == null) {
            Timber.e("Voucher found to be null with root Id: %s", voucherRootId);
            return false;
        }

        Date lastSeenDate;
        if (AppState.getLastSeenTimes().containsKey(expiredVoucher.getId())) {
            // Fall back to the epoch when no time was stored
            lastSeenDate = AppState.getLastSeenTimes().get(expiredVoucher.getId());
            lastSeenDate = lastSeenDate == null ? new Date(0) : DateUtils.adjustDate(lastSeenDate);
        } else {
            lastSeenDate = new Date(0);
        }

        Date lastTicketViewDT = !expiredVoucher.getStartTime().equals(new Date(0))
                ? expiredVoucher.getStartTime() : lastSeenDate;

        boolean clockTamperFraudCheck = false;

        if (DateUtils.now().before(lastTicketViewDT)) {
            // ... clock gone back ...
            voucherId = expiredVoucher.getId();
            expiredVoucher.setForceExpired(true);
            NodeStoreHolder.getInstance().saveNode(expiredVoucher, true);
            AppState.getExpiredIds().add(voucherId);
        }

        if (expiredVoucher.isForceExpired() || (AppState.getExpiredIds().contains(expiredVoucher.getId()))) {
            // ... clock tamper fraud detected ...

            // ... set rendered mode ...
            expiredVoucher.setExpiry(DateUtils.now());
            NodeStoreHolder.getInstance().saveNode(expiredVoucher, true);
            expiredVoucher.setRenderMode(VoucherProcessor.VoucherStatus.EXPIRED);

            clockTamperFraudCheck = true;

            HashMap<String, String> arguments = new HashMap<>();
            arguments.put("Ticket_ExpiryReason", "Clock Tampering");
            arguments.put("LastTicketViewDT", DateUtils.formatDate(expiredVoucher.getStartTime()));

            VoucherUtils.activateTicket(context, expiredVoucher, arguments, true);

            if (!((Activity) context).isFinishing()) {
                text = MenuRegistryHolder.getInstance().getString("VoucherClockFraud");
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                final AlertDialog alert = builder.create();
                alert.setTitle(MenuRegistryHolder.getInstance().getString("Sorry"));
                alert.setMessage(text);
                alert.setButton(DialogInterface.BUTTON_POSITIVE, MenuRegistryHolder.getInstance().getString("OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                alert.show();
            }
        }

        // Record the current time as the voucher's last view
        expiredVoucher.setStartTime(DateUtils.now());
        NodeStoreHolder.getInstance().saveNode(expiredVoucher, true);
        AppState.getLastSeenTimes().put(expiredVoucher.getId(), expiredVoucher.getStartTime());

        return clockTamperFraudCheck;
    }
}
