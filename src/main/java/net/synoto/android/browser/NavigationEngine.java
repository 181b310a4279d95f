/*
 * Turns node ids, scanned values and control events into HTTP requests against the host root URL
 * resource, parses each response into a list of ContentNode objects and picks the next screen from
 * it. navigateToNode resolves a stored node into request parameters and hands them to loadNode.
 * loadNode picks an endpoint by the InitType parameter, and its callback runs handleResponse and
 * then processRootNodeType. handleResponse fills the shared fields nodeList, currentNode and
 * currentNodeId, then applies the root node's ClientAction tags, so it must run before
 * processRootNodeType or any check of those fields. targetUrl and requestParams record the last
 * request, so a response that demands authentication can be saved in AppState and replayed by
 * handleLoginSuccess once login succeeds.
 */
package net.synoto.android.browser;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.synoto.android.BaseActivity;
import net.synoto.android.SplashActivity;
import net.synoto.android.model.ContentNode;
import net.synoto.android.model.NodeTree;
import net.synoto.android.model.Triple;
import net.synoto.android.network.NetworkUtils;
import net.synoto.android.network.NodeParser;
import net.synoto.android.network.RequestSender;
import net.synoto.android.network.ResponseCallback;
import net.synoto.android.payment.GooglePayPickerActivity;
import net.synoto.android.payment.VZeroPickerActivity;
import net.synoto.android.payment.WebPaymentActivity;
import net.synoto.android.render.BrowserActivity;
import net.synoto.android.render.NodeActivity;
import net.synoto.android.render.TicketMainActivity;
import net.synoto.android.singletons.ApiClientHolder;
import net.synoto.android.singletons.AppContextHolder;
import net.synoto.android.singletons.MenuRegistryHolder;
import net.synoto.android.singletons.NodeStoreHolder;
import net.synoto.android.singletons.SessionHolder;
import net.synoto.android.state.AppState;
import net.synoto.android.voucher.DateUtils;
import net.synoto.android.voucher.NodeListUtils;
import net.synoto.android.voucher.TextFormatter;
import net.synoto.android.voucher.VoucherUtils;

import timber.log.Timber;

import org.json.JSONObject;

import uk.co.aircoach.mobile.R;

public class NavigationEngine {

    /**
     * Intent extra key for the tab TicketMainActivity opens on; navigateToNode puts "active",
     * "available" or "expired" under it.
     */
    private String tabExtraKey = "DEFAULT_TAB";
    /**
     * Nodes parsed from the latest response, replaced by every handleResponse call and null until
     * the first one; replaceRootActivity and processRootNodeType save it to the node store, and
     * the voucher branch of processRootNodeType removes nodes from it in place.
     */
    private ArrayList<ContentNode> nodeList;
    /**
     * First node of the latest non-empty response, and the node whose type processRootNodeType
     * switches on; replaceRootActivity replaces it with the root found in nodeList.
     */
    private ContentNode currentNode;
    /**
     * Activity used to start intents and show progress; several methods cast it to Activity or
     * BrowserActivity. Back navigation in processClientActions and the finishing-activity check in
     * processRootNodeType can point it at another activity from AppState's stack.
     */
    private Context context;
    /**
     * Id of currentNode; processRootNodeType does nothing while this is still empty, before any
     * non-empty response.
     */
    private String currentNodeId = "";
    /**
     * Full URL of the last request built here. It is saved as AppState's pending URL when
     * authentication is required. While both it and the pending URL are non-empty, the request
     * builders resend the pending URL instead of building their own.
     */
    private String targetUrl = "";
    /**
     * Parameters that go with targetUrl and are saved alongside it for replay; set to null for
     * requests sent without parameters, so a replay of those sends null too.
     */
    private Map<String, String> requestParams = new HashMap<>();
    /**
     * Set by the ClientAction.Navigate.LogoutUser tag; the next BrowserActivity intent built here
     * gets force_logout and RootActivity extras and clears the task, and the flag is reset at that
     * point.
     */
    private boolean logoutPending = false;
    /**
     * True after a response whose first node id is login_root or login_signup; only a Root or
     * Query load in loadNode clears it. processRootNodeType then adds FLAG_ACTIVITY_NEW_TASK to
     * the browser intent.
     */
    private boolean loginRoot = false;
    /**
     * Single sender for every request this engine makes; each callback passed to it updates the
     * shared fields above.
     */
    private RequestSender httpClient = new RequestSender();


    /**
     * Most paths cast this context to Activity or BrowserActivity, so an activity is expected
     * here; showProgress does nothing for other context types.
     */
    public NavigationEngine(Context context) {

        this.context = context;
    }

    /**
     * Runs when a Node.Internal.User response arrives. It replays the request that was cut off by
     * an authentication demand, then either opens the ticket wallet or closes the non-root browser
     * screen.
     */
    private void handleLoginSuccess(){

        // A non-empty pending URL means a request was held back when the server answered
        // Node.Internal.AuthenticationRequiredError.
        if (!AppState.getPendingRequestUrl().isEmpty()){

            ResponseCallback listener = new ResponseCallback() {

                @Override
                public void onSuccess(String response) {
                    // The callback that loadNode, fetchVouchers, refreshNode or login stored for
                    // the interrupted request gets the replayed response first, then is cleared so
                    // it fires only once.
                    if (AppState.getLastRequestCallback() !=null){
                        AppState.getLastRequestCallback().onSuccess(response);
                        AppState.setLastRequestCallback(null);
                    }

                    // Overwrites nodeList and currentNode with the replayed response, so the
                    // checks below look at that response and not at the user node.
                    handleResponse(response);

                    Intent nextIntent = new Intent(context, BrowserActivity.class);

                    // A logout raised by the replayed response's own tags wins over every other
                    // navigation, and the task is restarted from a fresh browser screen.
                    if (logoutPending) {

                        logoutPending = false;

                        nextIntent = BrowserIntents.createBrowserIntent(context);
                        nextIntent.putExtra("force_logout",true);
                        nextIntent.putExtra("RootActivity",true);
                        nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        nextIntent.putExtra("NodeID", currentNodeId);
                        context.startActivity(nextIntent);
                        return;
                    }

                    // With ReplaceRoot "1" the browser opens as a new root over a cleared task.
                    // Nodes are not saved in this branch because processClientActions already ran
                    // replaceRootActivity, which saves them.
                    if (currentNode.hasTag("ClientAction.Navigate.ReplaceRoot")){
                        String replaceRootValue = currentNode.getTagValue("ClientAction.Navigate.ReplaceRoot");
                        if (!replaceRootValue.isEmpty()&& replaceRootValue.equalsIgnoreCase("1")){
                            Timber.d("Replacing Root node on login");
                            nextIntent.putExtra("RootActivity", true);
                            nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        }

                    } else {
                        NodeStoreHolder.getInstance().saveNodes(nodeList, false);
                    }

                    // Responses whose first node type contains "Error" (for example
                    // Node.Internal.Error) or is a SimpleResponse do not open a browser screen.
                    if (nodeList != null && !nodeList.isEmpty()) {
                        if (!nodeList.get(0).getType().contains("Error") && !nodeList.get(0).getType().contains("Node.Internal.SimpleResponse")) {

                            nextIntent.putExtra("NodeID", currentNodeId);
                            nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(nextIntent);
                        }
                    }
                }

                @Override
                public void onError(String response) {

                    // On failure only the progress is hidden and the stored callback gets the
                    // error; the pending URL is still cleared below.
                    showProgress(context, false, null);
                    if (AppState.getLastRequestCallback() !=null){
                        AppState.getLastRequestCallback().onError(response);
                        AppState.setLastRequestCallback(null);
                    }

                    Timber.e("Error response in sending previous message. %s",response);
                }
            };

            // The request goes out with the saved parameters, which are null if the held request
            // had none.
            Timber.d("Sending previous stored message");
            httpClient.sendRequest(AppState.getPendingRequestUrl(), listener, AppState.getPendingRequestParams());
            showProgress(context, true, "");

            // Clearing it lets loadNode and fetchUrl, which reuse a non-empty pending URL, build
            // their own URLs again.
            AppState.setPendingRequestUrl("");
        }


        // The wallet flag comes from login's first argument. Vouchers are only fetched when an
        // AuthHeader is stored, and the cast assumes the context is a BrowserActivity.
        if (AppState.isOpenWalletAfterLogin()) {

            // fetchVouchers runs from the last sync time and reuses the ticket listener stored by
            // the earlier request.
            if (!ApiClientHolder.getInstance().getString("AuthHeader").isEmpty()) {

                fetchVouchers(AppState.getLastSync(),  AppState.getTicketListener(), false);
            }

            Toast.makeText(context, MenuRegistryHolder.getInstance().getText("YouHaveBeenLoggedIn"), Toast.LENGTH_SHORT).show();

            ((BrowserActivity)context).finish();
            Intent intent = new Intent(context, TicketMainActivity.class);

            context.startActivity(intent);

        } else {

            Toast.makeText(context, MenuRegistryHolder.getInstance().getText("YouHaveBeenLoggedIn"), Toast.LENGTH_SHORT).show();

            // Without the wallet flag, the login screen closes unless it is the root browser
            // screen, which would leave the task empty.
            if (context instanceof BrowserActivity &&  !((BrowserActivity)context).isRootScreen()) {

                    ((BrowserActivity)context).finish();

            }
        }

    }

    /**
     * Only BrowserActivity and TicketMainActivity have a progress indicator; any other context is
     * ignored, so calls from a plain or application context have no effect.
     */
    private void showProgress(Context context, boolean show, String message) {


        if (context instanceof  BrowserActivity) {
            ((BrowserActivity)context).showProgress(show,message);
        } else if (context instanceof TicketMainActivity){
            ((TicketMainActivity)context).showProgress(show,message);
        }

    }

    private void fetchUrl(String url, ResponseCallback listener){

        String targetUri ;
        String resultString = "";
        if (url.contains("?")) {
            String[] tokens = url.split("\\?");
            targetUri = tokens[0].substring("part://".length(),tokens[0].length()).replace('.','/');
            resultString = "?"+tokens[1];
            targetUri += resultString;
        } else {
            targetUri = url.substring("part://".length(),url.length()).replace('.','/');
        }

        String requestUrl ="";
        // When a request is waiting for replay and targetUrl is set, the pending URL is sent
        // instead of the converted part URI.
        if (!AppState.getPendingRequestUrl().isEmpty() && !targetUrl.isEmpty())  {
            requestUrl = AppState.getPendingRequestUrl();
        } else {
            targetUrl  = context.getResources().getString(R.string.target_host_root_url)+targetUri ;
            // Null params record this as a request without parameters in case it has to be
            // replayed after login.
            this.requestParams = null;
            requestUrl = targetUrl;
        }
        httpClient.sendRequest(requestUrl, listener);
    }
    /**
     * Applies the ClientAction tags of the first response node. Every tag present is handled, in
     * the order of the blocks below, so Navigate.Back has already switched context before later
     * actions start activities or finish screens. Nodes without tags are skipped entirely.
     */
    private void processClientActions(ContentNode rootNode){

        if (!rootNode.hasTags()) {
            return;
        }

        if (rootNode.hasTag("ClientAction.Navigate.Back.ToID")) {

            Timber.d("Processing ClientAction.Navigate.Back.ToID complete");
        }

        // The tag value is the number of screens to go back; a non-numeric value makes
        // Integer.valueOf throw.
        if (rootNode.hasTag("ClientAction.Navigate.Back")) {

            // Pop stack
            int backNodes = Integer.valueOf(rootNode.getTagValue("ClientAction.Navigate.Back"));


            // A copy is walked so that polling does not change AppState's stack. The loop always
            // leaves at least one entry and stops once backNodes screens have been counted.
            ArrayDeque<Activity> totalStackList = AppState.getActivityStack().clone();
            int counter = 0;
            Activity currentActivity = null;
            // Finish activities from the top of the stack, counting node activities without finishing them,
            // and stop at a root BrowserActivity.
            while (totalStackList.size() > 1 && counter < backNodes) {

                currentActivity = totalStackList.pollFirst();
                if (currentActivity != null){
                    // Worked case with back 2 and the deque holding [NodeActivity, non-root
                    // BrowserActivity, root BrowserActivity]: the first is counted (1), the second
                    // is finished (2), and the loop ends with the root left in the copy.
                    if (currentActivity instanceof NodeActivity) {
                        counter++;
                    } else {
                        // Any activity that is not one of the listed classes is cast to
                        // BrowserActivity, so another type on the stack would throw
                        // ClassCastException.
                        if((currentActivity instanceof TicketMainActivity || currentActivity instanceof VZeroPickerActivity || currentActivity instanceof GooglePayPickerActivity) || !((BrowserActivity)currentActivity).isRootScreen()){
                            currentActivity.finish();
                            counter++;
                        } else {
                            // Root BrowserActivity reached: it becomes the current context
                            context = currentActivity;
                            Timber.d("Activity Context changed");
                            break;
                        }

                    }
                }
            }
            // Context ends up as the front entry left in the copy, or as the last polled activity
            // when the copy is empty. After a break on the root, the root has already been polled,
            // so the entry under it is used if there is one.
            if (totalStackList.size() > 0 ) {
                currentActivity = totalStackList.peekFirst();
            }
            if (currentActivity != null) {
                context = currentActivity;
            }


            Timber.d("Processing ClientAction.Navigate.Back complete :  %d",backNodes );
        }

        // Only the first bucket whose id matches, ignoring case, is emptied; the list is then
        // written back to AppState.
        if (rootNode.hasTag("ClientAction.Bucket.Clear")){

            String bucketId = rootNode.getTagValue("ClientAction.Bucket.Clear");

            ArrayList<NodeTree> ticketList = AppState.getTicketItems();

            for (NodeTree nodeTree: ticketList) {
                if (nodeTree.getId().equalsIgnoreCase(bucketId)) {
                    // empty the matching bucket
                    nodeTree.clear();
                    break;
                }
            }
            AppState.setTicketItems(ticketList);
            Timber.d("Processing ClientAction.Bucket.Clear complete");
        }

        if (rootNode.hasTag("ClientAction.Bucket.removeItem")){

            rootNode.getTagValue("ClientAction.Bucket.removeItem");
            Timber.d("Processing ClientAction.Bucket.removeItem complete");

        }

        // Any value that contains the digit 1, such as "1" or "10", clears every stored form
        // control value.
        if (rootNode.hasTag("ClientAction.Forms.ClearCache")){

            String action = rootNode.getTagValue("ClientAction.Forms.ClearCache");

            if (action.equalsIgnoreCase("1") || action.contains("1")) {
                AppState.clearFormControlValues();
            }

            Timber.d("Processing ClientAction.Forms.ClearCache complete");
        }


        // Carriage returns, line feeds and every backslash are removed before parsing, so escaped
        // quotes become plain quotes. The stripped text is what gets stored. "desc" and "type"
        // default to empty, and a parse failure is logged with no wallet item added.
        if (rootNode.hasTag("ClientAction.Wallet.Add")){

            String optional = "";
            String stringJSON = rootNode.getTagValue("ClientAction.Wallet.Add");
            stringJSON = stringJSON.replace("\r","");
            stringJSON = stringJSON.replace("\n","");
            stringJSON = stringJSON.replace("\\","");

            try {
                JSONObject jObject = new JSONObject(stringJSON);
                String value = "";
                if (jObject.has("desc")) {
                    value = jObject.getString("desc");
                }
                if (jObject.has("type")) {
                    optional = jObject.getString("type");
                }
                long result = SessionHolder.getInstance().addWalletItem(value,optional,stringJSON);
                Timber.d("AddWalletItem result %d",result);
            } catch (Exception e ) {
                Timber.e("Exception with Json: %s",e.getLocalizedMessage());
            }

            Timber.d("Processing ClientAction.Wallet.Add complete");

        }

        // The tag value is the id of the wallet item to delete; the result of deleteWalletItem is
        // only logged.
        if (rootNode.hasTag("ClientAction.Wallet.Remove")){

            String nodeId = rootNode.getTagValue("ClientAction.Wallet.Remove");
            long result = SessionHolder.getInstance().deleteWalletItem(nodeId);
            Timber.d("DeleteWalletItem result %d",result);

            Timber.d("Processing ClientAction.Wallet.Remove complete");
        }

        // replaceRootActivity clears the node store and resyncs vouchers from the epoch before
        // saving this response.
        if (rootNode.hasTag("ClientAction.Navigate.ReplaceRoot")) {

            replaceRootActivity();
            Timber.d("Processing ClientAction.Navigate.ReplaceRoot complete");
        }

        if (rootNode.hasTag("ClientAction.View.Refresh")) {
        }

        // The current screen is closed; the cast assumes context is a BrowserActivity.
        if (rootNode.hasTag("ClientAction.View.Replace")) {
            ((BrowserActivity)context).finish();

        }

        // The value is a pipe-separated id list, for example "a|b" expires nodes a and b. Only the
        // whole string is trimmed, so spaces around a pipe stay in the ids.
        if (rootNode.hasTag("ClientAction.Nodes.ForceExpiry")){
            String action = rootNode.getTagValue("ClientAction.Nodes.ForceExpiry");
            action = action.trim();
            String[] nodes = action.split("\\|");
            for (String nodeId :nodes){
                NodeStoreHolder.getInstance().expireNode(nodeId);
            }
            Timber.d("Processing ClientAction.Nodes.ForceExpiry complete");
        }

        // The whole response is saved as tickets, with the same true flag that processRootNodeType
        // passes for query results.
        if (rootNode.hasTag("ClientAction.Tickets.Update")){
            NodeStoreHolder.getInstance().saveTickets(nodeList,true);
        }

        // Each pipe-separated id is looked up in the node store and handed to
        // VoucherUtils.activateTicket with the true flag and an empty extras map.
        if (rootNode.hasTag("ClientAction.Tickets.ForceExpiry")){
            String action = rootNode.getTagValue("ClientAction.Tickets.ForceExpiry");
            String[] nodes = action.split("\\|");
            for (String nodeId :nodes){
                HashMap<String,String> renderExtras = new HashMap<>();
                ContentNode expireNode = NodeStoreHolder.getInstance().getNode(nodeId);
                Timber.d("Expire Voucher ID : %s",nodeId);
                VoucherUtils.activateTicket(context,expireNode,renderExtras,true);
            }
        }

        // Logout only happens when the current context is a BrowserActivity.
        if (rootNode.hasTag("ClientAction.Session.Reset")){

            if (context instanceof BrowserActivity) {
                ((BrowserActivity)context).logout();
            }
        }

        if (rootNode.hasTag("ClientAction.Session.ResetVouchers")){
        }

        if (rootNode.hasTag("ClientAction.Session.ExpireVouchers")){
        }

        // logoutPending is set before replaceRootActivity so that the next browser intent built
        // after this response carries force_logout and clears the task.
        if (rootNode.hasTag("ClientAction.Navigate.LogoutUser")){

            logoutPending = true;
            AppState.clearFormControlValues();
            replaceRootActivity();
        }

        if (rootNode.hasTag("ClientAction.Controls.ReEnableControl")){
        }

        // ClientAction.ShowTicketUnlockRequest
        if (rootNode.hasTag("ClientAction.ShowTicketUnlockRequest")){

            // "1", ignoring case, turns the unlock request on; any other value turns it off.
            String action = rootNode.getTagValue("ClientAction.ShowTicketUnlockRequest");
            if (action.equalsIgnoreCase("1")) {
                AppState.setShowTicketUnlockRequest(true);
            }
            else {
                AppState.setShowTicketUnlockRequest(false);
            }
        }


        //New dynamic tags
        for (Triple triple : rootNode.getTags()){

            // For example "ClientAction.Bucket.Populate.B1" targets bucket "B1", and its value is
            // parsed as a node list. Only Node.Orderable.Purchaseable nodes are added, once each,
            // to every bucket whose id matches exactly (case-sensitive, unlike Bucket.Clear). If
            // none matches, a new "Populated" bucket is appended.
            if (triple.getSecond().startsWith("ClientAction.Bucket.Populate")){
              String tag =triple.getSecond();
              String bucketId = tag.substring(tag.lastIndexOf('.')+1);
              Timber.d("Identified Bucket Id: %s",bucketId);
              String nodes = triple.getThird();
                Timber.d("Tag value of bucket id is: %s",nodes);
              List<ContentNode> parsedNodes = NodeParser.parseNodes(nodes);
              ArrayList<NodeTree> ticketList = AppState.getTicketItems();
              boolean exists = false;
              for (NodeTree nodeTree : ticketList){
                  if (nodeTree.getId().equals(bucketId)){
                      exists = true;
                      for (ContentNode contentNode: parsedNodes) {

                          if (contentNode.getType().equals("Node.Orderable.Purchaseable")) {
                              nodeTree.addClones(contentNode,1);
                          }
                      }
                  }
              }

              if (!exists){
                  NodeTree newPopulation = new NodeTree("Populated",bucketId);
                  for (ContentNode contentNode: parsedNodes) {

                      if (contentNode.getType().equals("Node.Orderable.Purchaseable")) {
                          newPopulation.addClones(contentNode,1);
                      }
                  }
                  ticketList.add(newPopulation);
              }
                Timber.d("Updating bucket list");
              AppState.setTicketItems(ticketList);


            } else if (triple.getSecond().startsWith("ClientAction.Forms.SetValue")){

                String tag =triple.getSecond();
                String valueName = tag.substring(tag.lastIndexOf('.')+1);
                String valueContent = triple.getThird();
                AppState.putFormControlValue(valueName, valueContent);

            } else if (triple.getSecond().startsWith("ClientAction.Controls.ReEnableControl")){
                // The id comes from the tag named exactly ClientAction.Controls.ReEnableControl,
                // not from this triple's value, and is added to AppState's warnings.
                String nodeId =  rootNode.getTagValue("ClientAction.Controls.ReEnableControl");
                AppState.getWarnings().add(nodeId);
            }
        }

    }

    /**
     * Chooses what the UI does with the latest response, based on currentNode's type: show errors
     * or messages, start login, finish login, follow a link, open a payment picker, share content,
     * show vouchers, or open or update a browser screen. It must run after handleResponse, since
     * it reads the fields that method sets.
     */
    private void processRootNodeType() {

        Timber.d("processRootNodeType : starting the process the root node");

        // The first Node.QueryResult in the response, matched ignoring case, marks a voucher or
        // ticket result handled further down; it stays null when the response has none.
        ContentNode rootNode = findNodeByType("Node.QueryResult");

        if (currentNodeId.isEmpty()){
            return;
        }

        Timber.d("processRootNodeType : %s", currentNode.getType());

        // The error text is the node name, formatted by TextFormatter; OK only hides the progress,
        // and nothing is saved.
        if (currentNode.getType().equalsIgnoreCase("Node.Internal.Error")){

            AlertDialog dialog = new AlertDialog.Builder(context).create();
            dialog.setTitle(MenuRegistryHolder.getInstance().getText("Sorry"));
            dialog.setMessage(TextFormatter.format(currentNode.getName()));
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, MenuRegistryHolder.getInstance().getText("OK"), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showProgress(context, false, "");
                }
            });
            dialog.show();
            return;

        } else if (currentNode.getType().equalsIgnoreCase("Node.Internal.SimpleResponse")) {

            // Session.Reset or DisplayAsToast "1" shows the name as a short toast, and a name
            // containing "been claimed" also closes the current activity. All other simple
            // responses get a dialog.
            if (currentNode.hasTag("ClientAction.Session.Reset") || (currentNode.hasTag("DisplayAsToast") && currentNode.getTagValue("DisplayAsToast").equalsIgnoreCase("1"))) {
				if (!currentNode.getName().isEmpty()) {

					Toast.makeText(context, currentNode.getName(), Toast.LENGTH_SHORT).show();
					showProgress(context, false, "");
				}
                if (currentNode.getName().contains("been claimed")) {
					((Activity) context).finish();
                }

            } else {
                AlertDialog dialog = new AlertDialog.Builder(context).create();
                dialog.setTitle(MenuRegistryHolder.getInstance().getText("Information"));
                dialog.setMessage(TextFormatter.format(currentNode.getName()));
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, MenuRegistryHolder.getInstance().getText("OK"), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK on a message whose children are query results restarts the app at
                        // SplashActivity over a cleared task. On the splash screen itself it opens
                        // the stored BrandContent node as the root browser screen.
                        if (currentNode.getCommonChildType().equalsIgnoreCase("Node.QueryResult")){
                            Intent intent = new Intent(context, SplashActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(intent);
                            ((Activity)context).finish();

                        } else if (context instanceof SplashActivity){

                            ((Activity) context).finish();
                            String rootNodeId = ApiClientHolder.getInstance().getString("BrandContent");
                            Intent intent1 = new Intent(context, BrowserActivity.class);
                            intent1.putExtra("NodeID", rootNodeId);
                            intent1.putExtra("RootActivity", true);

                            context.startActivity(intent1);
                        }
                        else {
                            showProgress(context, false, "");
                        }
                    }
                });
                dialog.show();
                return;
            }

        } else if (currentNode.getType().equalsIgnoreCase("Node.Internal.AuthenticationRequiredError")) {

            // The request that was refused is saved with its parameters so handleLoginSuccess can
            // replay it. The wallet flag is forced off, so login below is called with false.
            AppState.setPendingRequestUrl(targetUrl);
            AppState.setPendingRequestParams(requestParams);
            AppState.setOpenWalletAfterLogin(false);
            login(AppState.isOpenWalletAfterLogin(), AppState.getTicketListener());

            return;

        } else if (currentNode.getType().equalsIgnoreCase("Node.Internal.User")){

            // Node.Internal.User is the answer to a successful login. After the replay, vouchers
            // are fetched with a separate engine bound to the application context, so that
            // response fills that engine's fields and not this one's.
            AppState.setOffline(true);
            handleLoginSuccess();

            NavigationEngine navigationEngine = new NavigationEngine(AppContextHolder.getContext());
            navigationEngine.fetchVouchers(AppState.getLastSync(), null, true);

            return;

        } else if (currentNode.getType().equalsIgnoreCase("Node.Link")){

            // Nodes are saved so navigateToNode can find the link node by id and resolve its URI.
            NodeStoreHolder.getInstance().saveNodes(nodeList, true);

            navigateToNode(currentNodeId);
            return;
        } else {

            // Both picker types save the response first and open their picker activity with the
            // control node's id.
            if (currentNode.getType().equalsIgnoreCase("Node.FormControls.PayWithGooglePicker")) {

                NodeStoreHolder.getInstance().saveNodes(nodeList, false);
                Intent intent = new Intent(context, GooglePayPickerActivity.class);
                intent.putExtra("NodeID", currentNode.getId());
                context.startActivity(intent);
                return;

            } else  if (currentNode.getType().equalsIgnoreCase("Node.FormControls.VZeroPicker")) {

                NodeStoreHolder.getInstance().saveNodes(nodeList, false);
                Intent intent = new Intent(context, VZeroPickerActivity.class);
                intent.putExtra("NodeID", currentNode.getId());
                context.startActivity(intent);
                return;
            }

            // Check for share intent
            if (currentNode.hasTag("ContentShareable")){

                if (currentNode.getTagValue("ContentShareable").equalsIgnoreCase("1")) {

                    Intent sendIntent = new Intent();
                    ArrayList<ContentNode> nodes = NodeListUtils.findChildren(currentNodeId, nodeList);
                    if (nodes.size() > 0) {
                        sendIntent.putExtra(Intent.EXTRA_TEXT, nodes.get(0).getUri());
                        sendIntent.setType("text/plain");
                        sendIntent.setAction(Intent.ACTION_SEND);
                    }

                    context.startActivity(Intent.createChooser(sendIntent, MenuRegistryHolder.getInstance().getText("SendTo")));

                    AppState.setOffline(true);
                }
                return;
            }

            // A query result is a ticket response. Tickets are saved and auto-activated, and a
            // non-empty prompt from auto-activation is shown as a long toast and makes the wallet
            // view open as active.
            if (rootNode != null) {

                NodeStoreHolder.getInstance().saveTickets(nodeList, true);

                String promptString = VoucherUtils.autoActivateTickets();
                boolean promptUserControl = false;
                if (!promptString.isEmpty()) {
                    promptUserControl = true;
                    Toast.makeText(AppContextHolder.getContext(), promptString, Toast.LENGTH_LONG).show();
                }

                rootNode.setParentId("");
                // Only voucher results open a screen; for other child types nothing is started.
                // The loop walks a copy so nodes can be removed from nodeList without a
                // ConcurrentModificationException, and every node that lists the result among its
                // ancestors is dropped before the rest is saved.
                if (rootNode.getCommonChildType().equalsIgnoreCase("Node.Voucher")) {

                    ArrayList<ContentNode> cleanedupNodeList = new ArrayList<>(nodeList);

                    for (ContentNode node : cleanedupNodeList) {

                        if (node.getAncestorIds().contains(rootNode.getId())) {
                            nodeList.remove(node);
                        }
                    }

                    NodeStoreHolder.getInstance().saveNodes(nodeList, true);

                    Timber.i("BrowserTotalNum : %s", String.valueOf(AppState.getActivityStack().size()));

                    Intent newIntent = new Intent(context, BrowserActivity.class);
                    newIntent.putExtra("NodeID", currentNodeId);

                    // Add extra to bundle if we need to display the ticket wallet view automatically
                    newIntent.putExtra("TicketWalletViewOption", true);

                    // Add extra for Ticket View Active
                    if (promptUserControl) {
                        newIntent.putExtra("TicketWalletViewActive", true);
                    }

                    // Start as a new root when the response replaces the root
                    String replaceRootValue = NodeListUtils.findRootNode(nodeList).getTagValue("ClientAction.Navigate.ReplaceRoot");
                    if (!replaceRootValue.isEmpty() && replaceRootValue.equalsIgnoreCase("1")) {
                        newIntent.putExtra("RootActivity", true);
                        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }

                    // A pending logout overrides the flags set above and is consumed here.
                    if (logoutPending) {
                        logoutPending = false;
                        newIntent.putExtra("force_logout",true);
                        newIntent.putExtra("RootActivity",true);
                        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }

                    context.startActivity(newIntent);

                    return;
                }

            } else {

                // Responses without a query result are saved as plain nodes before the screen is
                // chosen.
                NodeStoreHolder.getInstance().saveNodes(nodeList, false);

                // A SimpleRequest answer is shown in the current BrowserActivity or NodeActivity;
                // any other context drops it without displaying.
                if (currentNode.getType().equalsIgnoreCase("Node.Internal.SimpleRequest")) {
                    BaseActivity baseActivity;
                    if (context instanceof BrowserActivity) {
                        baseActivity = (BrowserActivity) context;
                    } else if (context instanceof NodeActivity){
                        baseActivity = (NodeActivity) context;
                    } else {
                        return;
                    }

                    baseActivity.displayNodes(nodeList);
                } else {

                    // The node is read back from the store after the save above, and ShowInParent
                    // "bottom" shows it inside the current browser screen instead of a new one; a
                    // failed cast is only logged.
                    ContentNode dBnode = NodeStoreHolder.getInstance().getNode(currentNodeId);

                    String showingInParent = dBnode.getTagValue("Style.Page.ShowInParent");

                    if (showingInParent.equalsIgnoreCase("bottom")){

                        try {
                            BrowserActivity browserActivity = (BrowserActivity) context;
                            browserActivity.navigateTo(currentNodeId);
                        } catch (Exception e) {
                            Timber.e("Exception casting to browserActivity: %s",e.getLocalizedMessage());
                        }
                    } else {
                        Timber.d("processRootNodeType: Need to start a BrowserActivity for root node %s", currentNodeId);
                        if (context != null) {
                            Intent intent = new Intent(context, BrowserActivity.class);
                            intent.putExtra("NodeID", currentNodeId);

                            ContentNode theNode = NodeStoreHolder.getInstance().findRootNode(nodeList);
                            String replaceRootValue = theNode.getTagValue("ClientAction.Navigate.ReplaceRoot");
                            String rootContentValue = theNode.getTagValue("isRootContent");

                            // && binds tighter than ||, so ReplaceRoot "1" or isRootContent "1" on
                            // the root node each start the screen as a new root over a cleared
                            // task.
                            if (!replaceRootValue.isEmpty() && replaceRootValue.equalsIgnoreCase("1") || (!rootContentValue.isEmpty() && rootContentValue.equalsIgnoreCase("1"))) {
                                intent.putExtra("RootActivity", true);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            }
                            // A pending logout wins over the login-root case, which only adds
                            // FLAG_ACTIVITY_NEW_TASK.
                            if (logoutPending) {
                                logoutPending = false;
                                intent.putExtra("force_logout", true);
                                intent.putExtra("RootActivity", true);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            } else if (loginRoot) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }

                            Timber.d("processRootNodeType: Starting the activity in ");

                            // pollFirst takes the activity off AppState's own stack, not a copy,
                            // and makes it the new context.
                            if (((Activity) context).isFinishing() || ((Activity) context).isDestroyed()) {
                                Timber.d("Activity context lost try to use the next one");
                                Activity nextActivity = AppState.getActivityStack().pollFirst();
                                context = nextActivity;
                            }
                            context.startActivity(intent);

                        } else {
                            Timber.d("processRootNodeType : mContext is null");
                        }
                    }
                }
            }
        }

    }

    /**
     * Parses the body and, when it holds any nodes, makes the first one current and applies its
     * client actions. An empty parse still replaces nodeList, but leaves currentNode and
     * currentNodeId from the previous response.
     */
    private void handleResponse (String response) {

        Timber.d("onSuccessResponse: Received for the httpVolley");


        nodeList = NodeParser.parseNodes(response);

        if (!nodeList.isEmpty()) {

            ContentNode n = nodeList.get(0);

            // loginRoot is only ever set here; loadNode clears it again for Root and Query loads.
            if (n.getId().equalsIgnoreCase("login_root") || n.getId().equalsIgnoreCase("login_signup")){

                loginRoot = true;
            }

            currentNode = n;
            currentNodeId = currentNode.getId();

            processClientActions(n);
        }
    }

    private void prepareRequestUrl(ContentNode currentNode, Map<String, String> initParams) {

        String requestUrl = null;
        if (!currentNode.getTargetUri().isEmpty()) {
            requestUrl = currentNode.getTargetUri().substring("part://".length());
            requestUrl = requestUrl.replaceAll("\\.", "/");
        } else if (!currentNode.getAliasUri().isEmpty()) {
            requestUrl = currentNode.getAliasUri().replace("part://", "");
        }

        targetUrl = context.getResources().getString(R.string.target_host_root_url) + requestUrl;

        requestParams = initParams;
    }

    /**
     * Returns the first node whose type matches, ignoring case, or null when there is no list or
     * no match.
     */
    private ContentNode findNodeByType(String type) {
        if (nodeList != null && nodeList.size() > 0) {
            for (ContentNode node : nodeList) {
                if (node.getType().equalsIgnoreCase(type)) {
                    return node;
                }
            }
        }
        return null;
    }
    /**
     * Starts over from this response's root node: the node store is cleared, the last sync is
     * reset to the epoch and every voucher is fetched again. The response is then saved and the
     * root id becomes the BrandContent node used for later root screens.
     */
    private void replaceRootActivity() {

        currentNode = NodeListUtils.findRootNode(nodeList);

        NodeStoreHolder.getInstance().clear();
        Timber.d("Clearing the activity stack");

        Timber.d("replaceRootActivity: GlobalActivity stack count Start: %d", AppState.getActivityStack().size());

        AppState.getActivityStack();

        Timber.d("replaceRootActivity: GlobalActivity stack count End: %d",AppState.getActivityStack().size());

        // Date(0) is the epoch, so the following FetchVouchers request asks for all vouchers from
        // the start.
        AppState.setLastSync(new Date(0));

        fetchVouchers(AppState.getLastSync(), null, false);

        // Saving after clear() leaves only this response's nodes in the store; the voucher
        // callback saves tickets later, when its response arrives.
        NodeStoreHolder.getInstance().saveNodes(nodeList, true);

        ApiClientHolder.getInstance().putString("BrandContent", currentNode.getId());
    }

    /**
     * Opens whatever a stored node points at. In-app schemes open wallet tabs or close the screen.
     * Web links open externally or in the payment screen. Other schemes go to any app that handles
     * them. Anything left becomes a Query or Alias load through loadNode. An unknown id only logs
     * an error.
     */
    public void navigateToNode (final String nodeId) {
        Map<String, String> initParams;

        initParams = new HashMap<>();

        ContentNode nodeObj = NodeStoreHolder.getInstance().getNode(nodeId);

        if (nodeObj == null) {
            Timber.e("Failed to fetch Node Object with ID: " + nodeId);
            return;
        }

        String url = "";
        String targetUri = "";

        // resolve the url or the target uri from the node type
        if (nodeObj.getType().equalsIgnoreCase("Node.GeoTag")) {
            if (!nodeObj.getTags().isEmpty()) {
                url = nodeObj.getTagValue("ClickLinkUri");
            }

        } else if (nodeObj.getType().equalsIgnoreCase("Node.Link")) {
            url = nodeObj.getUri();
        } else if (nodeObj.getType().equalsIgnoreCase("Node.Media.Image")) {

            if (nodeObj.getUri().startsWith("part://")) {
                url = nodeObj.getLinkUri();
            } else {
                targetUri = nodeObj.getLinkUri();
            }
        } else if (nodeObj.getType().equalsIgnoreCase("Node.FormControls.Button") || nodeObj.getType().equalsIgnoreCase("Node.FormControls.VZeroPicker")
                || nodeObj.getType().equalsIgnoreCase("Node.FormControls.PayWithGooglePicker")) {

            // If the button is a link then load that target instead
            if (nodeObj.getUri().startsWith("part://")) {
                url = nodeObj.getTargetUri();
            } else {
                targetUri = nodeObj.getTargetUri();
            }

        } else if (nodeObj.getType().equalsIgnoreCase("Node") && nodeObj.hasTag("Node.Type")) {

            targetUri = nodeObj.getTagValue("Node.TargetUri");
        }


        // check the url for in-app navigation
        if (url.startsWith("vendor://") || url.startsWith("internal://") || url.startsWith("http://shortlink.example")) {
            String[] tokens = url.split("/");
            targetUri = tokens[tokens.length - 1];

            if (targetUri.equalsIgnoreCase("tickets")){

                Timber.e("NOT IMPLEMENTED. %s", url);

                return;

            } else if (targetUri.equalsIgnoreCase("tickets_activelist")) {

                // The wallet tabs open only when an AuthHeader is stored; otherwise the tap does
                // nothing.
                if (!ApiClientHolder.getInstance().getString("AuthHeader").isEmpty()) {

                    Intent intent = new Intent(context, TicketMainActivity.class);
                    intent.putExtra(tabExtraKey, "active");
                    context.startActivity(intent);
                }

                return;

            } else if (targetUri.equalsIgnoreCase("tickets_availablelist")) {

                if (!ApiClientHolder.getInstance().getString("AuthHeader").isEmpty()) {

                    Intent intent = new Intent(context, TicketMainActivity.class);
                    intent.putExtra(tabExtraKey, "available");
                    context.startActivity(intent);
                }

                return;

            } else if (targetUri.equalsIgnoreCase("tickets_expiredlist")) {

                if (!ApiClientHolder.getInstance().getString("AuthHeader").isEmpty()) {

                    Intent intent = new Intent(context, TicketMainActivity.class);
                    intent.putExtra(tabExtraKey, "expired");
                    context.startActivity(intent);
                }
                return;

            } else if (targetUri.startsWith("back?id=")){

                ((BrowserActivity)context).finish();
                return;

            } else if (targetUri.equalsIgnoreCase("back")){

                Timber.e("NOT IMPLEMENTED. %s", url);

                return;

            } else if (targetUri.equalsIgnoreCase("home")) {

                Timber.e("NOT IMPLEMENTED. %s", url);

                return;

            } else if (targetUri.equalsIgnoreCase("activetickets")) {
                Timber.e("NOT IMPLEMENTED. %s", url);

                return;

            }
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            // check to see if this is a link that needs to be handled externally
            if (nodeObj.hasTag("Link.HandleExternal") && nodeObj.getTagValue("Link.HandleExternal").equalsIgnoreCase("0")) {

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(nodeObj.getUri()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (nodeObj.hasTag("Link.JSRules")) {
                    final String rulesJson = nodeObj.getTagValue("Link.JSRules");
                    intent.putExtra("LinkJSRules", rulesJson);
                }
                context.startActivity(intent);
                return;
            }

            // payment links open in the in-app payment screen
            if (nodeObj.getUri().contains("deltictickit")) {
                Intent intent = new Intent(context, WebPaymentActivity.class);
                intent.putExtra("URL", nodeObj.getUri());
                intent.putExtra("PaymentRef", nodeObj.getTagValue("Payment.Ref"));
                ((Activity)context).startActivityForResult(intent,BrowserActivity.PAYMENT_REQUEST);
                return;
            }

            // otherwise open the browser
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(nodeObj.getUri()));
            context.startActivity(intent);
            return;
        } else if (!url.isEmpty()) {

            try {
                Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);
                intent.setData(Uri.parse(nodeObj.getUri()));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return;
            } catch (Exception e) {

                // The scheme could not be opened: fall back to the first "android" link among the child nodes


                try {

                    ArrayList<ContentNode> subNodes = NodeStoreHolder.getInstance().getChildren(nodeObj.getId());

                    ContentNode foundNode = null;

                    for (ContentNode subNode : subNodes) {
                        if (subNode.getType().equalsIgnoreCase("Node.Link") && subNode.getName().equalsIgnoreCase("android")) {
                            foundNode = subNode;
                            break;
                        }
                    }

                    if (foundNode != null) {
                        Intent intent = new Intent();
                        intent.setAction(android.content.Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(foundNode.getUri()));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        return;
                    }


                } catch (Exception linkException) {

                    Timber.e("Exception starting navigation: %s",linkException.getLocalizedMessage());

                }


            }
        }

        // With no other target the node queries itself by id.
        if (targetUri.isEmpty()) {
            targetUri = nodeObj.getId();
        }

        if (nodeObj.getAliasUri().isEmpty()) {

            // The query form is "//@ID='id'"; loadNode strips "//@ID=" and the quotes to get the
            // id back, so "abc" becomes "//@ID='abc'" and then "abc" again.
            initParams.put("InitType", "Query");
            initParams.put("Query", "//@ID='" + targetUri + "'");

            if (nodeObj.getType().equalsIgnoreCase("Node.Link")) {

                if (nodeObj.getUri().startsWith("part://")) {

                    initParams.put("InitType", "Query");
                    initParams.put("Query", nodeObj.getUri());

                }

                if (nodeObj.hasTag("Link.ProgressCaption")) {

                    initParams.put("ProgressCaption", nodeObj.getTagValue("ProgressCaption"));

                }

            } else if (nodeObj.getType().equalsIgnoreCase("Node.Media.Image")) {

                if (nodeObj.getUri().startsWith("part://")) {

                    initParams.put("InitType", "Query");

                    initParams.put("Query", nodeObj.getLinkUri());

                }


            } else if (nodeObj.getType().equalsIgnoreCase("Node.GeoTag")) {

                if (nodeObj.getUri().startsWith("part://")) {

                    initParams.put("InitType", "Query");
                    initParams.put("Query", url);

                }

                if (nodeObj.hasTag("Link.ProgressCaption")) {

                    initParams.put("ProgressCaption", nodeObj.getTagValue("ProgressCaption"));

                }

            }
        } else {
            // Nodes with an alias URI load through the Alias case, where prepareRequestUrl builds
            // the URL and these parameters are posted with it.
            initParams.put("InitType", "Alias");
            initParams.put("NodeIDToQuery", nodeObj.getId());
            initParams.put("contentType", "terms");

        }

        loadNode(nodeObj, initParams);
    }

    public void refreshNodeByUrl(String targetUri, final Callback listener) {

        String resultString = "";
        String refreshUrl;
        if (targetUri.contains("?")) {
            String[] tokens = targetUri.split("\\?");
            refreshUrl = tokens[0].substring("part://".length(),tokens[0].length()).replace('.','/');
            resultString = "?"+tokens[1];
            refreshUrl +=resultString;
        } else {
            refreshUrl = targetUri.substring("part://".length(),targetUri.length()).replace('.','/');
        }

        ResponseCallback refreshListener = new ResponseCallback() {

            @Override
            public void onSuccess(String response) {

                handleResponse(response);

                if (nodeList != null && !nodeList.isEmpty()) {
                    // Error and SimpleResponse results are neither saved nor shown; only the
                    // listener runs.
                    if (nodeList.get(0).getType().contains("Error") || nodeList.get(0).getType().contains("Node.Internal.SimpleResponse")) {
                    } else {
                        NodeStoreHolder.getInstance().saveNodes(nodeList, true);

                        try {
                            BrowserActivity browserActivity = (BrowserActivity) context;
                            // Fragments are cleared before navigating so the screen is rebuilt
                            // from the nodes just saved.
                            browserActivity.clearFragments();
                            browserActivity.navigateTo(currentNodeId);
                        } catch (Exception e) {

                            Timber.e("Exception processing refresh. Casting error?: %s",e.getLocalizedMessage());

                        }

                    }
                }
                if (listener != null) {
                    listener.run();
                }

            }

            @Override
            public void onError(String response) {

                showProgress(context, false,null);
                Timber.e("An error has occurred refreshing node request: %s",response);

                if (listener != null) {
                    listener.run();
                }

            }
        };
        String requestUrl = context.getResources().getString(R.string.target_host_root_url) + refreshUrl;
        httpClient.sendRequest(requestUrl, refreshListener);

    }

    /**
     * First expires activated tickets locally, then requests every voucher changed since fromTime,
     * sending the unexpired voucher ids from the store along with it. On success the tickets are
     * saved and the last sync moves to the first node's last-modified date, so the next fetch only
     * asks for later changes.
     */
    public void fetchVouchers(Date fromTime, final Callback listener, final boolean fetchOffline) {

        // run expire ticket activated
        VoucherUtils.expireActivatedTickets(context);

        ResponseCallback vListener = new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                handleResponse(response);

                // Error responses leave the saved tickets and the sync time unchanged, but the
                // listener still runs.
                if (nodeList != null && !nodeList.isEmpty() && !nodeList.get(0).getType().contains("Error")) {

                    NodeStoreHolder.getInstance().saveTickets(nodeList, fetchOffline);

                    AppState.setLastSync(currentNode.getLastModified());
                }
                if (listener != null) {
                    listener.run();
                }

                showProgress(context, false, "");

            }

            @Override
            public void onError(String response) {

                showProgress(context, false,null);
                Timber.e("An error has occurred fetching vouchers: %s",response);
                if (listener != null) {
                    listener.run();
                }

                showProgress(context, false, "");

            }
        };

        // Stored so a login triggered by this request can forward the replayed response to it, and
        // so handleLoginSuccess can refetch with the same listener.
        AppState.setLastRequestCallback(vListener);
        AppState.setTicketListener(listener);
        Map<String, String> headers = NodeStoreHolder.getInstance().getUnexpiredVoucherIds();

        try {
            String encodedDate = Uri.encode(DateUtils.formatDate(fromTime), "UTF-8");
            // create uri url


            String urlBase = context.getResources().getString(R.string.target_host_root_url);
            // The date is formatted by DateUtils and URI-encoded before being put in the fromdt
            // query parameter.
            String fullQuery = "Vendor/ClientSupport/FetchVouchers?fromdt=" + encodedDate;
            httpClient.sendRequest(urlBase + fullQuery, vListener, headers);
        } catch(Exception e){
            Timber.e("Encoding exception");
            listener.run();
        }

        // Progress is only shown for the ticket screen; both callbacks hide it again.
        if (context instanceof TicketMainActivity) {
            showProgress(context, true, "");
        }

    }

    /**
     * Posts the given parameters to FlagVoucherOpened. The response goes through handleResponse,
     * so its client action tags apply, but no screen is opened; the listener runs either way.
     */
    public void flagVoucherOpened(Map<String, String> initParams, final Callback listener) {


        ResponseCallback fListener = new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                handleResponse(response);
                if (listener != null) {
                    listener.run();
                }
            }

            @Override
            public void onError(String response) {

                showProgress(context, false, null);
                Timber.e("An error has occurred sending a Voucher opened request: %s",response);
                if (listener != null) {
                    listener.run();
                }

            }
        };

        AppState.setLastRequestCallback(fListener);
        AppState.setTicketListener(listener);

        String url = context.getResources().getString(R.string.target_host_root_url) + "Vendor/ClientSupport/FlagVoucherOpened";
        httpClient.sendRequest(url, fListener, initParams);

    }

    /**
     * Sends the request that matches initParams' InitType and registers a callback that applies
     * the response and picks the next screen. An InitType not listed returns without sending
     * anything. The callback is stored in AppState first, so a login that interrupts this request
     * can forward the replayed answer to it.
     */
    public void loadNode(final ContentNode contentNode, final Map<String, String> initParams) {


        String initType = initParams.get("InitType");

        ResponseCallback listener = new ResponseCallback() {

            @Override
            public void onSuccess(String response) {

                // handleResponse must come first, since processRootNodeType works on the fields it
                // sets.
                handleResponse(response);

                processRootNodeType();

                showProgress(context, false, null);

                if (context instanceof BrowserActivity) {
                    ((BrowserActivity)context).setPendingFlag(false);
                }


            }

            @Override
            public void onError(String response) {

                showProgress(context, false, null);

                 if (context instanceof BrowserActivity) {
                    ((BrowserActivity)context).setPendingFlag(false);
                }

            }
        };

        AppState.setLastRequestCallback(listener);

        switch (initType) {
            case "Root":
            case "Query":
                // Root and Query take a node id wrapped in the "//@ID='...'" query form; any text
                // without that prefix is used as it is.
                loginRoot = false;

                String queryToExecute = initParams.get("Query");
                queryToExecute = queryToExecute.replace("//@ID=", "");
                queryToExecute = queryToExecute.replace("'", "");

                ContentNode dbNode = NodeStoreHolder.getInstance().getNode(queryToExecute);

                boolean useDbObject = false;
                boolean forceRefreshUpdate = false;
                if (dbNode != null) {
                    // Check for update required

                    ContentNode ticketNode = dbNode;
                    // ForceExpiredUpdates "1" with an updated date already in the past forces a
                    // network refresh, but only while a network is connected. For example, a node
                    // updated yesterday is refetched today when online.
                    String updatePossible = ticketNode.getTagValue("ClientAction.ForceExpiredUpdates");
                    if (updatePossible.contentEquals("1")) {

                        // now check time vs date
                        Date test = ticketNode.getUpdated();
                        if (test != null) {
                            Date now = DateUtils.now();
                            if (test.before(now)) {
                                if (NetworkUtils.isNetworkConnected()) {
                                    forceRefreshUpdate = true;
                                }
                            }
                        }
                    }
                    // A stored node with stored children can be shown straight from the store
                    // without any request.
                    useDbObject = NodeStoreHolder.getInstance().hasChildren(dbNode.getId());
                }

                // Prepare the list for display
                if (useDbObject && !forceRefreshUpdate) {
                    Intent newIntent = new Intent(context, BrowserActivity.class);

                    if (logoutPending) {
                        logoutPending = false;
                        newIntent = BrowserIntents.createBrowserIntent(context);
                        newIntent.putExtra("force_logout",true);
                        newIntent.putExtra("RootActivity",true);
                        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }

                    newIntent.putExtra("NodeID", dbNode.getId());
                    context.startActivity(newIntent);
                    return;

                } else {

                    // A stored node with an empty name shows no progress. Otherwise the
                    // forced-refresh caption wins over ProgressCaption, and HideProgress without
                    // ToastCaption hides it.
                    if (dbNode == null || !dbNode.getName().isEmpty()) {
                        if (forceRefreshUpdate) {
                            showProgress(context, true, MenuRegistryHolder.getInstance().getText("UpdatingContent"));
                        } else if (initParams.containsKey("ProgressCaption")) {

                            String captionProgress = initParams.get("ProgressCaption");

                            showProgress(context, true, captionProgress);

                        } else if (!initParams.containsKey("ToastCaption") && initParams.containsKey("HideProgress")) {

                            showProgress(context, false, null);

                        }
                    }
                    // A stored node is refreshed by posting the caller's node as encoded XML to
                    // GetNodesWithNode, unless a pending request is waiting for replay, in which
                    // case that is resent with its saved parameters.
                    if (dbNode != null) {
                        Map<String, String> submissionParams = new HashMap<>();
                        submissionParams.put("Node", contentNode.toEncodedXml());
                        String requestUrl = "";
                        if (!AppState.getPendingRequestUrl().isEmpty() && !targetUrl.isEmpty())  {
                            requestUrl = AppState.getPendingRequestUrl();
                            submissionParams = AppState.getPendingRequestParams();
                        } else {
                            targetUrl  = context.getResources().getString(R.string.target_host_root_url) + "Vendor/ClientSupport/GetNodesWithNode";
                            this.requestParams = submissionParams;
                            requestUrl = targetUrl;
                        }
                        httpClient.sendRequest(requestUrl, listener, submissionParams);

                    } else {

                        // No local copy found
                        if (queryToExecute.startsWith("part://")) {
                            fetchUrl(queryToExecute, listener);
                            showProgress(context, true, MenuRegistryHolder.getInstance().getText("LoadingContent"));
                            return;
                        }

                        String requestUrl = "";
                        String queryHeader = "Vendor/ClientSupport/GetNodesWithQuery?CorePath=%s";
                        String fullQuery = String.format(queryHeader, queryToExecute);
                        if (!AppState.getPendingRequestUrl().isEmpty() && !targetUrl.isEmpty())  {
                            requestUrl = AppState.getPendingRequestUrl();
                        } else {
                            targetUrl  = context.getResources().getString(R.string.target_host_root_url) + fullQuery;
                            this.requestParams = null;
                            requestUrl = targetUrl;
                        }

                        httpClient.sendRequest(requestUrl, listener);
                    }
                }
                // Cases that break instead of returning reach the final showProgress call below.
                break;
            case "Alias":

                // Alias loads reuse prepareRequestUrl and post the alias parameters built by
                // navigateToNode.
                prepareRequestUrl(contentNode, initParams);
                httpClient.sendRequest(targetUrl, listener, requestParams);
                return;
            case "AppLink":

                if (initParams.containsKey("ProgressCaption")) {

                    String captionProgress = initParams.get("ProgressCaption");
                    showProgress(context, true, captionProgress);

                } else {

                    showProgress(context, true, MenuRegistryHolder.getInstance().getText("LoadingContent"));
                }

                // AppLink carries a URL or scanned value, plus an optional context node id whose
                // stored node is sent as encoded XML; the XML stays null when the id is absent or
                // not stored.
                String requestURL = initParams.get("URL");
                String contextNodeId = initParams.get("ContextNodeID");
                ContentNode dbContentNode;
                String contextNodeXml = null;
                if (contextNodeId != null) {
                    dbContentNode = NodeStoreHolder.getInstance().getNode(contextNodeId);
                    if (dbContentNode != null) {
                        contextNodeXml = dbContentNode.toEncodedXml();
                    }
                }


                if (requestURL.contains("://part")) {
                    // Load part uri
                    String nodeId = "part://" + requestURL.substring(requestURL.lastIndexOf("/")+1);
                    fetchUrl(nodeId, listener);

                } else {

                    Map<String, String> submissionParams = new HashMap<>();
                    submissionParams.put("value", requestURL);
                                    submissionParams.put("contextnode", contextNodeXml);

                    String queryRequest = context.getResources().getString(R.string.target_host_root_url) + "Vendor/ClientSupport/HandleScannedBarcode";

                    httpClient.sendRequest(queryRequest, listener, submissionParams);
                }
                return;
            case "SemiAutomatedTicketUnlock":

                // The caller's parameters are kept as requestParams, so they can be replayed if
                // authentication is required.
                requestParams = initParams;

                httpClient.sendRequest(context.getResources().getString(R.string.target_host_root_url) + "Vendor/ClientSupport/RequestVoucherUnlock", listener, requestParams);

                return;
            case "GetPrivacyLink":
            case "GetContactUsLink":
            case "GenerateGenericLongFormContent?contentType=terms":

                // These types build their URL from the node's target or alias URI, exactly like
                // Alias.
                prepareRequestUrl(contentNode, initParams);
                httpClient.sendRequest(targetUrl, listener, requestParams);
                return;
            case "GetAccountEditor":

                // GetAccountEditor breaks rather than returns, so it ends with the progress
                // indicator shown with an empty message.
                targetUrl  = context.getResources().getString(R.string.target_host_root_url) + "Vendor/ClientSupport/GetAccountEditor";
                requestParams = initParams;

                httpClient.sendRequest(targetUrl, listener, requestParams);
                break;
            case "GetWalletAdditionForm":

                // Only the picker item type is sent; the rest of initParams is not used for this
                // request.
                String pickerType = initParams.get("SecureWalletPickerItemType");

                Map<String, String> walletFormParams = new HashMap<>();
                walletFormParams.put("type", pickerType);

                httpClient.sendRequest(context.getResources().getString(R.string.target_host_root_url) + "ep/vendor/get-wallet-addition-form", listener, walletFormParams);
                showProgress(context, true, null);
                return;
            case "HandleControlClickEvent":

                // contentNode is not used here, so postback can pass null. An id that is not in
                // the store sends nothing and shows no progress.
                String controlNodeId = initParams.get("ControlNodeID");
                ContentNode controlNode = NodeStoreHolder.getInstance().getNode(controlNodeId);
                if (controlNode != null) {
                    Map<String, String> clickEventParams = new HashMap<>();
                    clickEventParams.put("Node", controlNode.toEncodedXml());
                    clickEventParams.put("Event", "Click");

                    targetUrl  = context.getResources().getString(R.string.target_host_root_url) + "Workflows/HandleEventWithNode";
                    requestParams = clickEventParams;
                    String captionProgress;
                    // Is this a loading caption control button.  Then we show the progress caption
                    if (controlNode.hasTag("Button.IsCancelable")) {

                        captionProgress = controlNode.findTagValue("Button.ProgressCaption");

                    } else {

                        captionProgress = MenuRegistryHolder.getInstance().getText("LoadingContent");
                    }

                    httpClient.sendRequest(targetUrl, listener, requestParams);
                    showProgress(context, true, captionProgress);

                }
                return;
            case "SubmitBucket":

                // Checkout sends the bucket id as ControlNodeID with a Checkout event, unless a
                // pending request is waiting for replay, which is then resent with its own
                // parameters.
                String bucketId = initParams.get("BucketID");

                Map<String, String> checkoutParams = new HashMap<>();
                checkoutParams.put("ControlNodeID", bucketId);
                checkoutParams.put("Event", "Checkout");

                String requestUrl = "";
                if (!AppState.getPendingRequestUrl().isEmpty() && !targetUrl.isEmpty())  {
                    requestUrl = AppState.getPendingRequestUrl();
                    checkoutParams = AppState.getPendingRequestParams();
                } else {
                    targetUrl  = context.getResources().getString(R.string.target_host_root_url) + "Workflows/HandleEvent";

                    this.requestParams = checkoutParams;
                    requestUrl = targetUrl;
                }

                httpClient.sendRequest(requestUrl, listener, checkoutParams);
                showProgress(context, true, MenuRegistryHolder.getInstance().getText("CheckingOut"));
                return;
            default:
                return;
        }

        showProgress(context, true, "");
    }

    // Sends the control's click event, as ButtonCellFragment does
    public void postback(String controlNodeId) {
        Map<String, String> eventArg = new HashMap<>();
        eventArg.put("InitType", "HandleControlClickEvent");
        eventArg.put("ControlNodeID", controlNodeId);
        // Only the HandleControlClickEvent case is reached, and it ignores the node argument.
        loadNode(null, eventArg);
    }

    /**
     * Posts the node's encoded XML to GetNodesWithNode and saves any result that is not an error
     * or simple response. With a listener, only the listener runs afterwards. Without one, the
     * current browser screen is cleared and redrawn on the new current node, and a failed cast is
     * only logged.
     */
    public void refreshNode(ContentNode contentNode, final Callback listener) {

        Map<String, String> submissionParams;

        submissionParams = new HashMap<>();
        submissionParams.put("Node", contentNode.toEncodedXml());

        ResponseCallback refreshListener = new ResponseCallback() {

            @Override
            public void onSuccess(String response) {

                handleResponse(response);

                if (nodeList != null && !nodeList.isEmpty()) {
                    if (nodeList.get(0).getType().contains("Error") || nodeList.get(0).getType().contains("Node.Internal.SimpleResponse")) {
                    } else {
                        NodeStoreHolder.getInstance().saveNodes(nodeList, true);
                    }
                }
                if (listener != null) {
                    listener.run();
                } else {
                    try {
                        BrowserActivity browserActivity = (BrowserActivity) context;
                        browserActivity.clearFragments();
                        browserActivity.navigateTo(currentNodeId);
                    } catch (Exception e) {
                        Timber.e("Exception processing refresh. Casting error?: %s",e.getLocalizedMessage());
                    }
                }

            }

            @Override
            public void onError(String response) {

                showProgress(context, false, null);
                Timber.e("An error has occurred refreshing node request: %s",response);

                if (listener != null) {
                    listener.run();
                }

            }
        };

        // Stored so a login triggered by this request can forward the replayed response and reuse
        // the listener.
        AppState.setLastRequestCallback(refreshListener);
        AppState.setTicketListener(listener);

        String url = context.getResources().getString(R.string.target_host_root_url) + "Vendor/ClientSupport/GetNodesWithNode";
        httpClient.sendRequest(url, refreshListener, submissionParams);

    }

    /**
     * Requests the authentication form for this app's package name and opens it in a
     * BrowserActivity. The wallet flag is stored first, so handleLoginSuccess later knows whether
     * to open the ticket wallet. Stored form values are cleared before the form response is
     * applied.
     */
    public void login(boolean openWalletAfterLogin, final Callback listener) {

        AppState.setOpenWalletAfterLogin(openWalletAfterLogin);

        ResponseCallback loginListener = new ResponseCallback() {

            @Override
            public void onSuccess(String response) {

                AppState.clearFormControlValues();

                handleResponse(response);

                // The form nodes are saved so the browser screen can find them by currentNodeId.
                NodeStoreHolder.getInstance().saveNodes(nodeList, false);

                Intent nextIntent = new Intent(context, BrowserActivity.class);

                if (logoutPending) {
                    logoutPending = false;
                    nextIntent = BrowserIntents.createBrowserIntent(context);
                    nextIntent.putExtra("force_logout",true);
                    nextIntent.putExtra("RootActivity",true);
                    nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }

                nextIntent.putExtra("NodeID", currentNodeId);
                context.startActivity(nextIntent);
                showProgress(context, false, null);

                if (listener != null) {
                    listener.run();
                }

            }

            @Override
            public void onError(String response) {

                showProgress(context, false, null);
                Timber.e("Error login response received from volley in Navigation engine: %s",response);
                if (listener != null) {
                    listener.run();
                }

            }
        };

        AppState.setLastRequestCallback(loginListener);
        AppState.setTicketListener(listener);

        String applicationPackageName = context.getPackageName();
        // The package name is URI-encoded before it is used as the AppBrand query value.
        String encodedCID = Uri.encode(applicationPackageName, "UTF-8");
        String url = context.getResources().getString(R.string.target_host_root_url) + "Vendor/ClientSupport/GetAuthenticationForm?AppBrand=" + encodedCID;

        httpClient.sendRequest(url, loginListener);
        showProgress(context, true, MenuRegistryHolder.getInstance().getText("PleaseWait"));

    }
}
