/*
 * Utility methods for voucher tickets held as ContentNodes. They derive a displayed ticket code
 * and colour from a date, compute expiry times with optional round-down to a time of day, build
 * the activation prompt, activate tickets and report expiries and timeouts to the server.
 * activateVoucher either runs a tag's script or shows a dialog built by getActivationPrompt; its
 * OK button calls activateTicket, which computes the expiry through computeExpiry and
 * applyRoundDown, saves the node, posts through sendTicketExpiry and, for a group parent, sets
 * timeouts on child instances. AppState's cache map is shared state: activateTicket adds an entry
 * before posting, a server reply whose root is named OK removes it, and expireActivatedTickets
 * resends whatever remains. autoActivateTickets activates stored tickets whose auto-activate time
 * has passed.
 */
package net.synoto.android.voucher;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import org.joda.time.LocalDate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import timber.log.Timber;

import net.synoto.android.javascript.JsEngineHelper;
import net.synoto.android.model.ContentNode;
import net.synoto.android.network.NodeParser;
import net.synoto.android.network.ResponseCallback;
import net.synoto.android.render.BrowserActivity;
import net.synoto.android.render.VoucherProcessor;
import net.synoto.android.singletons.AppContextHolder;
import net.synoto.android.singletons.ConfigFactory;
import net.synoto.android.singletons.MenuRegistryHolder;
import net.synoto.android.singletons.NodeStoreHolder;
import net.synoto.android.singletons.StorageHolder;
import net.synoto.android.state.AppState;

import uk.co.aircoach.mobile.R;

/**
 * All members are static; besides constants, the only state is the two static colour tables near
 * the end.
 */
public class VoucherUtils {

    /**
     * Rounds the given DP value to the nearest pixel value.
     * @param dp The dp value to round
     * @return Returns an integer representing the nearest pixel value to the given dp
     */
    public static int dpToPx(int dp) {
        // densityDpi / 160 is the scale factor, so at 480 dpi a value of 10 dp becomes 30.0 and
        // rounds to 30 px.
        float px = dp * (AppContextHolder.getContext().getResources().getDisplayMetrics().densityDpi / 160f);
        return Math.round(px);
    }

    /**
     * @param dt - the date used to generate the ticket code
     * @return a pair comprising the code and colour
     */
    public static androidx.core.util.Pair<String, String> buildTicketCode(Context context, Date dt,  int expiryHours, String baseCode, net.synoto.android.voucher.VoucherUtils.CodeType codeType) {

        // Date(0) is the epoch, so timeSpan equals dt.getTime(), and hours counts whole hours
        // since the epoch, truncated by integer division.
        Date dateZero = new Date(0);
        final long MILLISECONDS_PER_HOUR  = 1000L * 60L * 60L;
        long timeSpan = dt.getTime() - dateZero.getTime();
        long hours = (timeSpan / MILLISECONDS_PER_HOUR);

        final long HOUR_PER_DAY = 24L;
        long days = hours / HOUR_PER_DAY;

        String ticketCode  = "";
        String colorCode = "";

        // A null codeType skips both branches and returns a pair of two empty strings.
        if (codeType != null) {
            if (codeType == CodeType.BASIC || codeType == CodeType.TWOTONE || codeType == CodeType.TWOTONE_GEN2) {

                // hours / expiryHours is the index of the current block of expiryHours hours since
                // the epoch, so the hash, and with it the code, stays the same within a block and
                // changes at its boundary. With expiryHours 24 and hours 480000 the block index is
                // 20000. expiryHours must not be zero, because that division throws
                // ArithmeticException, which is not caught here.
                String md5String = String.format("%d|%d|%s", (hours / expiryHours), expiryHours, baseCode);

                // md5Hex returns the digest as 32 lowercase hex characters; the first character
                // picks the colour and the next two pick the word.
                String hash = md5Hex(md5String);

                // extract and build colour code
                // let's only take first character to keep it simple
                String firstChar = hash.substring(0, 1);

                int radix = 16;
                // One hex digit gives a value from 0 to 15.
                int iColor = Integer.parseInt(firstChar, radix);

                // Values 8 to 15 fold onto 0 to 7, which keeps the index inside the eight entries
                // of hexColors; for example a first character 'c' is 12, folds to 4, and selects
                // hexColors[4].
                if (iColor > 7) {
                    iColor -= 8;
                }

                colorCode = hexColors[iColor];

                if((codeType == CodeType.TWOTONE) || codeType == CodeType.TWOTONE_GEN2) {

                    // The two-tone types fold again to 0 to 3 for the four entries of
                    // twoToneNames, so 'c' goes from 12 to 4 and then to 0.
                    if(iColor > 3) {
                        iColor -= 4;
                    }

                    colorCode = twoToneNames[iColor];
                }

                // extract and build ticket code
                String wordIndexStr = hash.substring(1, 3);
                int wordIndex = Integer.parseInt(wordIndexStr, radix);

                // TWOTONE_GEN2 reads its own word list, and both other hash types share the other
                // list.
                String lines[] = readAssetLines(context, codeType == CodeType.TWOTONE_GEN2 ? "ticketwords_gen2.txt" : "ticketwords.txt");

                ticketCode = lines[wordIndex];

                ticketCode = ticketCode.toUpperCase();
            }
            else if(codeType == CodeType.LOTHIANNUMERIC || codeType == CodeType.TWOTONE_NUMERIC) {
                try {
                    // baseCode must hold an integer here; a non-numeric value throws
                    // NumberFormatException, and the catch below turns that into an empty code and
                    // colour.
                    int code = Integer.parseInt(baseCode);
                    LocalDate dateTime = new LocalDate(dt);
                    // Counts whole days from 1 Jan 1990 to dt's date, plus one, so 1 Jan 1990
                    // itself is day 1. Both DateTimes keep the current time of day, so only the
                    // dates affect the difference.
                    long daysSince1990 = org.joda.time.Days.daysBetween(new org.joda.time.DateTime().withDate(1990, 1, 1), new org.joda.time.DateTime().withDate(dateTime)).getDays() + 1;

                    int decimalPlaces = 4;
                    // Squares the day count, divides by code and rounds to four decimal places.
                    // For example 100 days and code 7 give 10000 / 7 = 1428.571428..., which
                    // scales to 14285714.28, rounds to 14285714, and divides back to 1428.5714.
                    double result = Math.round((double) (daysSince1990 * daysSince1990) / code * Math.pow(10,decimalPlaces))/Math.pow(10, decimalPlaces);

                    String resultStr = String.valueOf(result);
                    int periodIndex = resultStr.indexOf('.');
                    // The code is the text after the period in Double's string form, so 1428.5714
                    // gives "5714". Trailing zeros are not kept, so 1428.5 gives "5".
                    ticketCode =  resultStr.substring(periodIndex + 1);

                    if(codeType == CodeType.TWOTONE_NUMERIC) {
                        double colorCodeNum = Math.abs(result);
                        int colorIndex = 0;
                        // The cast drops the fraction and % 4 selects one of the four two-tone
                        // names, so 1428.5714 gives 1428 % 4 = 0. Math.abs keeps the index
                        // non-negative when a negative code makes the result negative.
                        colorIndex = (int)colorCodeNum % 4;
                        colorCode = twoToneNames[colorIndex];
                    } else {
                        // single color
                        colorCode = ConfigFactory.create().getColorCode();
                    }
                } catch (Exception e) {
                    // Any failure in the numeric branch returns an empty code and an empty colour
                    // instead of throwing.
                    ticketCode = "";
                    colorCode = "";
                }
            }
        }

        return new androidx.core.util.Pair<String, String>(ticketCode, colorCode);
    }

    /**
     * Trims and upper-cases the text before looking up the constant, so " twotone_gen2 " maps to
     * TWOTONE_GEN2. A null type, a null value or an unknown name returns null, and an unknown name
     * is also logged.
     */
    private static  <T extends Enum<T>> T parseEnum(Class<T> enumType, String value) {

        if (enumType == null || value == null) {
            return null;
        }

        try {
            return Enum.valueOf(enumType, value.trim().toUpperCase());
        }
        catch (IllegalArgumentException ex) {
            // conversion failed
            Timber.e("Failed to convert enum type from node data");
            return null;
        }

    }

    /**
     * Activates every stored ticket that passes its day/time mask, has a Ticket.AutoActivate time
     * before now in UTC, and has never been activated. Returns a message for the user, or an empty
     * string when nothing was activated.
     */
    public static String autoActivateTickets() {

        List<ContentNode> nodesToBeActivated = new ArrayList<>();

        String msgActivated = "";
        ArrayList<ContentNode> nodes = NodeStoreHolder.getInstance().getNodes();
        try {
            for (ContentNode node : nodes) {
                // An empty validity string means the ticket's day/time mask, if it has one, allows
                // it at this moment.
                if ((net.synoto.android.voucher.VoucherUtils.getDayTimeValidity(node).isEmpty())) {
                    if (node.hasTag("Ticket.AutoActivate") && DateUtils.parseDate(node.getTagValue("Ticket.AutoActivate")).before(DateUtils.toUtc(new Date()))) {

                        // An expiry equal to the epoch marks a ticket that has not been activated
                        // yet. Any exception in this loop jumps to the outer catch, stops all
                        // further activation and returns the still-empty message.
                        if (node.getExpiry().equals(new Date(0))) {
                            nodesToBeActivated.add(node);
                        }
                    }
                }
            }

            if(!nodesToBeActivated.isEmpty()) {

                // One ticket names it in the message; more than one gives a count, so 3 tickets
                // produce "3 " followed by the plural menu text.
                if(nodesToBeActivated.size() == 1) {
                    msgActivated = MenuRegistryHolder.getInstance().getMenuName("Your") + " " + nodesToBeActivated.get(0).getName() + " "+ MenuRegistryHolder.getInstance().getMenuName("TicketHasBeenAutomaticallyActivated");
                } else {
                    msgActivated = nodesToBeActivated.size() + " " + MenuRegistryHolder.getInstance().getMenuName("TicketsHaveBeenAutomaticallyActivated");
                }

                for(ContentNode node : nodesToBeActivated) {
                    String roundExpiryDownToTime = null;
                    roundExpiryDownToTime = node.getTagValue("Ticket.RoundExpiryDownToTime");
                    boolean bRoundExpiryToPreviousDay = node.hasTag("Ticket.RoundDownToPreviousDay");

                    // An empty last-activated value makes the expiry count from now, and passing
                    // the auto-activate time lets computeExpiry cap the expiry at it when the
                    // configuration enables that.
                    Date expiryDate = computeExpiry(node.getLifetime(),
                            roundExpiryDownToTime,
                            node.getLifetimeUnits(),
                            bRoundExpiryToPreviousDay,
                            "",
                            node.getTagValue("Ticket.AutoActivate"));

                    String sExpiry = DateUtils.formatDate(expiryDate);
                    node.putTag("Expiry", sExpiry);
                    node.putTag("Activated", DateUtils.formatDate(DateUtils.now()));

                    node.setStartTime(DateUtils.now());
                    // Records the activation time against the node id in AppState.
                    AppState.getLastSeenTimes().put(node.getId(), DateUtils.now());

                    node.putTag("Ticket.ExpiryReason", "Auto Activation");

                    NodeStoreHolder.getInstance().saveNode(node, true);

                    // send expiry message
                    HashMap<String, String> ticketData = new HashMap<String, String>();
                    ticketData.put("ticketid", node.getId());
                    ticketData.put("todt", sExpiry);
                    ticketData.put("activateddt", DateUtils.formatDate(new Date()));
                    ticketData.put("Ticket_ExpiryReason", "Auto activation");

                    // This ticketData is not put into AppState's cache map, so
                    // expireActivatedTickets will not resend it if this post fails.
                    net.synoto.android.voucher.VoucherUtils.sendTicketExpiry(AppContextHolder.getContext(), ticketData);

                    // if its part of a group, set expiry for child instances
                    if (node.getTagValue("Ticket.Instance").contentEquals("1")) {
                        // Instance "1" marks the parent of a group, whose activation sets timeouts
                        // on its child instances.
                        net.synoto.android.voucher.VoucherUtils.activateChildInstances(AppContextHolder.getContext(), node);
                    }
                }

                return msgActivated;
            }
        } catch (Exception e) {
            Timber.e("Error trying to auto-activate vouchers: %s", e.getLocalizedMessage());
        }

        return msgActivated;
    }


    /**
     * Builds the lowercase SHA-1 hex of ticketId followed by hash, then appends "|" and the id.
     * For example ticketId "T1" and hash "abc" give the 40-character digest of "T1abc" plus "|T1".
     * If sha1Encoded returns null, the result starts with "null|".
     */
    public static String signWithHash(String ticketId, String hash) {
        String value = ticketId + hash;
        return sha1Encoded(value) + "|" + ticketId;
    }

    /**
     * Formats the absolute gap between two dates, so the order of the arguments does not matter.
     * The first non-zero unit decides the layout, and a count of 0 or 1 takes the singular word.
     */
    private static String formatTimeDifference(Date fromDate, Date toDate) {

        String formatStr = "";

        long duration  = Math.abs(fromDate.getTime() - toDate.getTime());
        long diffInSeconds = duration / 1000;
        long diffInMinutes = diffInSeconds / 60;
        long diffInHours   = diffInMinutes / 60;
        long diffInDays    = diffInHours / 24;

        // Each ...Rem value is the remainder within the next larger unit. For example 1565 minutes
        // give 26 hours and 1 day, so minutesRem is 5, hoursRem is 2, and the text is "1 Day, 2
        // Hours, 5 Minutes".
        if(diffInDays > 0) {
            // days
            long minutesRem = diffInMinutes - 60 * diffInHours;
            long hoursRem = diffInHours - 24 * diffInDays;

            formatStr = String.format(Locale.getDefault(), "%d %s, %d %s, %d %s", diffInDays, diffInDays > 1 ? "Days" : "Day", hoursRem, hoursRem > 1 ? "Hours" : "Hour", minutesRem, minutesRem > 1 ? "Minutes" : "Minute");
        } else {
            if(diffInHours > 0 && diffInMinutes == 0) {
                // just hours
                formatStr = String.format(Locale.getDefault(), "%d %s", diffInHours, diffInHours > 1 ? "Hours" : "Hour");
            } else {
                // For example 90 minutes give "1 Hour, 30 Minutes".
                if(diffInHours > 0) {
                    // hours & minutes
                    long minutesRem = diffInMinutes - 60 * diffInHours;

                    formatStr = String.format(Locale.getDefault(), "%d %s, %d %s", diffInHours, diffInHours > 1 ? "Hours" : "Hour", minutesRem, minutesRem > 1 ? "Minutes" : "Minute");
                } else {
                    // Below one hour diffInHours is 0, so minutesRem equals diffInMinutes; 125
                    // seconds give "2 Minutes, 5 Seconds".
                    if(diffInMinutes > 0) {
                        // minutes & seconds
                        long secondsRem = diffInSeconds - 60 * diffInMinutes;
                        long minutesRem = diffInMinutes - 60 * diffInHours;

                        formatStr = String.format(Locale.getDefault(), "%d %s, %d %s", minutesRem, minutesRem > 1 ? "Minutes" : "Minute", secondsRem, secondsRem > 1 ? "Seconds" : "Second");
                    } else {
                        // seconds
                        if(diffInSeconds > 0) {
                            // Below one minute secondsRem equals diffInSeconds. A gap under one
                            // second matches no branch and returns an empty string.
                            long secondsRem = diffInSeconds - 60 * diffInMinutes;

                            formatStr = String.format(Locale.getDefault(), "%d %s", secondsRem, secondsRem > 1 ? "Seconds" : "Second");
                        }
                    }
                }
            }
        }

        return  formatStr;
    }

    /**
     * Starts from now, or from sLastActivated when that is non-empty, and adds the lifetime. It
     * then rounds down to a time of day, optionally steps back a day, and optionally caps the
     * result at the auto-activate time. Every call in this class passes an empty sLastActivated.
     */
    private static Date computeExpiry(int lifeTime, String sRoundExpiryDownToTime, String sLifetimeUnits, boolean bRoundExpiryToPrevDay, String sLastActivated, String sAutoActivate) {

        Date workingDate;

        if(sLastActivated.equalsIgnoreCase("")) {
            workingDate = DateUtils.now();
        } else {
            // A non-empty value is parsed with the deprecated Date(String) constructor.
            workingDate = new Date(sLastActivated);
        }

        // compute expiry by activationTime plus lifetime
        // taking into account "Minutes" or a calendar month

        if(sLifetimeUnits == null || sLifetimeUnits.equalsIgnoreCase("") || sLifetimeUnits.equalsIgnoreCase("minutes")) {
            // minutes
            workingDate = DateUtils.addMinutes(workingDate, lifeTime);
        } else {
            // Only minutes (also used when the unit is null or empty) and calendar months are
            // handled. Any other unit adds nothing, so the expiry starts from the working date
            // itself.
            if(sLifetimeUnits.equalsIgnoreCase("calendarmonths")) {
                // calendar months
                workingDate = DateUtils.addMonths(workingDate, lifeTime);
            }
        }

        // round down the expiry date
       workingDate = applyRoundDown(workingDate, sRoundExpiryDownToTime, false);

        // if rounding to previous day, check to see if we are pre of post this time, and then round
        Date tmpDate;
        // The round time is read as hours from its first two characters and minutes from its last
        // two, so "06:30" and "0630" both give 6 and 30.
        if(bRoundExpiryToPrevDay && !sRoundExpiryDownToTime.equalsIgnoreCase("")) {

            tmpDate = new Date(workingDate.getTime());

            int hours = Integer.parseInt(sRoundExpiryDownToTime.substring(0, 2));
            int mins = Integer.parseInt(sRoundExpiryDownToTime.substring(sRoundExpiryDownToTime.length() -2));
            // The deprecated constructor builds the round time on the expiry's own calendar day,
            // in the default time zone.
            Date todayAtRoundToTime = new Date(tmpDate.getYear(), tmpDate.getMonth(), tmpDate.getDate(), hours, mins, 0);
            Date compareDate = new Date();

            if(!sLastActivated.equalsIgnoreCase("")) {
                compareDate = new Date(sLastActivated);
            }

            // For example, with round time 04:00 and an expiry on day D, todayAtRoundToTime is D
            // at 04:00. If now, or the last activation, is earlier than that, the expiry moves
            // back by one day.
            if(compareDate.before(todayAtRoundToTime)) {
                // we need to round to the previous day
                workingDate = DateUtils.addDays(workingDate, -1);
            }
        }

        // when enabled, the auto-activate time is taken as the latest possible expiry

        if(ConfigFactory.create().capsExpiryAtAutoActivate()) {
            // The cap applies only when the configuration enables it and an auto-activate time is
            // given; the earlier of the two dates wins.
            if(!sAutoActivate.equalsIgnoreCase("")) {
                tmpDate = DateUtils.parseDate(sAutoActivate);
                if(tmpDate.before(workingDate)) {
                    workingDate = tmpDate;
                }
            }

        }

        return workingDate;
    }

    /**
     * Returns a copy of workingDate, moved down to the round time when it falls after that time on
     * its day, and leaves the argument unchanged. An empty round string returns an unmodified
     * copy. isTimeout is true only for child-instance timeouts, which are always stepped back one
     * day when the day before the round time is not today.
     */
    public static Date applyRoundDown(Date workingDate, String sRoundExpiryDownToTime, boolean isTimeout) {
        Date tmpDate;TimeZone tz;// round down the expiry date
        tmpDate = new Date(workingDate.getTime());

        if(!sRoundExpiryDownToTime.equalsIgnoreCase("")) {

            // If we use the Calendar date functionality to access the hour/minutes to round to, it uses the devivce time zone
            // To get the roundToTime, we must first convert to the default timezone (an hour ahead during DST)
            tz = java.util.TimeZone.getDefault();
            // The offset in milliseconds of the default zone at the current instant, such as
            // 3,600,000 in a zone one hour ahead of UTC. It shifts the date so that the calendar
            // fields line up with the round time, and it is subtracted again before returning.
            int offset = tz.getOffset(new Date().getTime());
            tmpDate.setTime(tmpDate.getTime() + offset);

            // now if the activation time is post roundToTime, round down
            int hours = Integer.parseInt(sRoundExpiryDownToTime.substring(0, 2));
            int mins = Integer.parseInt(sRoundExpiryDownToTime.substring(sRoundExpiryDownToTime.length() - 2));

            Calendar cal = Calendar.getInstance();
            // use tmpDate when creating a Calendar entry
            cal.setTime(tmpDate);

            // set the hours and minutes of the calendar to the time read in the round expiry tag
            cal.set(Calendar.HOUR_OF_DAY, hours);
            // Only the hour and minute are replaced; the seconds and milliseconds of tmpDate carry
            // over into the candidate round time.
            cal.set(Calendar.MINUTE, mins);

            // get the date of the calendar entry and compare with 'now'
            Date tmpRoundDate = cal.getTime();

            // have to check if we are close to midnight - i.e., if activation time is after roundTime but next day computed time is before it
            // if so, round down to that day

            Date prevDayDate = DateUtils.addDays(tmpRoundDate, -1);
            SimpleDateFormat format1 = new SimpleDateFormat("yyyyMMdd");
            String tmpDateStr = format1.format(prevDayDate);
            String nowStr = format1.format(new Date());
            // The yyyyMMdd strings have the same length, so comparing them as text compares the
            // calendar dates; 0 means the day before the round time is today.
            int cmpDayResult = tmpDateStr.compareTo(nowStr);

            // When the day before the round time is today and that time is still in the future,
            // the earlier day's round time becomes the candidate.
            if(cmpDayResult == 0) {
                // same day
                if(prevDayDate.after(new Date())) {
                    // the previous day is after now, so round down to that day
                    tmpRoundDate = prevDayDate;
                }
            } else {
                if(isTimeout) {
                    tmpRoundDate = DateUtils.addDays(tmpRoundDate, -1);
                }
            }

            // The round time replaces the date only when the date falls after it, so earlier dates
            // are never moved up.
            if(tmpDate.after(tmpRoundDate)) {
                tmpDate = tmpRoundDate;
            }

            // as roundtime was read from the node in the device default time zone, we must revert to UTC before returning the rounded time
            // this is because this time will get converted to a local time when we output the string in the prompt.
            // If we don't subtract the offset, the time winds up as an hour ahead in summer.

            tz = java.util.TimeZone.getDefault();
            offset = tz.getOffset(new Date().getTime());
            // Undoes the shift made above so that the returned instant is back on the original
            // basis.
            tmpDate.setTime(tmpDate.getTime() - offset);
        }
        return tmpDate;
    }

    /**
     * Runs three checks in order: the day/time mask, similar active tickets, and the enforced
     * activation order. Each failing check overwrites the headline and prompt, so the last failure
     * is shown, and canActivate stays false once any check clears it. Only when all checks pass is
     * a confirmation prompt with the resulting expiry built.
     */
    public static net.synoto.android.voucher.VoucherUtils.ActivationDialogInfo getActivationPrompt(ContentNode node) {

        net.synoto.android.voucher.VoucherUtils.ActivationDialogInfo activationDialogInfo = new net.synoto.android.voucher.VoucherUtils.ActivationDialogInfo();

        // Tickets with the same non-empty comparison hash count as similar.
        String selectedTicketHash = node.getComparisonHash();

        String validityAlert = net.synoto.android.voucher.VoucherUtils.getDayTimeValidity(node);

        if(!validityAlert.isEmpty()) {
            // node is not available at this time
            activationDialogInfo.headline = MenuRegistryHolder.getInstance().getMenuName("TicketNotAvailable");
            activationDialogInfo.prompt = validityAlert;
            activationDialogInfo.canActivate = false;
        }

        // check if there are any currently active similar (same hash) tickets
        // if so, allow menu message prefix to be added

        boolean activeSimilarTickets = false;

        ArrayList<ContentNode> vouchers = NodeStoreHolder.getInstance().getNodes();

        for (ContentNode node2 : vouchers) {
            if (node2.getExpiry() != null) {

                // A ticket counts as active when its expiry is non-null and later than now in UTC.
                // Empty hashes never match, so tickets without a hash are never similar.
                if (node2.getExpiry().after(DateUtils.toUtc(new Date()))) {
                    // if same hash, show message
                    if (!node2.getComparisonHash().equalsIgnoreCase("") && node2.getComparisonHash().equalsIgnoreCase(selectedTicketHash))
                        activeSimilarTickets = true;
                }
            }
        }

        // Similar active tickets block activation only when the configuration says so; otherwise
        // the warning becomes a prefix of the prompt instead.
        if (activeSimilarTickets && ConfigFactory.create().blocksSimilarActiveTickets()) {
            activationDialogInfo.headline = MenuRegistryHolder.getInstance().getMenuName("Sorry");
            activationDialogInfo.prompt = MenuRegistryHolder.getInstance().getMenuName("YouAlreadyHaveSimilarActiveTickets");
            activationDialogInfo.canActivate = false;
        }

        ContentNode workingNode = node;
        // The order rule applies only when the tag's value is "1".
        if(workingNode.hasTag("Ticket.Instance.EnforceActivationOrder") && workingNode.getTagValue("Ticket.Instance.EnforceActivationOrder").equalsIgnoreCase("1")) {
            if(hasUnactivatedEarlierInstance(workingNode)) {
                activationDialogInfo.headline = MenuRegistryHolder.getInstance().getMenuName("Sorry");
                activationDialogInfo.prompt = MenuRegistryHolder.getInstance().getMenuName("YouMustActivateTheFollowingTicket");
                activationDialogInfo.canActivate = false;
            }
        }

        if(activationDialogInfo.canActivate) {
            String remaining = "";
            String sPrompt = "";

            // the ticket is OK so we should prompt the user to continue

            if (activeSimilarTickets) {
                remaining = MenuRegistryHolder.getInstance().getMenuName("YouAlreadyHaveSimilarActiveTickets") + " ";
            }

            String roundExpiryDownToTime = "";
            boolean roundToPreviousDay = false;
            if (node.hasTags()) {
                if (node.hasTag("Ticket.RoundExpiryDownToTime")) {
                    roundExpiryDownToTime = node.getTagValue("Ticket.RoundExpiryDownToTime");
                }

                if (node.hasTag("Ticket.RoundDownToPreviousDay")) {
                    roundToPreviousDay = true;
                }
            }

            // before calc. the prompt, round the time to prev day of midnight if set
            Date promptTime = DateUtils.now();
            // Uses the same arguments that activateTicket passes to computeExpiry, so the prompt
            // previews the expiry that activation would set at this moment.
            Date activationTime = computeExpiry(node.getLifetime(),
                    roundExpiryDownToTime,
                    node.getLifetimeUnits(),
                    roundToPreviousDay,
                    "",
                    "");

            activationTime = DateUtils.toLocalTime(activationTime);

            // For example, a 90-minute lifetime without rounding gives "1 Hour, 30 Minutes".
            String sTimeRemaining = formatTimeDifference(activationTime, DateUtils.toLocalTime(promptTime));

            SimpleDateFormat dateFormat;
            if (ConfigFactory.create().useLocaleTimeFormat()) {
                // Both branches use the same pattern; only the Locale argument differs.
                dateFormat = new SimpleDateFormat("HH:mm a", Locale.getDefault());
            } else {
                dateFormat = new SimpleDateFormat("HH:mm a");
            }

            String sActivateTime = dateFormat.format(activationTime);
            sPrompt = MenuRegistryHolder.getInstance().getMenuName("IfYouActivateThis") + " " + sTimeRemaining + " " + MenuRegistryHolder.getInstance().getMenuName("At") + " " + sActivateTime;

            activationDialogInfo.headline = MenuRegistryHolder.getInstance().getMenuName("AreYouSure");
            activationDialogInfo.prompt = remaining + sPrompt;
        }

        return activationDialogInfo;
    }


    /**
     * Case-insensitive and tolerant of surrounding spaces; returns null for null or unknown text.
     */
    public static net.synoto.android.voucher.VoucherUtils.CodeType parseCodeType(String sValue) {
        return parseEnum(net.synoto.android.voucher.VoucherUtils.CodeType.class, sValue);
    }

    /**
     * A non-empty Ticket.ActivationLogic tag replaces the whole dialog with a script run in a new
     * JsEngineHelper. Otherwise a dialog built from getActivationPrompt is shown, and its OK
     * button, offered only when activation is allowed, casts activity to BrowserActivity.
     */
    public static void activateVoucher(Activity activity, ContentNode node) {

        Timber.d("activate voucher called");

        if(node != null) {
             if(node.hasTag("Ticket.ActivationLogic") && !node.getTagValue("Ticket.ActivationLogic").equalsIgnoreCase("")) {
                 final JsEngineHelper engine = new JsEngineHelper();

                 // Prepended helper functions that parse and stringify JSON around the host calls
                 // getNodeFromNodeStore and saveNodeToNodeStore, so the tag's script works with
                 // node objects.
                 String jsLibs = "function getNode(nodeid) { return JSON.parse(getNodeFromNodeStore(nodeid)); } function saveNode(node) { saveNodeToNodeStore(JSON.stringify(node)); } ";

                 String script = node.getTagValue("Ticket.ActivationLogic");
                 script = jsLibs + script;
                 engine.executeScript(script);
             }
             else {

                 final net.synoto.android.voucher.VoucherUtils.ActivationDialogInfo activationDialogInfo = getActivationPrompt(node);

                 String headline = activationDialogInfo.headline;
                 String prompt = activationDialogInfo.prompt;
                 // The second button reads Cancel when activation is offered, and OK when the
                 // dialog only explains why activation is refused.
                 String altText = activationDialogInfo.canActivate ? MenuRegistryHolder.getInstance().getMenuName("Cancel") : MenuRegistryHolder.getInstance().getMenuName("OK");

                 final ContentNode finalActiveNode = node;

                 AlertDialog dialog = new AlertDialog.Builder(activity)
                         .create();

                 // A final copy so that the anonymous listeners can dismiss this dialog.
                 final AlertDialog dialog2 = dialog;

                 dialog.setTitle(TextFormatter.format(headline));
                 dialog.setMessage(TextFormatter.format(prompt));

                 if (activationDialogInfo.canActivate) {
                     dialog.setButton(DialogInterface.BUTTON_POSITIVE, MenuRegistryHolder.getInstance().getMenuName("OK"), new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialog, int which) {

                             boolean hasTicketTimeoutExpired = false;
                             Date timeoutDate = new Date();
                             try {
                                 // A tag that is missing or cannot be parsed leaves
                                 // hasTicketTimeoutExpired false, so the ticket activates
                                 // normally; a parse failure is logged.
                                 if (finalActiveNode.hasTag("Ticket.Timeout")) {
                                     SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                                     timeoutDate = format1.parse(finalActiveNode.getTagValue("Ticket.Timeout"));
                                     if (timeoutDate.before(new Date())) {
                                         hasTicketTimeoutExpired = true;
                                     }
                                 }
                             } catch (Exception ex){
                                 Timber.e("Exception with ticket timeout.");
                             }

                             if (!hasTicketTimeoutExpired) {
                                 // Ticket has not expired yet.
                                 Timber.d("Does not have ticket timeout");
                                 finalActiveNode.setRenderMode(VoucherProcessor.VoucherStatus.ACTIVE);
                                 HashMap<String, String> ticketData = new HashMap<String, String>();

                                 // Activates with a fresh data map and a computed expiry rather
                                 // than an immediate one.
                                 activateTicket(activity, finalActiveNode, ticketData, false);
                             } else {
                                 Timber.d("Ticket has timed out");
                                 // A timed-out ticket takes the timeout as its expiry and is
                                 // marked expired and saved. A dialog whose OK button finishes the
                                 // activity tells the user.
                                 finalActiveNode.setExpiry(timeoutDate);
                                 finalActiveNode.setRenderMode(VoucherProcessor.VoucherStatus.EXPIRED);

                                 AlertDialog dialog3 = new AlertDialog.Builder(activity).create();
                                 dialog3.setTitle(MenuRegistryHolder.getInstance().getMenuName("Sorry"));
                                 dialog3.setMessage(MenuRegistryHolder.getInstance().getMenuName("VoucherHasExpired"));
                                 dialog3.setButton(DialogInterface.BUTTON_POSITIVE, MenuRegistryHolder.getInstance().getMenuName("OK"), new DialogInterface.OnClickListener() {
                                     @Override
                                     public void onClick(DialogInterface dialog, int which) {
                                         activity.finish();
                                     }
                                 });
                                 dialog3.show();
                                 // save the node
                                 NodeStoreHolder.getInstance().saveNode(finalActiveNode, true);

                             }

                             // sync
                             ((BrowserActivity)activity).clearFragments();

                             // navigate to same page
                             ((BrowserActivity)activity).navigateTo(finalActiveNode.getId());
                             
                             // Runs after both branches, once the fragments are cleared and the
                             // same node's page is reopened.
                             dialog2.dismiss();
                         }
                     });

                 }

                 // Dismissing is all the second button does, in both modes.
                 dialog.setButton(DialogInterface.BUTTON_NEGATIVE, altText, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(final DialogInterface dialog1, int which) {

                         // dismiss current dialog
                         dialog2.dismiss();

                     }
                 });

                dialog.show();

            }
        }
    }

    /**
     * Resends every ticket still in AppState's cache map. Each entry leaves the map only when the
     * server replies OK, and any exception is logged and ends the pass.
     */
    public static void expireActivatedTickets(Context context) {

        try {
            if (AppState.getCacheMap().size() > 0) {

                for (String id : AppState.getCacheMap().keySet()) {

                    HashMap<String, String> ticketData = AppState.getCacheMap().get(id);

                    sendTicketExpiry(context, ticketData);
                }
            }
        }

        catch (Exception de) {
            Timber.e("Error expiring activated tickets");
        }
    }

    /**
     * Posts ticketData to the expiry endpoint. On success the first parsed node of the response
     * must exist, and if it is named OK (any case), the ticket's entry is removed from AppState's
     * cache map. An error response is only logged, so the entry stays for a later resend.
     */
    public static void sendTicketExpiry(Context context, final HashMap<String, String> ticketData) {

        ResponseCallback rc = new ResponseCallback() {

            @Override
            public void onError(String error) {
                Timber.e("Error response from server when activating ticket");
            }

            @Override
            public void onSuccess(String response) {

                Collection<ContentNode> nodes = NodeParser.parseNodes(response);
                ContentNode node = nodes.iterator().next();

                String rootName = node.getName();
                if (rootName.equalsIgnoreCase("OK")) {
                    // success. Remove from tickets to activate
                    AppState.getCacheMap().remove(ticketData.get("ticketid"));
                }
            }
        };

        // The endpoint is the host root from the string resources followed by a fixed path.
        String url = context.getResources().getString(R.string.target_host_root_url) + "Northwind/ClientSupport/SetTicketExpiry_v2";
        StorageHolder.getDataStore().sendRequest(url, rc, ticketData);
    }

    /**
     * Posts a child's timeout. An OK reply removes the parent's id from AppState's cache map, not
     * the child's.
     */
    private static void sendTicketTimeout(Context context, final HashMap<String, String> ticketData, final ContentNode parentNode) {

         ResponseCallback rc = new ResponseCallback() {

         @Override
         public void onError(String error) {

             Timber.e("Error response from server when setting ticket ticket timeout");
         }

         @Override
         public void onSuccess(String response) {

             Collection<ContentNode> nodes = NodeParser.parseNodes(response);
             ContentNode node = nodes.iterator().next();

                String rootName = node.getName();

                if (rootName.equalsIgnoreCase("OK")) {

                    AppState.getCacheMap().remove(parentNode.getId());

                }
            }
        };


        String url = context.getResources().getString(R.string.target_host_root_url) + "Northwind/ClientSupport/SetTicketTimeout";
        StorageHolder.getDataStore().sendRequest(url, rc, ticketData);

    }


    /**
     * Finds every stored node in the same group as parentNode, with the instance tags present and
     * an instance number other than "1". Each child gets a timeout a number of days after the
     * parent's activation, optionally rounded down to a time of day, and that timeout is posted to
     * the server.
     */
    private static void activateChildInstances(Context context, ContentNode parentNode) {

        ArrayList<ContentNode> vouchers = NodeStoreHolder.getInstance().getNodes();

        for (ContentNode node : vouchers) {
            // Is this node part of the group (has parent id)
            if (node.hasTag("Ticket.Instance") && node.hasTag("Ticket.Instance.TimeoutAfterParent") && node.hasTag("Ticket.InstanceParent")) {
                // if instance=1, it must be the parent
                if (!node.getTagValue("Ticket.Instance").contentEquals("1") && node.getTagValue("Ticket.InstanceParent").contentEquals(parentNode.getId())) {

                    // set expiry for the child instances

                    int timeoutAfterParent = 0;

                    try {
                        // An unparseable day count is logged and left at 0, so the timeout falls
                        // on the activation base itself.
                        timeoutAfterParent = Integer.parseInt(node.getTagValue("Ticket.Instance.TimeoutAfterParent"));
                    }
                    catch(Exception ex) {
                        Timber.e("Error trying to parse a tag value as an integer");
                    }

                    // timeout date is set according to time of activation of parent, OR added days from same day
                    Date activationBase = parentNode.getPublishDate();

                    // if present ticket.AutoActivate, it could be earlier
                    if(parentNode.hasTag("Ticket.AutoActivate")) {
                        Date autoActivationDate = DateUtils.parseDate(parentNode.getTagValue("Ticket.AutoActivate"));
                        if(autoActivationDate.before(activationBase)) {
                            activationBase = autoActivationDate;
                        }
                    }

                    // For example, a base of 10:00 on day D with a value of 2 gives 10:00 on day
                    // D+2.
                    Date timeOutDate = DateUtils.addDays(activationBase, timeoutAfterParent);

                    // We also need to see if there is a RoundExpiryDownToTime attribute for the child instance in play
                    String roundExpiryDownToTime = node.getTagValue("Ticket.RoundExpiryDownToTime");
                    if(!roundExpiryDownToTime.isEmpty()) {
                        // isTimeout true makes applyRoundDown step back a day unless the day
                        // before the round time is today. The Ticket.Timeout tag is written only
                        // when rounding is configured.
                        timeOutDate = applyRoundDown(timeOutDate, roundExpiryDownToTime, true);
                        node.putTag("Ticket.Timeout", DateUtils.formatDate(timeOutDate));
                    }

                    HashMap<String, String> ticketData = new HashMap<String, String>();
                    ticketData.put("ticketid", node.getId());
                    ticketData.put("todt", DateUtils.formatDate(timeOutDate));
                    ticketData.put("atdt", DateUtils.formatDate(DateUtils.now()));

                    sendTicketTimeout(context, ticketData, parentNode);

                }
            }
        }


    }

    /**
     * Sets the expiry (now when immediateExpiry is true, otherwise computed from the lifetime) and
     * the publish date, saves the node, then reports the expiry. ticketData is the caller's map
     * and is filled in and stored as it is.
     */
    public static void activateTicket(Context context, ContentNode node, HashMap<String, String> ticketData, boolean immediateExpiry) {

        String roundExpiryDownToTime = "";
        boolean roundToPreviousDay = false;
        if(node.hasTags()) {
            if (node.hasTag("Ticket.RoundExpiryDownToTime")) {
                roundExpiryDownToTime = node.getTagValue("Ticket.RoundExpiryDownToTime");
            }

            if (node.hasTag("Ticket.RoundDownToPreviousDay")) {
                roundToPreviousDay = true;
            }
        }

        Date expiryDate;
        if(!immediateExpiry) {
            expiryDate = computeExpiry(node.getLifetime(),
                    roundExpiryDownToTime,
                    node.getLifetimeUnits(),
                    roundToPreviousDay,
                    "",
                    "");


        } else {
            expiryDate = DateUtils.now();
        }

        String sExpiry = DateUtils.formatDate(expiryDate);
        // The publish date is the activation moment in UTC; activateChildInstances later uses it
        // as the base for child timeouts.
        Date publicationDate = DateUtils.toUtc(new Date());
        String sPublicationDate = DateUtils.formatDate(publicationDate);

        String ticketId = node.getId();

        // set expiry and publication dates as 'now'
        node.setExpiry(expiryDate);
        node.setPublishDate(publicationDate);

        NodeStoreHolder.getInstance().saveNode(node, true);

        // send expiry message
        ticketData.put("ticketid", ticketId);
        ticketData.put("todt", sExpiry);
        ticketData.put("activateddt", sPublicationDate);
        // The entry goes into the cache map before posting, so a failed or unanswered post can be
        // resent by expireActivatedTickets. A successful reply removes it again.
        AppState.getCacheMap().put(ticketId, ticketData);

        // post the ticket to the server
        sendTicketExpiry(context, ticketData);

        // if its part of a group, set expiry for child instances
        if (node.getTagValue("Ticket.Instance").contentEquals("1")) {
            // Runs after the publish date is set and saved, because child timeouts are computed
            // from it.
            activateChildInstances(context, node);
        }
    }


    /**
     * Result of getActivationPrompt: an empty headline and prompt and canActivate true until a
     * check overwrites them.
     */
    public static class ActivationDialogInfo {
        public String headline = "";
        public String prompt = "";
        public boolean canActivate = true; // whether the activate button is offered

        ActivationDialogInfo() {}
    }

    /**
     * Reads the asset byte by byte, decodes it with the platform default charset and splits it on
     * "\n". On IOException it logs and splits whatever bytes were read, and empty text gives an
     * empty array.
     */
    private static String[] readAssetLines(final Context context, final String fileName) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            InputStream inputStream = context.getResources().getAssets().open(fileName);
            int i;
            while ((i = inputStream.read()) != -1) {
                outputStream.write(i);
            }
            inputStream.close();
        } catch (IOException e) {
            Timber.e("Exception reading asset file");
        }

        String result = outputStream.toString();

        return TextUtils.split(result, "\n");
    }

    /**
     * Eight colours, indexed 0 to 7 by the first hash digit in buildTicketCode.
     */
    private static String[] hexColors = { "FF0000", "008000", "0000FF", "FFFF00", "FFA500", "800080", "A52A2A", "808080" };
    /**
     * Four two-tone names, indexed 0 to 3 by buildTicketCode for the two-tone types.
     */
    private static String[] twoToneNames = { "redgray", "yellowpurple", "orangegreen", "brownblue"};



    /**
     * The first three types derive a word and colour from an MD5 hash; the last two derive digits
     * from the date and a numeric base code.
     */
    public enum CodeType {
        BASIC,
        TWOTONE,
        TWOTONE_GEN2,
        LOTHIANNUMERIC,
        TWOTONE_NUMERIC
    }


    /**
     * Rounds the given pixel value into the nearest dp value.
     * @param px The value in pixels to convert to dp
     * @return Returns an integer representing the nearest dp value to the given pixels
     */
    public static int pxToDp(int px){
        // The inverse of dpToPx: at 480 dpi, 30 px gives 10 dp.
        float dp = px / (AppContextHolder.getContext().getResources().getDisplayMetrics().densityDpi / 160f);
        return Math.round(dp);
    }

    /**
     * Hex-encodes the MD5 of the text's default-charset bytes as 32 lowercase characters. If
     * hashing fails, it logs and returns whatever was built, usually an empty string.
     */
    public static String md5Hex(String md5){
        byte[] bytes = md5.getBytes();

        StringBuilder s1 = new StringBuilder();
        try{
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            byte[] messageDigest = md.digest(bytes);

            for (int index=0; index < messageDigest.length; index++)
            {
                int b = messageDigest[index]  & 0xff;
                // ORing with 0x100 forces three hex digits so that substring(1,3) keeps a leading
                // zero: 0x0a becomes "10a", then "0a".
                String tmp = Integer.toHexString(b | 0x100).substring(1,3);
                s1.append(tmp);
            }
        }catch (Exception e){
            Timber.e("Exception generating MD5");
        }

        return s1.toString();
    }

    /**
     * Returns an empty string when the ticket has no day/time mask. Otherwise it returns the
     * string the mask's isValid() evaluates to; a non-empty result is the alert that
     * getActivationPrompt shows and that autoActivateTickets treats as unavailable.
     */
    private static String getDayTimeValidity(ContentNode node) {
        String sDayTimeMask = node.getTagValue("Ticket.DayTimeMask");

        if (!sDayTimeMask.isEmpty()) {
            final JsEngineHelper engine = new JsEngineHelper();

            if (sDayTimeMask.contains("function") && sDayTimeMask.contains("isValid()")) {
                // Keeps the text before the last "isValid", dropping a trailing call. A mask such
                // as "function isValid(){...} isValid()" therefore defines the function, which is
                // then called once below.
                String getDayTime = sDayTimeMask.substring(0, sDayTimeMask.lastIndexOf("isValid"));
                engine.executeScript(getDayTime.trim());
            }
            return engine.evaluateToString("isValid();");
        }

        return "";
    }

    /**
     * Lowercase SHA-1 hex, 40 characters, of the US-ASCII bytes of the input; returns null when an
     * exception occurs.
     */
    private static String sha1Encoded(String input) {

        String hashed = null;
        try {
            byte[] stringBytes = input.getBytes("US-ASCII");
            hashed = new String(org.apache.commons.codec.binary.Hex.encodeHex(org.apache.commons.codec.digest.DigestUtils.sha1(stringBytes)));
        } catch (Exception ex) {
            Timber.d("Exception generating SH1");
        }

        return hashed;
    }

    /**
     * True when another ticket with the same parent has not been activated yet (epoch expiry) and
     * has a lower instance number. For example, instance 3 is blocked while instance 2 is still
     * unactivated. Tickets without instance tags and the parent itself return false.
     */
    private static boolean hasUnactivatedEarlierInstance(ContentNode node) {
        String instanceParent = node.getTagValue("Ticket.InstanceParent");
        String strInstanceNo = node.getTagValue("Ticket.Instance");

        if(strInstanceNo.isEmpty() || instanceParent.isEmpty()) {
            // dont contiue if the tickets dont have instances
            return false;
        }

        try {
            int instanceNo = Integer.parseInt(strInstanceNo);

            if (instanceNo == 1) {
                // this is the parent ticket. Immediately return
                return false;
            }

            ArrayList<ContentNode> vouchers = NodeStoreHolder.getInstance().getNodes();

            for (ContentNode node2 : vouchers) {
                    // Skips tickets from other groups.
                    if(!node2.getTagValue("Ticket.InstanceParent").contentEquals(instanceParent)) {
                    continue;
                }

                // same family
                // if another instance with a lower instance number has a zero expiry, return true
                if(!node2.getId().equals(node.getId())) {

                    if(node2.getExpiry().equals(new Date(0))) {
                        // a zero expiry means it has not been activated
                        int instanceNo2 = Integer.parseInt(node2.getTagValue("Ticket.Instance"));
                        if(instanceNo2 < instanceNo) {
                           return(true);
                        }
                    }
                }
            }
        } catch(Exception e) {
            // A non-numeric instance number, on this ticket or on any family member, lands here
            // and makes the method return false.
            Timber.e("Error trying to parse Ticket.Instance tag. Should be an integer.");
        }

        return false;
    }

}
