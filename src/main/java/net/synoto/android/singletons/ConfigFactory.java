/*
 * Supplies the app configuration as a new DefaultConfig on each create call. DefaultConfig is an
 * AppConfig subclass whose overrides return fixed values: a header colour, the euro symbol, a
 * theme name, a refresh interval of 20, and true for rating, polling, scanning, logout and
 * tickets. Anything not overridden here comes from AppConfig.
 */
package net.synoto.android.singletons;

import java.util.ArrayList;

import net.synoto.android.AppConfig;
import net.synoto.android.ConfigSource;
import net.synoto.android.render.TextValue;

public class ConfigFactory {
    public static ConfigSource create() {
        return new DefaultConfig();
    }

    private static class DefaultConfig extends AppConfig {



        @Override
        public String getHeaderColour() {
            return "#009ADA";
        }

        @Override
        public String getCurrencySymbol() {
            return "€";
        }

        @Override
        public boolean isRatingEnabled() {
            return true;
        }

        @Override
        public boolean isPollingEnabled() {
            return true;
        }

        @Override
        public String getMyTicketsLabel() {
            // Queries the shared MenuRegistry on every call, so the label follows that registry's
            // translation of the key rather than a fixed string.
            return MenuRegistryHolder.getInstance().translate("MyTickets");
        }

        @Override
        public String getThemeName() {
            return "redgray";
        }

        /**
         * Builds a new list on each call, so callers may modify it freely. It holds four entries
         * in this fixed order, and every TextValue leaves its second and third arguments empty.
         */
        @Override
        public ArrayList<TextValue> getMenuItems() {
            ArrayList<TextValue> items = new ArrayList<>();
            items.add(new TextValue("Refresh", "", ""));
            items.add(new TextValue("MyAccount", "", ""));
            items.add(new TextValue("Logout", "", ""));
            items.add(new TextValue("TicketsAndVouchers", "", ""));
            return items;
        }


        @Override
        public Integer getRefreshInterval() {
            return 20;
        }

        @Override
        public boolean isLogoutVisible() {
            return true;
        }

        @Override
        public boolean isTicketsVisible() {
            return true;
        }





        @Override
        public boolean isScanEnabled() {
            return true;
        }


    }
}
