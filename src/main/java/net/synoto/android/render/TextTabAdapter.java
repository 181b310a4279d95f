/*
 * Pages a fixed list of VoucherListFragment instances, each registered with a title through
 * addFragment, and builds and recolours their tab labels. Fragments and titles are parallel lists.
 * createTabView records each label so setTabText and updateTabColors can reach it by position
 * later. Label colours come from the theme mode when a label is created and from the TabConfig
 * list when the selection changes.
 */
package net.synoto.android.render;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import net.synoto.android.singletons.AppContextHolder;
import net.synoto.android.state.AppState;
import net.synoto.android.render.fragment.VoucherListFragment;
import net.synoto.android.voucher.TabConfigs;

import uk.co.aircoach.mobile.R;

class TextTabAdapter extends FragmentPagerAdapter {

    /**
     * Needs one TabConfig per tab position, since updateTabColors reads this list at the selected
     * position.
     */
    private List<TabConfigs.TabConfig> tabStyles;
    private ArrayList<VoucherListFragment> fragments = new ArrayList<>();
    private ArrayList<String> titles = new ArrayList<>();
    /**
     * Read by position, so createTabView must be called once per tab in order from 0 before
     * setTabText or updateTabColors use that position.
     */
    private ArrayList<TextView> tabViews = new ArrayList<>();

    TextTabAdapter(FragmentManager fm, List<TabConfigs.TabConfig> tabStyles) {
        super(fm);
        this.tabStyles = tabStyles;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public VoucherListFragment getItem(int position) {
        // Returns the stored instance rather than building a new one, so a position always maps to
        // the same fragment object.
        return fragments.get(position);
    }

    View createTabView(int position, AppState.ThemeMode themeMode) {
        View view = LayoutInflater.from(AppContextHolder.getContext()).inflate(R.layout.tab_text_layout, null);

        TextView textView = view.findViewById(R.id.textView);
        textView.setText(titles.get(position));

        // Any mode other than DARK gets white text, and DARK gets black.
        if (!themeMode.equals(AppState.ThemeMode.DARK)) {
            textView.setTextColor(AppContextHolder.getContext().getResources().getColor(R.color.white));
        } else {
            textView.setTextColor(AppContextHolder.getContext().getResources().getColor(R.color.black));
        }

        tabViews.add(textView);
        return view;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Drawable imageDrawable = AppContextHolder.getContext().getResources().getDrawable(R.drawable.ic_refresh_white_24dp);
        imageDrawable.setBounds(0, 0, imageDrawable.getIntrinsicWidth(), imageDrawable.getIntrinsicHeight());

        String spaces = "    ";
        SpannableString sb = new SpannableString(spaces + titles.get(position));

        ImageSpan imageSpan = new ImageSpan(imageDrawable, DynamicDrawableSpan.ALIGN_BOTTOM);
        // spaces.length()-3 is 1, so the icon span covers only the first of the four spaces,
        // leaving three spaces between the icon and the title.
        sb.setSpan(imageSpan, 0, spaces.length()-3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return sb;
    }

    void setTabText(int position, String text) {
        tabViews.get(position).setText(text);
    }

    void addFragment(VoucherListFragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    void updateTabColors(int position) {

        for (TextView tabView : tabViews) {
            // Both the inactive and the active colour are read from the TabConfig at the selected
            // position, and every label is reset before the selected one is highlighted.
            tabView.setTextColor(Color.parseColor(tabStyles.get(position).inactiveColor));
        }

        tabViews.get(position).setTextColor(Color.parseColor(tabStyles.get(position).activeColor));
    }
}
