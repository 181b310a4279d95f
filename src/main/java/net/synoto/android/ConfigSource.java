package net.synoto.android;

import java.util.ArrayList;

import net.synoto.android.render.TextValue;
import net.synoto.android.state.AppState;

/**
 * The app's configuration, as ConfigFactory.create() gives it.
 */
public interface ConfigSource {

    String getHeaderColour();

    ArrayList<TextValue> getMenuItems();

    Integer getRefreshInterval();

    boolean isPollingEnabled();

    boolean isLogoutVisible();

    boolean isTicketsVisible();

    boolean isScanEnabled();

    String getCurrencySymbol();

    String getToolbarTitle();

    String getStartNode();

    String getTrackingId();

    String getColorCode();

    String getTicketUnlockStyle();

    String getTicketUnlockColor();

    AppState.ThemeMode getThemeMode();

    AppState.ThemeMode getTabStyle();

    Integer getMaxBucketItems();

    int getMaxBasketQuantity();

    boolean isStyleEnabled();

    boolean isNodeStyleEnabled();

    boolean isNodeStylingEnabled();

    boolean isStylingEnabled();

    boolean isTabStylingEnabled();

    boolean isDynamicBasketEnabled();

    boolean isLocationEnabled();

    boolean isTicketCachingEnabled();

    boolean showTicketCount();

    boolean isHomeButtonHidden();

    boolean isResetTicketsEnabled();

    boolean isFinishOnAddToBasket();

    boolean isVibrationEnabled();

    boolean isNfcPreferred();

    boolean useCustomTicketColors();

    boolean useLocaleTimeFormat();

    boolean blocksSimilarActiveTickets();

    boolean capsExpiryAtAutoActivate();

    boolean hideDayDisplay();

    boolean showActivationDate();

    boolean isExpiryTextEnabled();

    boolean showExpiryText();

    boolean isExpiryDetailEnabled();

    boolean isExpiryDateShown();

    boolean isRoundExpiryEnabled();

    boolean isExpiryRoundDownEnabled();

    boolean isCancellationExpiryEnabled();

    boolean roundExpiryToPreviousDay();
}
