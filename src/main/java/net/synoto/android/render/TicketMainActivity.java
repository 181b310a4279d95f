/*
 * Shows the user's tickets in a tabbed pager, with one VoucherListFragment per configured tab, and
 * keeps them current by fetching vouchers through a NavigationEngine. onCreate loads the tab
 * configs, creates or restores one fragment per tab, wires the pager and tabs together and
 * prepares a refresh loop. onResume starts that loop, which refetches every 30 seconds, and
 * onPause stops it and saves the ids of the basket and history tickets. After a pause,
 * onResumeCheck compares those ids with the current ones to decide whether the fragments need
 * repopulating. Each fetch ends with cacheTickets, which stores each ticket's dates in AppState
 * and sends its expiry, and then refreshFragments.
 */
package net.synoto.android.render;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.synoto.android.BaseActivity;
import net.synoto.android.browser.Callback;
import net.synoto.android.browser.NavigationEngine;
import net.synoto.android.model.ContentNode;
import net.synoto.android.model.NodeTree;
import net.synoto.android.network.NetworkUtils;
import net.synoto.android.render.fragment.VoucherListFragment;
import net.synoto.android.singletons.ApiClientHolder;
import net.synoto.android.singletons.ConfigFactory;
import net.synoto.android.singletons.MenuRegistryHolder;
import net.synoto.android.singletons.NodeStoreHolder;
import net.synoto.android.state.AppState;
import net.synoto.android.voucher.DateUtils;
import net.synoto.android.voucher.TabConfigs;
import net.synoto.android.voucher.VoucherUtils;

import uk.co.aircoach.mobile.R;
import timber.log.Timber;

public class TicketMainActivity extends BaseActivity {
	public ViewPager viewPager;
	public TextTabAdapter pagerAdapter;
	TabLayout tabLayout;
	List<TabConfigs.TabConfig> tabConfigs;
	/**
	 * Keyed by tab position. onCreate first seeds every position with null and then fills each
	 * one, so refreshFragments skips only positions that have no fragment yet. The same map
	 * instance is handed to TabSelectionListener.
	 */
	Map<Integer, VoucherListFragment> fragments;
	/**
	 * Set to false for each position in onCreate. It becomes true the first time that tab is
	 * selected, so selection populates a tab only once; refreshFragments repopulates every tab
	 * regardless of this flag.
	 */
	Map<Integer, Boolean> fragmentLoaded;
	private NavigationEngine ticketFetcher;
	private Handler handler;
	private Runnable refreshRunnable;
	private int selectedTab = 0;
	/**
	 * Set in onPause and cleared in onResumeCheck. While it is true, the refresh callback does not
	 * schedule the next run.
	 */
	boolean wasPaused = false;
	/**
	 * Snapshots taken in onPause, read in onResumeCheck to detect changes made while the screen
	 * was hidden.
	 */
	ArrayList<String> pausedActiveIds = new ArrayList<String>();
	ArrayList<String> pausedAvailableIds = new ArrayList<String>();
	private FrameLayout progressHolder;
	private TextView progressText;

	/**
	 * Maps the DEFAULT_TAB extra to a page index and also stores it in selectedTab. An
	 * unrecognised value leaves selectedTab as it was. For example, "Expired" with two tabs gives
	 * 1.
	 */
	private int resolveDefaultTab() {
		final String defaultTab = getIntent().getStringExtra("DEFAULT_TAB");
		Timber.d("TicketMainActivity: Default tab from Intent %s", defaultTab);
		// With no extra and three or more tabs, the screen opens on Active (0) only when the
		// basket holds tickets, and otherwise on 1.
		if (defaultTab == null || defaultTab.isEmpty()) {
			if (tabConfigs.size() >= 3) {
				selectedTab = (AppState.getBasketTickets().size() > 0) ? 0 : 1;
			} else {
				selectedTab = 0;
			}
		} else if (defaultTab.equalsIgnoreCase("active")) {
			selectedTab = 0;
		} else if (defaultTab.equalsIgnoreCase("available")) {
			selectedTab = 1;
		} else if (defaultTab.equalsIgnoreCase("expired")) {
			if (tabConfigs.size() < 3) {
				selectedTab = 1;
			} else {
				selectedTab = 2;
			}
		}
		return selectedTab;
	}

	/**
	 * Fetches vouchers changed since the last sync. The callback clears the pending request URL
	 * before recaching, so ticket dates and fragment contents follow the new node store.
	 */
	private void refreshTickets() {
		Callback afterFetch = new Callback() {
			@Override
			public void run() {
				AppState.setPendingRequestUrl("");
				cacheTickets();
				refreshFragments();
			}
		};

		Timber.d("resetTickets: Fetching voucher");
		ticketFetcher.fetchVouchers(AppState.getLastSync(), afterFetch, true);
	}

	/**
	 * Rebuilds the per-ticket date entries from the processed node store. A repeated ticket id
	 * overwrites its earlier entry in the cache map. A null result from processVouchers leaves the
	 * cache untouched.
	 */
	private void cacheTickets() {
		ArrayList<ContentNode> allTickets = VoucherProcessor.processVouchers(NodeStoreHolder.getInstance().getNodes());

		// Store each ticket's dates, keyed by ticket id
		if (allTickets != null) {
			for (ContentNode ticket : allTickets) {
				HashMap<String, String> hm = new HashMap<String, String>();
				hm.put("ticketid", ticket.getId());
				hm.put("todt", DateUtils.formatDate(ticket.getExpiry()));
				hm.put("activateddt", DateUtils.formatDate(ticket.getPublishDate()));
				AppState.getCacheMap().put(ticket.getId(), hm);

				// Called once for each ticket, so every fetch resends the expiry of every ticket.
				VoucherUtils.sendTicketExpiry(this, hm);
			}
		}
	}

	/**
	 * Each fragment is cleared before it is populated, so tickets are not listed twice. Titles are
	 * updated last so that the counts match the categories just shown.
	 */
	private void refreshFragments() {
		for (final TabConfigs.TabConfig tc : tabConfigs) {
			if (fragments.get(tc.position) != null) {
				fragments.get(tc.position).clearTicketFragments();
				fragments.get(tc.position).populateTickets();
			}
		}

		updateTabTitles();
	}

	/**
	 * Activated tickets are expired even when offline. Offline, the user gets only a toast and no
	 * data is cleared.
	 */
	private void resetTickets() {
		VoucherUtils.expireActivatedTickets(getApplicationContext());
		if (NetworkUtils.isNetworkConnected()) {
			// A sync date of the epoch makes the next fetch ask for everything. The store and the
			// three categories are emptied first, so nothing stale is left when the fresh results
			// arrive.
			AppState.setLastSync(new Date(0));
			NodeStoreHolder.getInstance().clear();

			// reset the ticket categories
			AppState.clearBasketTickets();
			AppState.clearHistoryTickets();
			AppState.clearExpiredTickets();

			refreshTickets();
		} else {
			Toast.makeText(this, MenuRegistryHolder.getInstance().getText("CannotReachServer"), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the positive button triggers resetTickets; the negative button just dismisses the
	 * dialog.
	 */
	private void confirmReset() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog dialog = builder.create();
		dialog.setTitle("Confirm");
		dialog.setMessage(MenuRegistryHolder.getInstance().getText("ResetTicketsConfirm"));
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, MenuRegistryHolder.getInstance().getText("OK"), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialog.dismiss();
				resetTickets();
			}
		});

		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, MenuRegistryHolder.getInstance().getText("Close"), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Must run after setSupportActionBar in onCreate, because it reads the support action bar.
	 */
	private void setupToolbar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(false);
		}

		TextView title = findViewById(R.id.toolbarTitle);
		title.setText(ConfigFactory.create().getToolbarTitle());
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Background colour
		final String bgc = AppState.getHeaderBackgroundColor();
		// A missing or empty colour falls back to black, for the background and for the title.
		// Color.parseColor throws IllegalArgumentException on a string it cannot parse.
		int background = Color.BLACK;
		if (bgc != null && !bgc.isEmpty()) {
			background = Color.parseColor(bgc);
		}
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(background));

		// Title text colour
		final String atc = AppState.getHeaderForegroundColor();
		int titleColor = (atc == null || atc.isEmpty()) ? Color.BLACK : Color.parseColor(atc);
		title.setTextColor(titleColor);

		// Chosen font
		String customFont = AppState.getHeaderFontName();
		if (customFont != null && !customFont.isEmpty()) {
			// The font name is an asset base name, so "MyFont" loads "MyFont.ttf".
			Typeface tf = Typeface.createFromAsset(getAssets(), customFont + ".ttf");
			if (tf != null) {
				title.setTypeface(tf, Typeface.NORMAL);
			}
		}
	}

	/**
	 * The count category is chosen by a case-insensitive match on the configured title. "active"
	 * uses the basket and "expired" uses the expired list; every other title counts history
	 * tickets. For example, "Active" with two basket tickets becomes "Active (2)".
	 */
	private void updateTabTitles() {
		String title;
		ArrayList<ContentNode> ticketList;
		for (final TabConfigs.TabConfig tc : tabConfigs) {
			title = tc.title;
			if (ConfigFactory.create().showTicketCount()) {
				if (tc.title.equalsIgnoreCase("active")) {
					ticketList = AppState.getBasketTickets();
					title = title + " (" + ticketList.size() + ")";
				} else if (tc.title.equalsIgnoreCase("expired")) {
					ticketList = AppState.getExpiredTickets();
					title = title + " (" + ticketList.size() + ")";
				} else {
					ticketList = AppState.getHistoryTickets();
					title = title + " (" + ticketList.size() + ")";
				}
			}

			// Update the title accordingly
			pagerAdapter.setTabText(tc.position, title);
		}
	}

	/**
	 * Hides the soft keyboard whether or not the overlay is being shown. A null or empty message
	 * shows the "PleaseWait" text. Before setContentView has set progressHolder, only the keyboard
	 * is affected.
	 */
	public void showProgress(boolean show, String message) {
		// Close the keyboard
		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if (input != null) {
				input.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}

		if (progressHolder != null) {
			if (show) {
				progressText.setText((message == null || message.isEmpty()) ? MenuRegistryHolder.getInstance().getText("PleaseWait") : message);
				progressHolder.setVisibility(View.VISIBLE);
			} else {
				progressHolder.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Detects ticket changes made while paused: a size difference counts as a change, and
	 * otherwise each current id is looked up in the snapshot. For example, paused [a, b] against
	 * current [a, c] has equal sizes, but c is missing, so the fragments are refreshed.
	 */
	@Override
	public void onResumeCheck() {
		super.onResumeCheck();

		// Check if the ticket categories have changed, and refresh accordingly
		boolean ticketsChanged = false;
		if (wasPaused) {
			wasPaused = false;

			// Update our own cache for ticket expiry
			cacheTickets();

			// Size check
			if (AppState.getBasketTickets().size() != pausedActiveIds.size()) {
				ticketsChanged = true;
			} else {
				for (final ContentNode node : AppState.getBasketTickets()) {
					if (!pausedActiveIds.contains(node.getId())) {
						ticketsChanged = true;
					}
				}
			}

			if (AppState.getHistoryTickets().size() != pausedAvailableIds.size()) {
				ticketsChanged = true;
			} else {
				for (final ContentNode node : AppState.getHistoryTickets()) {
					if (!pausedAvailableIds.contains(node.getId())) {
						ticketsChanged = true;
					}
				}
			}

			if (ticketsChanged) {
				// Refresh the ticket fragments, since something has changed
				refreshFragments();
			}
		}
		showProgress(false, "");
	}

	/**
	 * The order matters. tabConfigs must be loaded before the maps are seeded and before
	 * resolveDefaultTab runs. setContentView must come before any findViewById. The tabs must
	 * exist before their custom views are set.
	 */
	@SuppressLint("UseSparseArrays")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragments = new HashMap<Integer, VoucherListFragment>();
		fragmentLoaded = new HashMap<Integer, Boolean>();

		// Check the config settings
		if (!ConfigFactory.create().isTicketCachingEnabled() && !AppState.isAllowScreengrabs()) {
			clearTickets();
		}

		// Load the tab configurations
		tabConfigs = TabConfigs.getTabConfigs();
		ticketFetcher = new NavigationEngine(this);
		for (final TabConfigs.TabConfig tc : tabConfigs) {
			fragmentLoaded.put(tc.position, false);
			fragments.put(tc.position, null);
		}

		cacheTickets();

		setContentView(R.layout.activity_ticket_main);
		progressHolder = findViewById(R.id.progress_holder);
		progressText = findViewById(R.id.progress_text);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Set the default tab, if supplied
		selectedTab = resolveDefaultTab();

		// Fetch new tickets if the intent asks for it
		final String checkForNew = getIntent().getStringExtra("CHECK_NEW_TICKETS");
		// A fetch is started at creation only when CHECK_NEW_TICKETS is "true", in any letter
		// case.
		if (checkForNew != null && checkForNew.equalsIgnoreCase("true")) {
			refreshTickets();
		}

		// Initialize the TabViewPager and TabLayout
		viewPager = findViewById(R.id.viewpager);
		// On recreation, fragments are taken back from the fragment manager under each config's
		// tag. index advances only when a config's position equals it, so configs are restored
		// only in list order starting from position 0. With positions listed as 1, 0, only
		// position 0 is restored.
		if (savedInstanceState != null) {
			int index = 0;
			for (final TabConfigs.TabConfig tc : tabConfigs) {
				if (tc.position == index) {
					VoucherListFragment childFragment = (VoucherListFragment) getSupportFragmentManager().getFragment(savedInstanceState, tc.tag);
					fragments.put(tc.position, childFragment);
					index++;
				}
			}
		}

		tabLayout = findViewById(R.id.tabs);
		pagerAdapter = new TextTabAdapter(getSupportFragmentManager(), tabConfigs);
		for (final TabConfigs.TabConfig tc : tabConfigs) {
			// Any position still without a fragment, whether on first creation or after a partial
			// restore, gets a new one.
			if (fragments.get(tc.position) == null) {
				fragments.put(tc.position, VoucherListFragment.newInstance(tc.title, tc.position));
			}
			final VoucherListFragment fl = fragments.get(tc.position);
			pagerAdapter.addFragment(fl, tc.title);

			final TabLayout.Tab tab = tabLayout.newTab();
			tab.setText(tc.title);
			// These colours are applied to the whole TabLayout on each pass, so the last config's
			// colours are the ones that stay.
			tabLayout.setBackgroundColor(Color.parseColor(tc.backgroundColor));
			tabLayout.setTabTextColors(Color.parseColor(tc.textColor), Color.parseColor(tc.selectedTextColor));
			tabLayout.addTab(tab);
		}
		tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

		// Set our TabViewPager
		viewPager.setAdapter(pagerAdapter);
		// Keeps up to two pages on each side alive, so with three tabs none of the fragments is
		// destroyed while paging.
		viewPager.setOffscreenPageLimit(2);
		// The page listener moves the tab highlight when the user swipes, and TabSelectionListener
		// moves the pager when a tab is tapped.
		viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
		tabLayout.addOnTabSelectedListener(new TabSelectionListener(viewPager, fragments, fragmentLoaded));

		// Add the custom view for tabs
		for (int x = 0; x < tabLayout.getTabCount(); x++) {
			final TabLayout.Tab tab = tabLayout.getTabAt(x);
			if (tab != null) {
				tab.setCustomView(pagerAdapter.createTabView(x, ConfigFactory.create().getTabStyle()));
			}
		}

		// Toolbar aesthetics
		setupToolbar();

		// Update the tab titles and highlight the selected tab
		updateTabTitles();
		pagerAdapter.updateTabColors(selectedTab);

		// Periodically refresh the ticket categories
		handler = new Handler();
		// Each run fetches from the last sync date. Its callback posts the next run 30000 ms
		// later, so runs never overlap. Removing the posted runnable in onPause does not stop a
		// fetch already in flight, so the wasPaused check is what ends the loop.
		refreshRunnable = new Runnable() {
			@Override
			public void run() {
				final Callback afterFetch = new Callback() {
					@Override
					public void run() {
						AppState.setPendingRequestUrl("");
						cacheTickets();
						refreshFragments();

						// Refresh again after 30 seconds
						if (!wasPaused) handler.postDelayed(refreshRunnable, 30000L);
					}
				};

				Date lastSync = AppState.getLastSync();
				ticketFetcher.fetchVouchers(lastSync, afterFetch, true);
			}
		};

		// Pushed here and popped in onPause when the activity is finishing.
		AppState.getActivityStack().push(this);
		showProgress(false, "");
	}

	/**
	 * Works on the activity's own fragment maps, so entries it changes are also seen by
	 * refreshFragments.
	 */
	class TabSelectionListener implements TabLayout.OnTabSelectedListener {
		ViewPager pager;
		Map<Integer, VoucherListFragment> fragments;
		Map<Integer, Boolean> fragmentLoaded;

		TabSelectionListener(final ViewPager pager, final Map<Integer, VoucherListFragment> fragments, final Map<Integer, Boolean> fragmentLoaded) {
			this.pager = pager;
			this.fragments = fragments;
			this.fragmentLoaded = fragmentLoaded;
		}

		@Override
		public void onTabReselected(TabLayout.Tab tab) {

		}

		@Override
		public void onTabUnselected(TabLayout.Tab tab) {

		}

		@Override
		public void onTabSelected(final TabLayout.Tab tab) {
			pager.setCurrentItem(tab.getPosition(), true);
			int position = tab.getPosition();
			pagerAdapter.updateTabColors(position);

			// Only the first selection of a tab populates it. Later updates to that tab come from
			// refreshFragments.
			if (!fragmentLoaded.get(position)) {
				VoucherListFragment fl = fragments.get(position);
				fl.clearTicketFragments();
				fl.populateTickets();
				fragmentLoaded.put(position, true);
			}

			// Set the tab indicator colour
			for (TabConfigs.TabConfig tc : tabConfigs) {
				if (tc.position != position) {
					continue;
				}

				int tabColour = Color.parseColor(tc.indicatorColor);
				if (tc.showIndicator) {
					tabLayout.setSelectedTabIndicatorColor(tabColour);
				} else {
					tabLayout.setSelectedTabIndicatorColor(Color.TRANSPARENT);
				}
				break;
			}
		}
	}

	/**
	 * The ids given here must match the cases in onOptionsItemSelected: 1 for Home and 3 for Reset
	 * Tickets.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item;
		if (!ConfigFactory.create().isHomeButtonHidden()) {
			item = menu.add(Menu.NONE, 1, 1, MenuRegistryHolder.getInstance().getText("Home"));
			MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
			item.setIcon(getTintedDrawable(R.drawable.ic_home, R.color.toolbar_icon_tint));
		}

		if (ConfigFactory.create().isResetTicketsEnabled()) {
			item = menu.add(Menu.NONE, 3, 1, MenuRegistryHolder.getInstance().getText("ResetTickets"));
			MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			// Home marks the app offline before finishing. The up arrow only finishes this screen.
			case 1: // Home
				AppState.setOffline(true);
				finish();
				break;
			case android.R.id.home:
				finish();
				break;
			case 2: // Logout
				// Show the dialog to confirm logout
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				final AlertDialog dialog = builder.create();
				dialog.setTitle(MenuRegistryHolder.getInstance().getText("Logout"));
				dialog.setMessage(MenuRegistryHolder.getInstance().getText("ConfirmLogout"));
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, MenuRegistryHolder.getInstance().getText("Yes"), new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Remove global auth header
						ApiClientHolder.getInstance().removePreference("AuthHeader");

						Toast.makeText(getApplicationContext(), MenuRegistryHolder.getInstance().getText("YouHaveBeenLoggedOut"), Toast.LENGTH_SHORT).show();

						// Clear the AppState for new user later
						AppState.setOffline(true);
						NodeStoreHolder.getInstance().clear();
						ArrayList<NodeTree> ticketItems = AppState.getTicketItems();
						for (final NodeTree nodeTree : AppState.getTicketItems()) {
							nodeTree.clear();
						}

						AppState.setTicketItems(ticketItems);

						// Close this activity
						finish();
					}
				});

				dialog.setButton(AlertDialog.BUTTON_NEGATIVE, MenuRegistryHolder.getInstance().getText("No"), new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialog.dismiss();
					}
				});

				dialog.show();
				break;
			case 3: // Reset Tickets
				confirmReset();
				break;
			case 4: // Back
				break;
		}

		// Every item, including those handled above, is also passed to the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The activity stack entry is removed only when the activity is really finishing, not on
		// an ordinary pause.
		if (isFinishing() && AppState.getActivityStack().size() != 0) {
			AppState.getActivityStack().pop();
		}

		wasPaused = true;

		if (handler != null) {
			handler.removeCallbacks(refreshRunnable);
		}

		// Remember the IDs of the currently active and available tickets
		pausedActiveIds.clear();
		pausedAvailableIds.clear();
		for (final ContentNode node : AppState.getHistoryTickets()) {
			pausedAvailableIds.add(node.getId());
		}

		for (final ContentNode node : AppState.getBasketTickets()) {
			pausedActiveIds.add(node.getId());
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// finish() does not return early, so the rest of this method still runs.
		if (AppState.isOffline()) {
			finish();
		}

		VoucherUtils.expireActivatedTickets(getApplicationContext());

		// Set the tab position based on the supplied DEFAULT_TAB
		viewPager.setCurrentItem(resolveDefaultTab());

		// Start refreshing the tickets right away
		if (handler != null) {
			// A zero delay starts the refresh loop as soon as possible. handler is still null only
			// if onCreate has not yet created it.
			handler.postDelayed(refreshRunnable, 0);
		}

		if (AppState.isWalletResetNeeded()) {
			Timber.d("Resetting tickets. Something must have gone wrong somewhere.");
			// The flag is cleared before resetting, so a single request causes only one reset.
			AppState.setWalletResetNeeded(false);
			resetTickets();
		}

		showProgress(false, "");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves each fragment under its config's tag, using the same in-order position rule that
		// onCreate uses to restore them.
		int index = 0;
		for (final TabConfigs.TabConfig tc : tabConfigs) {
			if (tc.position == index) {
				VoucherListFragment childFragment = fragments.get(index);
				getSupportFragmentManager().putFragment(outState, tc.tag, childFragment);
				index++;
			}
		}
	}
}
