package net.synoto.android.voucher;

import java.util.ArrayList;
import java.util.List;

import net.synoto.android.singletons.ConfigFactory;

/**
 * The tabs of the ticket wallet: active, available and expired tickets.
 */
public class TabConfigs {

    public static class TabConfig {
        public Integer position;
        public String name;
        public String title;
        public String tag;
        public String backgroundColor;
        public String textColor = "#B3FFFFFF";
        public String selectedTextColor = "#FFFFFF";
        public String inactiveColor = "#B3FFFFFF";
        public String activeColor = "#FFFFFF";
        public String indicatorColor = "#FFFFFF";
        public boolean showIndicator = true;

        TabConfig(int position, String name, String title) {
            this.position = position;
            this.name = name;
            this.title = title;
            this.tag = title;
            this.backgroundColor = ConfigFactory.create().getHeaderColour();
        }
    }

    public static List<TabConfig> getTabConfigs() {
        List<TabConfig> tabs = new ArrayList<>();
        tabs.add(new TabConfig(0, "active", "Active"));
        tabs.add(new TabConfig(1, "available", "Available"));
        tabs.add(new TabConfig(2, "expired", "Expired"));
        return tabs;
    }
}
