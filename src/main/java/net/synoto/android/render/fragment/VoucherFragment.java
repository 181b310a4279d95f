package net.synoto.android.render.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.synoto.android.browser.NavigationEngine;
import net.synoto.android.model.ContentNode;
import net.synoto.android.render.VoucherProcessor;
import net.synoto.android.singletons.MenuRegistryHolder;
import net.synoto.android.singletons.NodeStoreHolder;
import net.synoto.android.voucher.DateUtils;
import timber.log.Timber;
import uk.co.aircoach.mobile.R;

/**
 * One ticket in the wallet list: its name and state; a tap opens the ticket.
 */
public class VoucherFragment extends CellStyleView {

    // the tag the list adds this fragment under
    public String fragmentTag;

    public static VoucherFragment create(ContentNode voucher, String tag) {
        VoucherFragment fragment = new VoucherFragment();
        fragment.cell = voucher;
        fragment.fragmentTag = tag;
        return fragment;
    }

    private String describeState(ContentNode voucher) {
        Date expiry = voucher.getExpiry();
        boolean expired = voucher.getRenderMode() == VoucherProcessor.VoucherStatus.EXPIRED
                || (expiry.getTime() > 0 && expiry.before(DateUtils.now()));
        String state = MenuRegistryHolder.getInstance().getText(expired ? "Expired" : "Valid");
        if (expiry.getTime() > 0) {
            state += (expired ? " " : " until ") + new SimpleDateFormat("EEE d MMM yyyy HH:mm").format(DateUtils.toLocalTime(expiry));
        }
        return state;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        cellContainer = inflater.inflate(R.layout.voucher_fragment_layout, container, false);
        if (cell == null) {
            // recreated by the system: only the arguments are left
            cell = NodeStoreHolder.getInstance().getNode(getArguments().getString("NodeID"));
        }
        titleView = cellContainer.findViewById(R.id.voucher_name);
        subtitleView = cellContainer.findViewById(R.id.voucher_state);
        if (cell != null) {
            titleView.setText(cell.getName());
            subtitleView.setText(describeState(cell));
        }
        cellContainer.setOnClickListener(this);
        return cellContainer;
    }

    @Override
    public void onClick(View view) {
        if (isDoubleTap(System.currentTimeMillis())) {
            Timber.d("Double tap detected on : %s", view);
            return;
        }
        super.onClick(view);
        if (cell != null) {
            new NavigationEngine(getActivity()).navigateToNode(cell.getId());
        }
    }
}
