package net.synoto.android;

import net.synoto.android.singletons.AppContextHolder;
import net.synoto.android.state.AppState;
import uk.co.aircoach.mobile.R;

/**
 * The defaults of every configuration; what only a brand can say is abstract.
 */
public abstract class AppConfig implements ConfigSource {

    public abstract String getMyTicketsLabel();

    /** The brand's flash-pass colour theme (frame prefix), e.g. "redgray". */
    public abstract String getThemeName();

    public abstract boolean isRatingEnabled();

    @Override
    public String getToolbarTitle() {
        return getMyTicketsLabel();
    }

    /** "root" stands for the brand's own content (PreferenceStore "BrandContent"). */
    @Override
    public String getStartNode() {
        return "root";
    }

    /** The Google Analytics property id, a setting (analytics_tracking_id); empty, no analytics. */
    @Override
    public String getTrackingId() {
        return AppContextHolder.getContext().getString(R.string.analytics_tracking_id);
    }

    /** The single colour of numeric flash passes: the brand's theme. */
    @Override
    public String getColorCode() {
        return getThemeName();
    }

    /** Empty: the ticket-unlock panel keeps its drawable background. */
    @Override
    public String getTicketUnlockStyle() {
        return "";
    }

    @Override
    public String getTicketUnlockColor() {
        return getHeaderColour();
    }

    @Override
    public AppState.ThemeMode getThemeMode() {
        return AppState.ThemeMode.LIGHT;
    }

    /** LIGHT: light tab text, on the header-coloured tab bar. */
    @Override
    public AppState.ThemeMode getTabStyle() {
        return AppState.ThemeMode.LIGHT;
    }

    /** The most items the basket may hold. */
    @Override
    public Integer getMaxBucketItems() {
        return 10;
    }

    @Override
    public int getMaxBasketQuantity() {
        Integer max = getMaxBucketItems();
        return max != null ? max : Integer.MAX_VALUE;
    }

    /** Cells take their look from the node styles (Style.Id). */
    @Override
    public boolean isStyleEnabled() {
        return true;
    }

    @Override
    public boolean isNodeStyleEnabled() {
        return isStyleEnabled();
    }

    @Override
    public boolean isNodeStylingEnabled() {
        return isStyleEnabled();
    }

    @Override
    public boolean isStylingEnabled() {
        return isStyleEnabled();
    }

    /** Off: tab fonts and colours come from a node style only once one is applied. */
    @Override
    public boolean isTabStylingEnabled() {
        return false;
    }

    /** Off: the basket is posted as buckets (c3-bucket-*), not as a dynamic basket. */
    @Override
    public boolean isDynamicBasketEnabled() {
        return false;
    }

    /** Off: requests don't carry the user's location. */
    @Override
    public boolean isLocationEnabled() {
        return false;
    }

    /** On: the wallet keeps its tickets between visits (and offline). */
    @Override
    public boolean isTicketCachingEnabled() {
        return true;
    }

    @Override
    public boolean showTicketCount() {
        return true;
    }

    @Override
    public boolean isHomeButtonHidden() {
        return false;
    }

    @Override
    public boolean isResetTicketsEnabled() {
        return false;
    }

    @Override
    public boolean isFinishOnAddToBasket() {
        return false;
    }

    @Override
    public boolean isVibrationEnabled() {
        return true;
    }

    @Override
    public boolean isNfcPreferred() {
        return false;
    }

    @Override
    public boolean useCustomTicketColors() {
        return false;
    }

    @Override
    public boolean useLocaleTimeFormat() {
        return true;
    }

    /** Off: a similar active ticket is a warning in the activation prompt, not a block. */
    @Override
    public boolean blocksSimilarActiveTickets() {
        return false;
    }

    @Override
    public boolean capsExpiryAtAutoActivate() {
        return false;
    }

    @Override
    public boolean hideDayDisplay() {
        return false;
    }

    /** Off: the countdown shows when the ticket expires, not when it was activated. */
    @Override
    public boolean showActivationDate() {
        return false;
    }

    /** The expiry date and time are shown on tickets. */
    @Override
    public boolean isExpiryTextEnabled() {
        return true;
    }

    @Override
    public boolean showExpiryText() {
        return isExpiryTextEnabled();
    }

    @Override
    public boolean isExpiryDetailEnabled() {
        return isExpiryTextEnabled();
    }

    @Override
    public boolean isExpiryDateShown() {
        return isExpiryTextEnabled();
    }

    /** Tickets with Ticket.RoundExpiryDownToTime show their rounded expiry. */
    @Override
    public boolean isRoundExpiryEnabled() {
        return true;
    }

    @Override
    public boolean isExpiryRoundDownEnabled() {
        return isRoundExpiryEnabled();
    }

    @Override
    public boolean isCancellationExpiryEnabled() {
        return isRoundExpiryEnabled();
    }

    @Override
    public boolean roundExpiryToPreviousDay() {
        return false;
    }
}
