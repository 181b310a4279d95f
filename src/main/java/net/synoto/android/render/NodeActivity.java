/*
 * Shows one content node as a screen with a toolbar, a left drawer, a map and a body of child
 * fragments. onCreate looks up the node and its children in the node store. It keeps the
 * context-menu children and the GeoTag child for the map, and setupToolbar runs applyStyle to fill
 * the style string fields. onPostCreate then installs the MapFragment, removes earlier tracked
 * fragments and calls refreshUi. refreshUi expands group children, runs applyHeaderStyle on those
 * style fields and adds one fragment per child, chosen by type. The fragments map holds every
 * fragment added through addFragment, so clearAllFragments can take them down in one transaction.
 */
package net.synoto.android.render;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.Target;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import timber.log.Timber;
import net.synoto.android.BaseActivity;
import net.synoto.android.browser.NavigationEngine;
import net.synoto.android.graphics.DrawableFactory;
import net.synoto.android.model.ContentNode;
import net.synoto.android.model.NodeTree;
import net.synoto.android.models.CoreMapMarker;
import net.synoto.android.state.AppState;
import net.synoto.android.render.fragment.LabelCellFragment;
import net.synoto.android.render.fragment.MapFragment;
import net.synoto.android.render.fragment.MediaImageFragment;
import net.synoto.android.render.fragment.NodeCellFragment;
import net.synoto.android.render.image.BarcodeRenderer;
import net.synoto.android.singletons.ApiClientHolder;
import net.synoto.android.singletons.AppContextHolder;
import net.synoto.android.singletons.ConfigFactory;
import net.synoto.android.singletons.ItemStoreHolder;
import net.synoto.android.singletons.LocationHolder;
import net.synoto.android.singletons.MenuRegistryHolder;
import net.synoto.android.singletons.NodeStoreHolder;
import net.synoto.android.singletons.PermissionsHolder;
import net.synoto.android.singletons.ProfileHolder;
import net.synoto.android.voucher.ScreenUtils;
import net.synoto.android.voucher.TextFormatter;

import uk.co.aircoach.mobile.R;

public class NodeActivity extends BaseActivity {

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private androidx.appcompat.app.ActionBarDrawerToggle drawerToggle;

    /**
     * Comes from the "NodeID" intent extra and can be null when that extra is absent; every store
     * lookup in this class is keyed by it.
     */
    private String nodeId;
    /**
     * Id of the GeoTag child found in onCreate, passed to the map as "MapRootId"; it stays null
     * when there is no such child.
     */
    private String mapRootId;
    private ContentNode node;
    /**
     * Children of type Node.FormControls.ContextItem, filled in onCreate and turned into toolbar
     * actions by onCreateOptionsMenu.
     */
    private ArrayList<ContentNode> contextItems = new ArrayList<>();
    /**
     * Stays empty unless a GeoTag child carries GeoTag.RegionChangeUri; handed to the map fragment
     * in onPostCreate.
     */
    private String regionChangeUri = "";
    private NavigationEngine navigationEngine;

    /**
     * Keyed by node id. Adding a second fragment for the same id overwrites the entry, so
     * clearAllFragments then removes only the later fragment.
     */
    private Map<String, androidx.fragment.app.Fragment> fragments = new HashMap<>();
    /**
     * Holds the most recent transaction from addFragment; onPause sets it back to null.
     */
    private FragmentTransaction fragmentTransaction;

    /**
     * Rebuilt from scratch on each loadTabs call.
     */
    FragmentTabAdapter pagerAdapter;

    // Style stuff
    private String bodyBackgroundColor = "";
    /**
     * An empty string means the tag was not set. applyStyle overwrites a field only when the node
     * has the matching tag, and applyHeaderStyle reads the fields afterwards.
     */
    private String bodyBackgroundImage = "";
    private String bodyForegroundColor = "";
    private String headerBackgroundColor = "";
    private String headerFontName = "";
    private String headerFontSize = "";
    private String headerText = "";
    private String headerForegroundColor = "";
    private String headerImage = "";
    private String headerBackgroundImage = "";

    /**
     * Created in onPostCreate, so it is null during onCreate. selectMarker and the location button
     * both depend on it.
     */
    MapFragment mapFragment;

    /**
     * Each call commits its own transaction. Commit is asynchronous, so the fragment is attached
     * later, but it is recorded in the fragments map at once.
     */
    private void addFragment(androidx.fragment.app.Fragment fragment, int containerId, ContentNode node) {
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(containerId, fragment);
        fragmentTransaction.commit();
        fragments.put(node.getId(), fragment);
    }

    /**
     * Builds one tab per child in the order the store returns them, without sorting. The tab
     * fragments go through the adapter, not addFragment, so clearAllFragments does not remove
     * them.
     */
    private void loadTabs(String nodeId) {

        ViewPager viewPager = findViewById(R.id.bottomsheet_viewpager);
        TabLayout tabLayout = findViewById(R.id.bottomsheet_tabs);

        ArrayList<ContentNode> children = NodeStoreHolder.getInstance().getChildren(nodeId);

        pagerAdapter = new FragmentTabAdapter(getSupportFragmentManager());
        int position = 0;
        for (ContentNode node : children) {
            pagerAdapter.addTab(position, node);
            position++;
        }
        viewPager.setAdapter(pagerAdapter);
        // Keeps two pages on each side of the current tab alive instead of rebuilding them when
        // the user swipes.
        viewPager.setOffscreenPageLimit(2);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setVisibility(View.VISIBLE);

    }

    /**
     * All body fragments share the flexbox container, and their order on screen is the order
     * addFragmentForNode is called in.
     */
    private void showFragment(ContentNode node, androidx.fragment.app.Fragment frag) {
        addFragment(frag, R.id.flexbox_container, node);
    }

    /**
     * Adds the sorted children of every group node to the list, ranked just after
     * their group, then sorts the whole list by sort order.
     *
     * @param fullNodeList
     */
    private ArrayList<ContentNode> expandGroups(ArrayList<ContentNode> fullNodeList) {

        // Children go in first and the original list is appended after them. Example: a group at
        // 3.0 whose children are A and B gives both children 3.1f, so they sort after the group
        // and before a sibling at 4.0. Only one level is expanded: a group nested inside a group
        // is shown but its own children are not added.
        ArrayList<ContentNode> expandedNodeList = new ArrayList<>();
        for (ContentNode node : fullNodeList) {

            if (node.getType().equalsIgnoreCase("Node.Group")) {
                // add the children of the group to the node list
                ArrayList<ContentNode> cn = NodeStoreHolder.getInstance().getChildren(node.getId());
                cn = NodeSorter.sortByOrder(cn);
                for (ContentNode child : cn) {
                    // place the child right after its group
                    child.setSortOrder(node.getSortOrder() + 0.1f);
                    expandedNodeList.add(child);
                }
            }
        }

        expandedNodeList.addAll(fullNodeList);
        // Collections.sort is stable, so children that share the same 3.1f keep their sorted
        // order, and they also stay ahead of any original node that already had exactly that
        // value.
        expandedNodeList = NodeSorter.sortByOrder(expandedNodeList);

        return expandedNodeList;
    }

    /**
     * Add a fragment based on the node type.
     * style / tag values will determine which fragment to use.
     *
     * @param fragNode
     */
    private void addFragmentForNode(ContentNode fragNode) {

        // Every fragment built here gets the node's id and parent id as "NodeID" and "ParentID"
        // arguments.
        Bundle args = new Bundle();
        args.putString("NodeID", fragNode.getId());
        args.putString("ParentID", fragNode.getParentId());

        androidx.fragment.app.Fragment frag = null;

        // Plain nodes and link nodes become a cell, unless they carry the drawer style tag.
        if (fragNode.getType().equalsIgnoreCase("Node.Link") || fragNode.getType().equalsIgnoreCase("Node")) {
            // A drawer-styled node adds nothing to the body. Its children fill the left drawer
            // instead, image children as image fragments and all others as cells.
            if (fragNode.hasTags() && fragNode.hasTag("Style.Page.Drawer")) {

                // Releases the drawer lock so the user can open it; without this tag the drawer
                // keeps the lock mode set elsewhere.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED);

                ArrayList<ContentNode> cn = NodeStoreHolder.getInstance().getChildren(fragNode.getId());
                for (ContentNode child : cn) {
                    Bundle cargs = new Bundle();
                    cargs.putString("NodeID", child.getId());
                    cargs.putString("ParentID", child.getParentId());

                    androidx.fragment.app.Fragment cfrag = null;
                    if (child.getType().equalsIgnoreCase("Node.Media.Image")) {
                        cfrag = new MediaImageFragment();
                    } else {
                        cfrag = new NodeCellFragment();
                    }
                    cfrag.setArguments(cargs);
                    addFragment(cfrag, R.id.left_drawer, child);
                }
                // Returns early so the drawer node itself gets no cell in the body.
                return;
            }
            frag = new NodeCellFragment();
            frag.setArguments(args);

            showFragment(fragNode, frag);

        } else if (fragNode.getType().equalsIgnoreCase("Node.Media.Image")) {
            // send to an image fragment
            frag = new MediaImageFragment();
            frag.setArguments(args);
            showFragment(fragNode, frag);

        } else if (fragNode.getType().equalsIgnoreCase("Node.Group") ||
                fragNode.getType().equalsIgnoreCase("Node.Data.Dictionary")) {
            // send to a label fragment
            frag = new LabelCellFragment();
            frag.setArguments(args);
            showFragment(fragNode, frag);

        } else if (fragNode.getType().equalsIgnoreCase("Node.Container.Tabs")) {
            // Tab containers do not go through the fragments map. Node types not matched by any
            // branch, such as GeoTag or ContextItem, get no fragment at all.
            loadTabs(fragNode.getId());
        }
    }

    /**
     * Check if we have tags that matter, if not return.
     *
     * @param node
     */
    private void applyStyle(ContentNode node) {

        // A null or untagged node returns before the AppState calls, so AppState keeps whatever
        // values it held before.
        if (node == null || !node.hasTags()) {
            return;
        }

        if (node.hasTag("Style.PrefetchImages")) {

            // The renderer is built at the full screen width, but prefetching starts only while
            // the location callbacks report themselves enabled.
            BarcodeRenderer renderer = new BarcodeRenderer(node, ScreenUtils.getScreenWidth(this));
            if (LocationHolder.getCallbacks().isEnabled()) {
                renderer.startPrefetch();
            }
        }

        if (node.hasTag("Style.Body.BackgroundColor")) {
            bodyBackgroundColor = node.getTagValue("Style.Body.BackgroundColor");
        }
        if (node.hasTag("Style.Body.BackgroundImage")) {
            bodyBackgroundImage = node.getTagValue("Style.Body.BackgroundImage");
        }
        if (node.hasTag("Style.Body.ForegroundColor")) {
            bodyForegroundColor = node.getTagValue("Style.Body.ForegroundColor");
        }

        // Header ones
        if (node.hasTag("Style.Header.BackgroundColor")) {
            headerBackgroundColor = node.getTagValue("Style.Header.BackgroundColor");
        }
        if (node.hasTag("Style.Header.FontName")) {
            headerFontName = node.getTagValue("Style.Header.FontName");
        }
        if (node.hasTag("Style.Header.FontSize")) {
            headerFontSize = node.getTagValue("Style.Header.FontSize");
        }
        if (node.hasTag("Style.Header.Text")) {
            headerText = node.getTagValue("Style.Header.Text");
        }
        if (node.hasTag("Style.Header.ForegroundColor")) {
            headerForegroundColor = node.getTagValue("Style.Header.ForegroundColor");
        }
        if (node.hasTag("Style.Header.Image")) {
            // The value "Replacement", in any letter case, is skipped, so headerImage keeps its
            // previous value.
            if (!node.getTagValue("Style.Header.Image").equalsIgnoreCase("Replacement")) {
                headerImage = node.getTagValue("Style.Header.Image");
            }
        }
        if (node.hasTag("Style.Header.BackgroundImage")) {
            headerBackgroundImage = node.getTagValue("Style.Header.BackgroundImage");
        }

        // Publishes the colours and header font name to AppState. Header text, font size and
        // header image stay local to this activity for applyHeaderStyle.
        AppState.setBodyBackgroundColor(bodyBackgroundColor);
        AppState.ignoreDebugMessage(bodyBackgroundImage);
        AppState.setBodyForegroundColor(bodyForegroundColor);
        AppState.setHeaderFontName(headerFontName);
        AppState.setHeaderBackgroundColor(headerBackgroundColor);
        AppState.setHeaderForegroundColor(headerForegroundColor);
        AppState.discardValue(headerBackgroundImage);
    }

    /**
     * Relies on setupToolbar having set toolbar, drawerLayout and the style fields. It first sets
     * either a logo or a title, then the action bar background, optional background images and the
     * body colour, and can finally remove the toolbar.
     */
    private void applyHeaderStyle(ContentNode node) {

        androidx.appcompat.app.ActionBar ab = getSupportActionBar();

        int tc;

        if (!headerImage.isEmpty()) {
            // A value starting with "system:icon" uses the launcher icon; any other value is
            // loaded through Glide as a URL or path.
            if (headerImage.startsWith("system:icon")) {
                Timber.d("Show system icon");

                toolbar.setLogo(R.mipmap.ic_launcher);

            } else {
                Timber.d("Try to handle header image from Glide");

                // Get layout param width & height as integers
                int width = toolbar.getLayoutParams().width;
                int height = toolbar.getLayoutParams().height;
                // A negative layout size means MATCH_PARENT (-1) or WRAP_CONTENT (-2), which give
                // no pixel size, so the image is requested at its original size.
                if (width < 0) {
                    width = Target.SIZE_ORIGINAL;
                }
                if (height < 0) {
                    height = Target.SIZE_ORIGINAL;
                }

                RequestBuilder<Bitmap> requestBuilder = Glide.with(AppContextHolder.getContext())
                        .asBitmap();
                requestBuilder.load(headerImage);
                // The logo appears only after the load finishes. onLoadCleared does nothing, so a
                // logo that has been set stays in place.
                requestBuilder.into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>(width, height) {
                    @Override
                    public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                        Drawable d = new BitmapDrawable(getResources(), resource);
                        toolbar.setLogo(d);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });

                // Only the Glide branch turns off the up arrow; the system icon branch leaves it
                // as it is.
                if (ab != null) {
                    Timber.d("Should be on home screen so disable actionbar Home");
                    ab.setDisplayHomeAsUpEnabled(false);
                }
            }

            Timber.d("We have a header image so title is cleared");
            if (ab != null) {
                ab.setTitle("");
            }

        } else {
            Timber.d("Show the header text.");
            String tmpTitleText = "";

            // Work out the title colours
            tc = 0;
            // Color.parseColor accepts #RRGGBB, #AARRGGBB or a named colour and throws
            // IllegalArgumentException on anything else; this method does not catch it.
            if (!headerForegroundColor.isEmpty()) {
                // If we have the colour we can use it
                tc = Color.parseColor(headerForegroundColor);
            } else {
                // No colour defined, use default colours.
                Timber.d("No colour defined, using default colours. Dump this code?");
                // With no colour set, the text is black under the light theme and white otherwise;
                // the background default further down is the opposite.
                if (ConfigFactory.create().getThemeMode() == AppState.ThemeMode.LIGHT) {
                    tc = getResources().getColor(R.color.colorBlack);
                } else {
                    tc = getResources().getColor(R.color.white);
                }
            }
            toolbar.setTitleTextColor(tc);

            if (!headerFontName.isEmpty()) {
                Timber.d("We have Style header font name");

                // The custom title view is used only when a header font name is set and the layout
                // contains the view. Otherwise the action bar's own title is used.
                TextView mTitle = findViewById(R.id.toolbarTitle);
                if (mTitle != null) {

                    Timber.d("Found a Toolbar title");

                    // The font file name comes from the node's tag plus ".ttf", so a tag value of
                    // "Title" loads the asset "Title.ttf".
                    if (node.hasTag("Style.Header.FontName")) {
                        Typeface tf = Typeface.createFromAsset(this.getAssets(),
                                node.getTagValue("Style.Header.FontName") + ".ttf");
                        if (tf != null) {
                            mTitle.setTypeface(tf, Typeface.NORMAL);
                            mTitle.setVisibility(View.VISIBLE);
                        }
                    }
                    // With no Style.Header.Text, the node's name is formatted and shown.
                    if (headerText.isEmpty()) {
                        mTitle.setText(TextFormatter.format(node.getName()));

                        Timber.d("Set the mToolbar text to the node name: %s", node.getName());

                    } else {

                        mTitle.setText(TextFormatter.format(headerText));

                        Timber.d("Set the mToolbar text to the style header: %s", headerText);
                    }

                    // Do we have a size?
                    if (!headerFontSize.isEmpty()) {

                        float sz = TextFormatter.parseSize(headerFontSize);
                        // The parsed size is applied in scale-independent pixels, so it follows
                        // the user's font-size setting.
                        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, sz);
                    }

                    mTitle.setTextColor(tc);

                    // Hides the action bar's own title so only the custom styled view shows.
                    ab.setDisplayShowTitleEnabled(false);
                } else {

                    Timber.d("Can't find mToolbar title");

                    if (ab != null) {
                        if (headerText.isEmpty()) {
                            Timber.d("Set the actionbar text to the node name: %s", node.getName());
                            tmpTitleText = node.getName();
                        } else {
                            Timber.d("Set the actionbar text to the header text: %s", headerText);
                            tmpTitleText = headerText;
                        }

                        ab.setTitle(tmpTitleText);

                        ab.setDisplayShowTitleEnabled(true);
                    }
                }
            } else if (ab != null) {
                Timber.d("Style Font name is empty");

                if (headerText.isEmpty()) {
                    Timber.d("Style Header text is empty so show the toolbar title string");
                    tmpTitleText = node.getName();
                } else {
                    Timber.d("Show style header text");
                    tmpTitleText = headerText;
                }

                ab.setTitle(tmpTitleText);

                ab.setDisplayShowTitleEnabled(true);
            }
        }
        // The background colour comes from the tag when it is set. Otherwise it is white under the
        // light theme and black under any other.
        if (ab != null) {
            ColorDrawable bg = null;
            if (!headerBackgroundColor.isEmpty()) {

                Timber.d("Style header background colour not empty");

                tc = Color.parseColor(headerBackgroundColor);
                bg = new ColorDrawable(tc);
            } else {

                Timber.d("Style header background colour IS empty");

                if (ConfigFactory.create().getThemeMode() == AppState.ThemeMode.LIGHT) {
                    tc = getResources().getColor(R.color.white);
                } else {
                    tc = getResources().getColor(R.color.black);
                }
                bg = new ColorDrawable(tc);
            }

            ab.setBackgroundDrawable(bg);
        }

        if (!headerBackgroundImage.isEmpty()) {
            Timber.d("style header background image is NOT empty so Glide ftw");

            try {
                // See if we can actually set a background image
                int width = ScreenUtils.getScreenWidth(this);
                // Before layout the action bar height can be 0, and the check below then falls
                // back to the original image size.
                int height = ab.getHeight();

                if (width < 0) {
                    width = Target.SIZE_ORIGINAL;
                }
                if (height <= 0) {
                    height = Target.SIZE_ORIGINAL;
                }

                RequestBuilder<Bitmap> requestBuilder = Glide.with(AppContextHolder.getContext())
                        .asBitmap();
                requestBuilder.load(headerBackgroundImage);
                requestBuilder.into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>(width, height) {
                    @Override
                    public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                        // Replaces the colour background set above once the bitmap arrives.
                        ab.setBackgroundDrawable(DrawableFactory.getInstance().createDrawable(resource));
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });

            } catch (Exception ex) {
                Timber.e(ex.getLocalizedMessage());
            }
        }

        if (!bodyBackgroundColor.isEmpty()) {
            // Values shorter than 7 characters get an "F" appended before parsing, so "#12345"
            // becomes "#12345F". Longer values are parsed as they are.
            tc = bodyBackgroundColor.length() < 7 ? 0 : Color.parseColor(bodyBackgroundColor);
            // Short colour strings get an extra "F" appended
            if (bodyBackgroundColor.length() < 7) {
                tc = Color.parseColor(bodyBackgroundColor + "F");
            }

            drawerLayout.setBackgroundColor(tc);
        }


        if (!bodyBackgroundImage.isEmpty()) {

            Timber.d("Background image is NOT empty. Get it from Glide");

            // Get layout param width & height as integers
            int width = drawerLayout.getLayoutParams().width;
            int height = drawerLayout.getLayoutParams().height;

            if (width < 0) {
                width = Target.SIZE_ORIGINAL;
            }
            if (height < 0) {
                height = Target.SIZE_ORIGINAL;
            }

            RequestBuilder<Bitmap> requestBuilder = Glide.with(AppContextHolder.getContext()).asBitmap();
            requestBuilder.load(bodyBackgroundImage);
            requestBuilder.into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>(width, height) {

                @Override
                public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {

                    drawerLayout.setBackground(DrawableFactory.getInstance().createDrawable(resource));
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {
                }
            });
        }

        // A Style.Header.Hide value of "1" takes the toolbar out of the drawer layout, and the
        // toolbar stays removed for the life of this activity.
        if (node.hasTags() && node.getTagValue("Style.Header.Hide").equalsIgnoreCase("1")) {
            if (toolbar != null) {
                Timber.d("Removing toolbar");
                drawerLayout.removeView(toolbar);
            }
        }
    }

    /**
     * Must run after node is loaded, because applyStyle reads it here, and before onPostCreate,
     * which syncs drawerToggle and calls applyHeaderStyle through refreshUi.
     */
    private void setupToolbar() {
        // Set a Toolbar to replace the ActionBar.
        toolbar = findViewById(R.id.toolbar);
        applyStyle(node);

        // Find our drawer view
        drawerLayout = findViewById(R.id.drawer_layout);
        // Opening or closing the drawer invalidates the options menu, so onCreateOptionsMenu runs
        // again.
        drawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerClosed(View view) { invalidateOptionsMenu(); }

            @Override
            public void onDrawerOpened(View drawerView) { invalidateOptionsMenu(); }
        };

        drawerLayout.addDrawerListener(drawerToggle);

        // Setup toolbar to be displayed in place of our Action bar.
        setSupportActionBar(toolbar);
    }

    /**
     * Runs from onCreate when the "force_logout" extra is true, before setupToolbar.
     */
    private void logout() {

        Timber.d("Logging out the user");

        // Removes the stored "AuthHeader" preference from the API client.
        ApiClientHolder.getInstance().removePreference("AuthHeader");

        ArrayList<NodeTree> itemsInBasket = AppState.getTicketItems();

        Iterator<NodeTree> itr = AppState.getTicketItems().iterator();
        // Clears each ticket tree in place rather than dropping the list, then stores the list
        // back through setTicketItems.
        while (itr.hasNext()) {
            NodeTree entry = itr.next();
            entry.clear();
        }

        AppState.setTicketItems(itemsInBasket);

        // Give some visual Affirmation
        Toast toast = Toast.makeText(getApplicationContext(),
                MenuRegistryHolder.getInstance().getLabel("YouHaveBeenLoggedOut"),
                Toast.LENGTH_SHORT);

        toast.show();

        // Setup the start node again
        navigationEngine.refreshNode(node, null);

        // Resets the app's start node to the one from configuration.
        AppState.setStartNode(ConfigFactory.create().getStartNode());
    }

    /**
     * Called from onPostCreate after clearAllFragments, so it rebuilds the body from scratch each
     * time.
     */
    private void refreshUi() {

        Timber.d("Updating TFL the grand UI");

        if (node == null) {
            return;
        }

        // Whether a reload or otherwise, show the child nodes of this node.
        ArrayList<ContentNode> cn = NodeStoreHolder.getInstance().getChildren(nodeId);
        // Returning here also skips applyHeaderStyle, so a node with no children keeps the default
        // header.
        if (cn.isEmpty()) {
            Timber.d("The node list is empty, stop rendering routine.");
            return;
        }
        // sort the children by sort order
        NodeSorter.sortByOrder(cn);
        // add the children of any group to the node list
        ArrayList<ContentNode> fullNodeList = expandGroups(cn);

        // Apply any Style information to the toolbar/body/etc
        applyHeaderStyle(node);

        // Fragments are added in the sorted, expanded order, which sets their order in the
        // container.
        for (ContentNode child : fullNodeList) {

            addFragmentForNode(child);
        }
    }

    /**
     * Collapses the bottom sheet and selects a map marker for the given node.
     */
    public void selectMarker(ContentNode node) {
        // Needs onPostCreate to have created mapFragment before it is called.
        View bottomSheet = findViewById(R.id.bottomsheet_container);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        float verticalOffset;
        try {
            // A missing or non-numeric tag is caught and treated as 0.
            verticalOffset = Float.parseFloat(node.getTagValue("Style.Icon.VerticalOffset"));
        } catch (Exception ex) {
            Timber.e("Failed to parser float");
            verticalOffset = 0.0f;
        }

        // The offset only picks the anchor: any value other than 0, for example "12", gives 0.75f,
        // and 0 gives 0.5f.
        CoreMapMarker marker = new CoreMapMarker(
                node.getId(),
                node.getTagValue("Style.Icon"),
                node.getTagValue("Style.Icon.Selected"),
                // anchor
                (verticalOffset != 0) ? 0.75f : 0.5f,
                new LatLng(node.getLatitude(), node.getLongitude()));

        mapFragment.selectMarker(marker);
    }

    public void clearAllFragments() {
        Timber.d("clearAllFragmentsFromUI: Number of nodes in fragList - %d", fragments.size());
        if (fragments == null || fragments.size() <= 0) {
            return;
        }
        // Removes all tracked fragments in one transaction and empties the map before committing.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Map.Entry me : fragments.entrySet()) {
            transaction.remove((androidx.fragment.app.Fragment) me.getValue());
        }
        fragments.clear();
        // Allows the commit even after the activity state has been saved, at the cost of this
        // removal not being restored.
        transaction.commitAllowingStateLoss();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window settings are applied only when screen grabs are not allowed.
        if(!AppState.isAllowScreengrabs()) {
            applyWindowSettings();
        }

        setContentView(R.layout.cyclehire_layout_main);

        navigationEngine = new NavigationEngine(this);
        // Pushed here and popped in onDestroy, so the stack tracks the screens that are currently
        // alive.
        AppState.getActivityStack().push(this);

        Intent intent = getIntent();
        boolean forceLogout = false;

        nodeId = intent.getStringExtra("NodeID");

        forceLogout = intent.getBooleanExtra("force_logout", false);

        if (intent.getBooleanExtra("show_permission_rationale", false)) {
            PermissionsHolder.getInstance().showRationale(this);
        }

        // tell the map to show current location
        ImageButton shw_loc = findViewById(R.id.my_location_button);
        // Does nothing until onPostCreate has created the map fragment.
        shw_loc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg) {

                if (mapFragment != null) {
                    mapFragment.refreshLocationLayer();
                }
            }
        });
        // Can be null; refreshUi then renders nothing, and the node is not tracked.
        node = NodeStoreHolder.getInstance().getNode(nodeId);

        ArrayList<ContentNode> cnl = NodeStoreHolder.getInstance().getChildren(nodeId);
        for (ContentNode child : cnl) {
            if (child.getType().equalsIgnoreCase("Node.FormControls.ContextItem")) {
                contextItems.add(child);
            }
            // Get geotag root node info so map can decide what to do
            if (child.getType().equalsIgnoreCase("Node.GeoTag") &&
                    child.getParentId().equalsIgnoreCase(nodeId)) {
                mapRootId = child.getId();
                regionChangeUri = child.getTagValue("GeoTag.RegionChangeUri");
            }
        }

        // Logout runs before the toolbar is set up.
        if (forceLogout) {
            logout();
        }

        setupToolbar();

        // Keeps the soft keyboard hidden when this screen opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        if (node != null) ItemStoreHolder.getInstance().trackNode(node);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Only the names "refresh listings" and "search", matched in any letter case, become
        // toolbar actions with ids 1 and 2; other context items add nothing. Returning true shows
        // the menu.
        if (contextItems.size() > 0) {

            for (ContentNode child : contextItems) {

                MenuItem mi = null;
                // just do refresh and search
                if (child.getName().equalsIgnoreCase("refresh listings")) {
                    mi = menu.add(Menu.NONE, 1, 1, child.getName());
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    mi.setIcon(getTintedIcon(R.drawable.ic_refresh, R.color.toolbar_icon_tint));
                } else if (child.getName().equalsIgnoreCase("search")) {
                    mi = menu.add(Menu.NONE, 2, 2, child.getName());
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    mi.setIcon((getTintedIcon(R.drawable.ic_search_white, R.color.toolbar_icon_tint)));
                }

            }
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        AppState.getActivityStack().pop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // An item with no title falls into the first branch: the home item opens the drawer and
        // any other item closes it.
        String titleFilter = (String) item.getTitle();
        if(titleFilter == null){
            if (item.getItemId() == android.R.id.home) {
                if (drawerLayout != null) {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            } else {
                if (drawerLayout != null) {
                    drawerLayout.closeDrawers();
                }
            }
        } else {
            if (drawerLayout != null) {
                drawerLayout.closeDrawers();
            }
            // Titles are matched exactly and case-sensitively here. Both cases only write a log
            // entry.
            switch (titleFilter) {
                case "Refresh listings":
                    Timber.d("Refresh listings pressed");
                    break;
                case "search":
                    Timber.d("DHO search pressed");
                    break;
            }
        }

        // Forces onCreateOptionsMenu to run again after each selection.
        invalidateOptionsMenu();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // hide any open drawer
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }

        // Keep track of profile location
        if (LocationHolder.getCallbacks().isTracking()) {
            // Tracking stops on pause only while it is active, and onResume starts it again when
            // location is enabled.
            ProfileHolder.getInstance().stopTracking();
        }

        fragmentTransaction = null;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (drawerToggle != null) {
            // Sync the toggle state after onRestoreInstanceState has occurred.
            drawerToggle.syncState();
        }

        // Each call creates a new map fragment and replaces any fragment already in the map frame.
        androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();

        Bundle mapArgs = new Bundle();
        mapArgs.putString("MapRootId", mapRootId);
        mapArgs.putString("RegionChangeUri", regionChangeUri);

        mapFragment = new MapFragment();
        mapFragment.setArguments(mapArgs);

        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.map_content_frame, mapFragment, null);
        ft.show(mapFragment);
        ft.commit();

        // On a first creation the fragments map is empty, so this returns at once; refreshUi then
        // adds the body fragments.
        clearAllFragments();
        refreshUi();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Keep track of profile location
        if (LocationHolder.getCallbacks().isEnabled()) {
            // Starts profile tracking on each resume while location callbacks are enabled.
            ProfileHolder.getInstance().startTracking();
        }
    }

    @Override
    public void onStop() {
        // Empties the shared node store each time this activity stops, before calling super.
        NodeStoreHolder.getInstance().clear();
        super.onStop();
    }


}
