/*
 * Supplies a pager with one TabPageFragment per ContentNode and builds the matching tab labels.
 * Callers register nodes with addTab, can load fonts and colours with applyStyle, then call
 * createTabView for each position. updateTabColors later recolours the stored labels when the
 * selection changes. The style fields are shared by both methods and are only applied when the
 * config enables tab styling.
 */
package net.synoto.android.render;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

import net.synoto.android.singletons.AppContextHolder;
import net.synoto.android.singletons.ConfigFactory;
import net.synoto.android.model.ContentNode;
import net.synoto.android.models.NodeStyle;
import net.synoto.android.render.fragment.TabPageFragment;

import uk.co.aircoach.mobile.R;
import timber.log.Timber;

public class FragmentTabAdapter extends FragmentPagerAdapter {

    private String fontName;
    private int fontSize, fontColor, activeFontColor;
    private Typeface typeface;
    /**
     * Keyed by tab position. getCount uses the size, while getItem and getPageTitle look up by
     * key, so positions must run from 0 to n-1 without gaps or a lookup returns null.
     */
    private SparseArray<ContentNode> nodes = new SparseArray<>();
    /**
     * Filled in the order createTabView is called and read by position in updateTabColors, so
     * createTabView must be called once per position, starting from 0.
     */
    private ArrayList<TextView> tabViews = new ArrayList<>();

    FragmentTabAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return nodes.size();
    }

    @Override
    public Fragment getItem(int i) {
        ContentNode node = nodes.get(i);
        Bundle args = new Bundle();
        args.putString("NodeID", node.getId());
        args.putInt("Position", i);
        Fragment tabFragment = new TabPageFragment();
        tabFragment.setArguments(args);
        return tabFragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return nodes.get(position).getName();
    }

    void addTab(int position, ContentNode node) {
        nodes.put(position, node);
    }

    void applyStyle(NodeStyle nodeStyle) {
        if (nodeStyle != null) {
            // Fields are set in order. If, for example, the active colour fails to parse,
            // fontName, fontSize and fontColor already hold the new values while activeFontColor
            // and typeface keep their old ones, and the error is only logged.
            try {
                fontName = nodeStyle.tabFontName;
                fontSize = nodeStyle.tabFontSize;
                fontColor = Color.parseColor(nodeStyle.tabFontColour);
                activeFontColor = Color.parseColor(nodeStyle.tabActiveFontColour);
                typeface = Typeface.createFromAsset(AppContextHolder.getContext().getAssets(), fontName + ".ttf");
            } catch (Exception e) {
                Timber.e("Unable to style tabs: %s", e.getLocalizedMessage());
            }
        }
    }

    View createTabView(int position) {
        View view = LayoutInflater.from(AppContextHolder.getContext()).inflate(R.layout.tab_text_layout, null);
        TextView textView = view.findViewById(R.id.textView);
        textView.setText(nodes.get(position).getName());

        if (ConfigFactory.create().isTabStylingEnabled()) {
            textView.setTypeface(typeface);
            // The colour fields default to 0, which is fully transparent, when applyStyle has not
            // run or failed before setting them.
            textView.setTextSize(fontSize);
            textView.setTextColor(fontColor);
        }

        tabViews.add(textView);

        return view;
    }

    void updateTabColors(int position) {
        if (ConfigFactory.create().isTabStylingEnabled()) {
            for (TextView tabView : tabViews) {
                tabView.setTextColor(fontColor);
            }
            // Every label is reset to the inactive colour first, so only the label at position
            // ends up with activeFontColor.
            tabViews.get(position).setTextColor(activeFontColor);
        }
    }
}
