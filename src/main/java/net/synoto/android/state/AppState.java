package net.synoto.android.state;

import android.app.Activity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.synoto.android.browser.Callback;
import net.synoto.android.network.ResponseCallback;
import net.synoto.android.model.ContentNode;
import net.synoto.android.model.NodeTree;
import net.synoto.android.models.DynamicBasketEntryList;
import net.synoto.android.models.WebPaymentResult;

/**
 * Application state holder for transient objects or data shared across views/activities.
 */
public class AppState {

    // The Activity stack
    private static ArrayDeque<Activity> activityStack = new ArrayDeque<>();

    private static String bodyBackgroundColor;
    private static String bodyForegroundColor;
    private static String headerBackgroundColor;
    private static String headerFontName;
    private static ContentNode selectedTicket;
    private static ResponseCallback lastRequestCallback;
    // Last seen times keyed by ticket id
    private static Map<String, Date> lastSeenTimes = new HashMap<>();
    // Ids of the tickets that need to be expired
    private static ArrayList<String> expiredIds = new ArrayList<>();
    private static HashMap<String, HashMap<String, String>> cacheMap = new HashMap<>();

    private static boolean walletResetNeeded = false;
    private static boolean showTicketUnlockRequest = false;
    private static Date lastSync = new Date(0);
    private static boolean offline = false;
    private static ArrayList<NodeTree> ticketItems = new ArrayList<>();
    private static Map<String, String> formControlValues = new HashMap<>();
    private static ArrayList<ContentNode> basketTickets = new ArrayList<>();
    private static ArrayList<ContentNode> historyTickets = new ArrayList<>();
    private static ArrayList<ContentNode> expiredTickets = new ArrayList<>();
    private static HashMap<String, String> settings = new HashMap<>();
    private static int itemQuantity = 1;
    private static HashMap<String, String> stateMap = new HashMap<>();
    private static String paymentToken = null;
    private static String pendingRequestUrl = "";
    private static boolean openWalletAfterLogin = false;
    private static Map<String, String> pendingRequestParams = new HashMap<>();
    private static boolean allowScreengrabs = false;
    private static String disableBucketActions = "";
    private static DynamicBasketEntryList basketEntries = new DynamicBasketEntryList(null);
    private static String postbackUri = "";
    private static WebPaymentResult paymentResult = null;
    private static String voucherCode = "";
    private static ArrayList<String> warnings = new ArrayList<>();
    private static Callback ticketListener;
    private static String headerForegroundColor;
    private static String focusedControl;
    private static String queryDate;
    private static String startNode;

    public static void ignoreDebugMessage(String where) {
        // Intentionally does nothing.
    }

    public static void discardValue(String value) {
        // Intentionally does nothing.
    }

    public static boolean isAllowScreengrabs() {
        return allowScreengrabs;
    }

    public static HashMap<String, HashMap<String, String>> getCacheMap() {
        return cacheMap;
    }

    public static Callback getTicketListener() {
        return ticketListener;
    }

    public static String getHeaderForegroundColor() {
        return headerForegroundColor;
    }

    public static ArrayDeque<Activity> getActivityStack() {
        return activityStack;
    }

    public static Date getLastSync() {
        return lastSync;
    }

    public static String getSetting(String key) {
        return settings.get(key);
    }

    public static void resetOrder() {
        settings.clear();
    }

    public static void setTicketItems(ArrayList<NodeTree> items) {
        ticketItems = items;
    }

    public static String getPendingRequestUrl() {
        return pendingRequestUrl;
    }

    public static String getBodyBackgroundColor() {
        return bodyBackgroundColor;
    }

    public static void putSetting(String key, String value) {
        settings.put(key, value);
    }

    public static Map<String, String> getFormControlValues() {
        return formControlValues;
    }

    public static ArrayList<String> getWarnings() {
        return warnings;
    }

    public static void setBodyBackgroundColor(String color) {
        bodyBackgroundColor = color;
    }

    public static void setWalletResetNeeded(boolean value) {
        walletResetNeeded = value;
    }

    public static void setOffline(boolean value) {
        offline = value;
    }

    public static boolean isOpenWalletAfterLogin() {
        return openWalletAfterLogin;
    }

    public static void setPendingRequestParams(Map<String, String> params) {
        pendingRequestParams = params;
    }

    public static void setShowTicketUnlockRequest(boolean value) {
        showTicketUnlockRequest = value;
    }

    public static void setOpenWalletAfterLogin(boolean value) {
        openWalletAfterLogin = value;
    }

    public static boolean isOffline() {
        return offline;
    }

    public static void setHeaderForegroundColor(String color) {
        headerForegroundColor = color;
    }

    public static void setLastSync(Date lastSync) {
        AppState.lastSync = lastSync;
    }

    public static void setDisableBucketActions(String disableBucketActions) {
        AppState.disableBucketActions = disableBucketActions;
    }

    public static void setPendingRequestUrl(String pendingRequestUrl) {
        AppState.pendingRequestUrl = pendingRequestUrl;
    }

    public static boolean isWalletResetNeeded() {
        return walletResetNeeded;
    }

    public static String getVoucherCode() {
        return voucherCode;
    }

    public static void setTicketListener(Callback ticketListener) {
        AppState.ticketListener = ticketListener;
    }

    public static ContentNode getCurrentNode() {
        return selectedTicket;
    }

    public static void setHeaderBackgroundColor(String headerBackgroundColor) {
        AppState.headerBackgroundColor = headerBackgroundColor;
    }

    public static DynamicBasketEntryList getBasketEntries() {
        return basketEntries;
    }

    public static String getHeaderFontName() {
        return headerFontName;
    }

    public static void setPaymentResult(WebPaymentResult paymentResult) {
        AppState.paymentResult = paymentResult;
    }

    public static void setVoucherCode(String voucherCode) {
        AppState.voucherCode = voucherCode;
    }

    public static void setBasketEntries(DynamicBasketEntryList basketEntries) {
        AppState.basketEntries = basketEntries;
    }

    public static ArrayList<NodeTree> getTicketItems() {
        return ticketItems;
    }

    public static Map<String, String> getPendingRequestParams() {
        return pendingRequestParams;
    }

    public static void setHeaderFontName(String headerFontName) {
        AppState.headerFontName = headerFontName;
    }

    public static void setBodyForegroundColor(String bodyForegroundColor) {
        AppState.bodyForegroundColor = bodyForegroundColor;
    }

    public static void clearFormControlValues() {
        formControlValues.clear();
    }

    public static void setAllowScreengrabs(boolean allowScreengrabs) {
        AppState.allowScreengrabs = allowScreengrabs;
    }

    public static void setCurrentNode(ContentNode selectedTicket) {
        AppState.selectedTicket = selectedTicket;
    }

    public static HashMap<String, String> getStateMap() {
        return stateMap;
    }

    public static String getHeaderBackgroundColor() {
        return headerBackgroundColor;
    }

    public static void putFormControlValue(String key, String value) {
        formControlValues.put(key, value);
        focusedControl = key;
    }

    public static boolean isShowTicketUnlockRequest() {
        return showTicketUnlockRequest;
    }

    public static void addExpiredTicket(ContentNode expiredTicket) {
        expiredTickets.add(expiredTicket);
    }

    public static void setItemQuantity(int itemQuantity) {
        AppState.itemQuantity = itemQuantity;
    }

    public static String getPostbackUri() {
        return postbackUri;
    }

    public static void setPaymentToken(String paymentToken) {
        AppState.paymentToken = paymentToken;
    }

    public static String getDisableBucketActions() {
        return disableBucketActions;
    }

    public static ArrayList<ContentNode> getBasketTickets() {
        return basketTickets;
    }

    public static ArrayList<ContentNode> getHistoryTickets() {
        return historyTickets;
    }

    public static ArrayList<ContentNode> getExpiredTickets() {
        return expiredTickets;
    }

    public static String getBodyForegroundColor() {
        return bodyForegroundColor;
    }

    public static WebPaymentResult getPaymentResult() {
        return paymentResult;
    }

    public static Map<String, Date> getLastSeenTimes() {
        return lastSeenTimes;
    }

    public static int getItemQuantity() {
        return itemQuantity;
    }

    public static ArrayList<String> getExpiredIds() {
        return expiredIds;
    }

    public static void setLastRequestCallback(ResponseCallback lastRequestCallback) {
        AppState.lastRequestCallback = lastRequestCallback;
    }

    public static ResponseCallback getLastRequestCallback() {
        return lastRequestCallback;
    }

    public static void addHistoryTicket(ContentNode historyTicket) {
        historyTickets.add(historyTicket);
    }

    public static void setPostbackUri(String postbackUri) {
        AppState.postbackUri = postbackUri;
    }

    public static String getPaymentToken() {
        return paymentToken;
    }

    public static void addBasketTicket(ContentNode basketTicket) {
        basketTickets.add(basketTicket);
    }

    public static void clearBasketTickets() {
        basketTickets.clear();
    }

    public static void clearHistoryTickets() {
        historyTickets.clear();
    }

    public static void clearExpiredTickets() {
        expiredTickets.clear();
    }

    public static String getValue(String key) {
        return formControlValues.containsKey(key) ? formControlValues.get(key) : "";
    }

    // The value of the form control the user changed last
    public static String getFormControlValueWithFocus() {
        return getValue(focusedControl);
    }

    public static void setQueryDate(String queryDate) {
        AppState.queryDate = queryDate;
    }

    public static void setStartNode(String startNode) {
        AppState.startNode = startNode;
    }

    public enum ThemeMode {
        DARK,
        LIGHT
    }
}
