/*
 * Shows one tab of a voucher list. Each tab is created with a section name and number. When the
 * activity is ready, the tab finds the tab configuration with that number, takes the matching
 * ticket list from AppState, and adds one VoucherFragment per ticket into a scrolling layout, or
 * shows an empty-state message if the list is empty. The tags of the added children are kept in
 * cachedFragmentTags and saved with the instance state, so clearTicketFragments can find and
 * remove them before the list is rebuilt. A banner asking to transfer tickets to this device
 * appears on the active and available tabs when AppState requests it, and its button starts a
 * navigation request.
 */
package net.synoto.android.render.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.synoto.android.browser.NavigationEngine;
import net.synoto.android.model.ContentNode;
import net.synoto.android.render.NodeSorter;
import net.synoto.android.singletons.ConfigFactory;
import net.synoto.android.singletons.MenuRegistryHolder;
import net.synoto.android.state.AppState;
import net.synoto.android.voucher.TabConfigs;
import net.synoto.android.voucher.TextFormatter;
import uk.co.aircoach.mobile.R;
import timber.log.Timber;

public class VoucherListFragment extends Fragment {

    /**
     * Section name from the arguments, or from saved state when present. populateTickets compares
     * it with active and available, and does nothing while it is null.
     */
    private String tabTag;
    /**
     * Matched against each tab config's position to choose which ticket list this tab shows.
     */
    private int sectionNumber;
    private NavigationEngine actionHandler;
    /**
     * Tags of the voucher fragments last added as children. populateTickets refills it, and
     * clearTicketFragments removes the fragments it names.
     */
    private ArrayList<String> cachedFragmentTags;
    private LinearLayout scrollLayout;
    private LinearLayout noTicketsLayout;
    private LinearLayout unlockLayout;
    private TextView emptyStateText;


    //globals
    private List<TabConfigs.TabConfig> tabConfigs;

    public VoucherListFragment() {
        scrollLayout = null;
        noTicketsLayout = null;
    }

    /**
     * Stores the section name and number as arguments under the keys that onCreateView reads back.
     */
    public static VoucherListFragment newInstance(String sectionName, int sectionNumber) {
        VoucherListFragment fragment = new VoucherListFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        args.putString("section_name", sectionName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Finds the first config whose position equals the section number and returns the list it
     * names. Active maps to basket tickets and expired to expired tickets, and both are passed to
     * NodeSorter.sortByDate. Any other name returns the history tickets at once, without that
     * sort. If no config matches, the result is an empty list, which populateTickets shows as the
     * empty state.
     */
    private ArrayList<ContentNode> loadSectionVouchers(int sectionNumber) {
        ArrayList<ContentNode> sectionVouchers = new ArrayList<ContentNode>();

        for (TabConfigs.TabConfig v : tabConfigs) {
            if (v.position.intValue() != sectionNumber) {
                continue;
            }

            if (v.name.equalsIgnoreCase("active")) {
                sectionVouchers = AppState.getBasketTickets();
            } else if (v.name.equalsIgnoreCase("expired")) {
                sectionVouchers = AppState.getExpiredTickets();
            } else {
                return AppState.getHistoryTickets();
            }

            // sort vouchers
            NodeSorter.sortByDate(sectionVouchers, 0);
            break;
        }

        return sectionVouchers;
    }

    /**
     * Sets the empty-state text for the config that matches the section number. The expired tab
     * always gets its message. For the active tab and for any other name, the text is left as it
     * is while AppState asks for a ticket unlock.
     */
    private void updateEmptyState(int sectionNumber) {
        for (TabConfigs.TabConfig v : tabConfigs) {
            if (v.position.intValue() != sectionNumber) {
                continue;
            }

            if (v.name.equalsIgnoreCase("active")) {
                if (AppState.isShowTicketUnlockRequest()) {
                    break;
                }

                TextFormatter.applyText(emptyStateText, MenuRegistryHolder.getInstance().getText("ActiveVouchersEmpty"));
            } else if (v.name.equalsIgnoreCase("expired")) {
                TextFormatter.applyText(emptyStateText, MenuRegistryHolder.getInstance().getText("ExpiredVouchersEmpty"));
            } else {
                if (AppState.isShowTicketUnlockRequest()) {
                    break;
                }

                TextFormatter.applyText(emptyStateText, MenuRegistryHolder.getInstance().getText("AvailableVouchersEmpty"));
            }

            break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fresh list each time the view is made; onActivityCreated may replace it with the tags
        // saved before the fragment was recreated.
        cachedFragmentTags = new ArrayList<String>();
        View theView = inflater.inflate(R.layout.fragment_ticket_main, container, false);

        scrollLayout = theView.findViewById(R.id.scrollViewLayout);
        noTicketsLayout = theView.findViewById(R.id.layoutNoTickets);
        emptyStateText = theView.findViewById(R.id.textViewNoTickets);
        unlockLayout = theView.findViewById(R.id.layoutTicketUnlockParent);

        actionHandler = new NavigationEngine(getActivity());

        Bundle args = getArguments();
        tabTag = args.getString("section_name");
        Timber.d("Lee tabTag set in onCreateView: %s", tabTag);
        sectionNumber = args.getInt("section_number");

        if (ConfigFactory.create().getThemeMode() == AppState.ThemeMode.LIGHT) {
            theView.setBackgroundColor(Color.parseColor("#fff3f3f3"));
        } else {
            theView.setBackgroundColor(getResources().getColor(R.color.white));
        }
        // Custom colours from AppState override the theme background and the empty-state text
        // colour. Color.parseColor throws on a value it cannot parse; that is caught and logged,
        // so the view still loads, keeping any colour already applied.
        if (ConfigFactory.create().useCustomTicketColors()) {

            try {
                if (AppState.getBodyBackgroundColor() != null && !AppState.getBodyBackgroundColor().isEmpty()) {
                    theView.setBackgroundColor(Color.parseColor(AppState.getBodyBackgroundColor()));
                }

                if (AppState.getBodyForegroundColor() != null && !AppState.getBodyForegroundColor().isEmpty()) {
                    emptyStateText.setTextColor(Color.parseColor(AppState.getBodyForegroundColor()));
                }
            } catch (Exception f) {
                Timber.e("Exception setting up background: %s", f.getLocalizedMessage());

            }
        }
        // Must run after unlockLayout and actionHandler are assigned above, because it styles the
        // banner and its button sends requests through actionHandler.
        setupUnlockView();

        return theView;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        // Saved state takes priority over the arguments for the tab name. It also brings back the
        // tags of children the fragment manager restores, so clearTicketFragments can remove those
        // copies before new ones are added.
        if (bundle != null && bundle.containsKey("tabTag")) {
            tabTag = bundle.getString("tabTag");
            cachedFragmentTags = bundle.getStringArrayList("cachedListVoucherNodeFragments");

        }

        // Only sections 0 and 1 are filled here; any other section is filled only when
        // populateTickets is called on this fragment.
        if (sectionNumber == 0 || sectionNumber == 1) {
            clearTicketFragments();
            populateTickets();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (tabTag != null) {
            Timber.d("Lee TabTag being saved: %s", tabTag);
            outState.putString("tabTag", tabTag);
        } else {
            Timber.e("onSaveInstanceState tabtag is null");
        }

        if (cachedFragmentTags != null)
            outState.putStringArrayList("cachedListVoucherNodeFragments", cachedFragmentTags);

    }

    /**
     * Rebuilds the list for this section. Each voucher's tag joins a fixed prefix, the voucher id
     * and a random UUID, so two fragments for the same voucher never share a tag. Any exception is
     * logged, and the layout stays as it was at that point.
     */
    public void populateTickets() {
        try {
            if (tabTag == null) {
                Timber.d("TabTag is null About to CRASH!");
                return;
            }
            if (AppState.isShowTicketUnlockRequest()) {
                if (tabTag.equalsIgnoreCase("active") || tabTag.equalsIgnoreCase("available")) {
                    unlockLayout.setVisibility(View.VISIBLE);
                }
            } else {
                unlockLayout.setVisibility(View.GONE);

            }


            tabConfigs = TabConfigs.getTabConfigs();

            ArrayList<ContentNode> sectionVouchers = loadSectionVouchers(sectionNumber);

            if (sectionVouchers.size() > 0) {
                ArrayList<Fragment> voucherFragments = new ArrayList<Fragment>();


                // Callers clear the old fragments first, as onActivityCreated does, because once
                // this line runs their tags are no longer known here.
                cachedFragmentTags.clear();

                for (ContentNode voucher : sectionVouchers) {
                    // A voucher whose fragment throws while being built is logged and skipped, so
                    // the rest of the list is still shown.
                    try {
                        String voucherTag = "TicketListFragment.xml" + "-" + voucher.getId() + "-" + UUID.randomUUID().toString();
                        Bundle voucherBundle = new Bundle();
                        voucherBundle.putString("NodeID", voucher.getId());
                        voucherBundle.putString("ParentID", voucher.getParentId());
                        Fragment voucherFragment = VoucherFragment.create(voucher, voucherTag);
                        voucherFragment.setArguments(voucherBundle);
                        voucherFragments.add(voucherFragment);

                        cachedFragmentTags.add(voucherTag);

                    } catch (Exception ex) {
                        Timber.e("Exception creating new TicketVoucherFragment from list fragment: %s", ex.getLocalizedMessage());
                    }
                }

                if (scrollLayout != null) {
                    FragmentTransaction t = getChildFragmentManager().beginTransaction();
                    for (Fragment item : voucherFragments) {
                        VoucherFragment fragment = (VoucherFragment) item;
                        t.add(R.id.scrollViewLayout, fragment, fragment.fragmentTag);
                    }
                    // commitAllowingStateLoss lets the add proceed even after state has been
                    // saved. executePendingTransactions applies it at once, so the children exist
                    // before the visibility changes below.
                    t.commitAllowingStateLoss();

                    getChildFragmentManager().executePendingTransactions();
                }

                noTicketsLayout.setVisibility(View.GONE);
                scrollLayout.setVisibility(View.VISIBLE);

            } else {
                updateEmptyState(sectionNumber);
                noTicketsLayout.setVisibility(View.VISIBLE);
                scrollLayout.setVisibility(View.GONE);
            }

        } catch (Exception ex) {
            Timber.e("Exception adding voucher node fragments: %s", ex.getLocalizedMessage());
        }

    }

    /**
     * Removes, in one transaction, every child found under a cached tag, and skips tags that find
     * no fragment. If anything throws, the views in the scroll layout are removed directly
     * instead.
     */
    public void clearTicketFragments() {
        try {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            if (cachedFragmentTags == null || cachedFragmentTags.size() == 0)
                return;

            for (String fragment_tag : cachedFragmentTags) {
                Fragment fragment = getChildFragmentManager().findFragmentByTag(fragment_tag);
                if (fragment != null)
                    transaction.remove(fragment);
            }

            transaction.commitAllowingStateLoss();
            getChildFragmentManager().executePendingTransactions();

        } catch (Exception ex) {
            if (scrollLayout != null) {
                scrollLayout.removeAllViews();
            }
        }
    }

    /**
     * Styles the unlock banner. A non-empty unlock style in the config colours the banner
     * background and the button text with the configured unlock colour; otherwise a drawable
     * background is used. A tap asks actionHandler to load with no node and InitType
     * SemiAutomatedTicketUnlock.
     */
    public void setupUnlockView() {
        TextView instruction = unlockLayout.findViewById(R.id.textTicketUnlock);
        Button unlockButton = unlockLayout.findViewById(R.id.btnTicketUnlock);
        if (!ConfigFactory.create().getTicketUnlockStyle().equalsIgnoreCase("")) {
            unlockLayout.setBackgroundColor(Color.parseColor(ConfigFactory.create().getTicketUnlockColor()));
            unlockButton.setTextColor(Color.parseColor(ConfigFactory.create().getTicketUnlockColor()));
        } else {
            unlockLayout.setBackgroundResource(R.drawable.semiautomatedticketunlock_bg);

        }


        instruction.setText(MenuRegistryHolder.getInstance().getText("SemiAutomatedTicketUnlockText"));
        unlockButton.setText(MenuRegistryHolder.getInstance().getText("RequestTransferToThisDevice"));
        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> values = new HashMap<String, String>();
                values.put("InitType", "SemiAutomatedTicketUnlock");
                actionHandler.loadNode(null, values);
            }
        });
    }
}
