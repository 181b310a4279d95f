/*
 * Implements the native functions that page scripts call. They read and write shared app state,
 * tags on the current or a stored content node, and nodes in the node store, and they drive UI
 * from the activity at the front of the activity stack. The confirm, voucher-confirmation and
 * barcode calls block their thread by running a nested Looper.loop(). A button or scan callback
 * messages a Handler whose handleMessage throws a RuntimeException; that exception ends the nested
 * loop, and the call returns the result recorded in a field. activateVoucher either marks the
 * current node active and hands it on for activation, or marks it expired, shows a notice and
 * saves it.
 */
package net.synoto.android.javascript;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.synoto.android.javascript.interfaces.JsActivateVoucherInterface;
import net.synoto.android.javascript.interfaces.JsAlertInterface;
import net.synoto.android.javascript.interfaces.JsConfirmInterface;
import net.synoto.android.javascript.interfaces.JsConfirmVoucherActivationInterface;
import net.synoto.android.javascript.interfaces.JsGetFormControlFocusInterface;
import net.synoto.android.javascript.interfaces.JsGetFormControlInterface;
import net.synoto.android.javascript.interfaces.JsGetNodeFromNodeStoreInterface;
import net.synoto.android.javascript.interfaces.JsGetStateInterface;
import net.synoto.android.javascript.interfaces.JsGetTagForNodeInterface;
import net.synoto.android.javascript.interfaces.JsGetTagInterface;
import net.synoto.android.javascript.interfaces.JsLogInterface;
import net.synoto.android.javascript.interfaces.JsRefreshInterface;
import net.synoto.android.javascript.interfaces.JsSaveNodeToNodeStoreInterface;
import net.synoto.android.javascript.interfaces.JsScanBarcodeInterface;
import net.synoto.android.javascript.interfaces.JsSetStateInterface;
import net.synoto.android.javascript.interfaces.JsSetTagForNodeInterface;
import net.synoto.android.javascript.interfaces.JsSetTagInterface;
import net.synoto.android.javascript.interfaces.JsToastInterface;
import net.synoto.android.model.ContentNode;
import net.synoto.android.model.Triple;
import net.synoto.android.state.AppState;
import net.synoto.android.render.BrowserActivity;
import net.synoto.android.render.VoucherProcessor;
import net.synoto.android.singletons.AppContextHolder;
import net.synoto.android.singletons.MenuRegistryHolder;
import net.synoto.android.singletons.NodeStoreHolder;
import net.synoto.android.voucher.TextFormatter;
import net.synoto.android.voucher.VoucherUtils;
import timber.log.Timber;

@SuppressWarnings("unchecked")
public class JsBridge implements
                    JsAlertInterface,
                    JsConfirmInterface,
                    JsGetFormControlFocusInterface,
                    JsGetFormControlInterface,
                    JsGetStateInterface,
                    JsGetTagForNodeInterface,
                    JsGetTagInterface,
                    JsLogInterface,
                    JsRefreshInterface,
                    JsSetStateInterface,
                    JsSetTagForNodeInterface,
                    JsSetTagInterface,
                    JsToastInterface,
                    JsConfirmVoucherActivationInterface,
                    JsScanBarcodeInterface,
                    JsGetNodeFromNodeStoreInterface,
                    JsSaveNodeToNodeStoreInterface,
                    JsActivateVoucherInterface {
    /**
     * The OK button of confirm sets this, and confirm reads it once the nested loop ends; each
     * call resets it first, so only this dialog's OK makes it true.
     */
    private boolean confirmResult = false;
    /**
     * The buttons of confirmVoucherActivation write this, and the method returns it after its
     * nested loop ends.
     */
    private boolean voucherConfirmed = false;

    public JsBridge() {
    }


    //////////////////// JsActivateVoucherInterface
    @Override
    public boolean activateVoucher(String vouchercode) {

            // Flattens the script's JSON object into a string map. Primitive values keep their
            // plain text and nested values keep their JSON, so {"a":"x","b":{"c":1}} yields a=x
            // and b={"c":1}.
            JsonObject code = new GsonBuilder().create().fromJson(vouchercode, JsonObject.class);
            HashMap<String, String> map = new HashMap<String, String>();
            for (Map.Entry<String, JsonElement> entry : code.entrySet()) {
                System.out.println("Key = " + entry.getKey() + ", Value = " + entry.getValue());
                map.put(entry.getKey(), entry.getValue().isJsonPrimitive() ? entry.getValue().getAsString() : entry.getValue().toString());
            }
            // The first entry of the activity stack is cast to BrowserActivity, and its current
            // node is the voucher being activated.
            final BrowserActivity activity = (BrowserActivity)AppState.getActivityStack().getFirst();
            final ContentNode node = activity.currentNode;
            // b becomes true only when the node has a Ticket.Timeout tag whose time has already
            // passed. A missing tag, or one that fails to parse, leaves it false, so activation
            // goes ahead.
            boolean b = false;
            Date timeoutDate = new Date();
            try {
                if (node.hasTag("Ticket.Timeout")) {
                    // The trailing Z is matched as a literal character, so the time is read in the
                    // device's default time zone.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                    timeoutDate = dateFormat.parse(node.getTagValue("Ticket.Timeout"));
                    b = timeoutDate.before(new Date());
                }
            }
            catch (Exception e) {Timber.e("Exception with ticket timeout.");}

            if (!b) {
                Timber.d("Does not have ticket timeout");
                // Voucher about to activate
                node.setRenderMode(VoucherProcessor.VoucherStatus.ACTIVE);
                VoucherUtils.activateTicket(activity, node, map, false);
            }
            else {
                Timber.d("Ticket has timed out");
                // The parsed timeout becomes the node's expiry, and the expired node is saved
                // after the dialog is shown; pressing OK closes the voucher activity.
                node.setExpiry(timeoutDate);
                node.setRenderMode(VoucherProcessor.VoucherStatus.EXPIRED);
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
                androidx.appcompat.app.AlertDialog dialog = builder.create();
                dialog.setTitle(MenuRegistryHolder.getInstance().getString("Sorry"));
                dialog.setMessage(MenuRegistryHolder.getInstance().getString("VoucherHasExpired"));
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, MenuRegistryHolder.getInstance().getString("OK"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                });
                dialog.show();
                NodeStoreHolder.getInstance().saveNode(node, true);
            }
            // Returns true on both the activation path and the expiry path.
            return true;
    }

    //////////////////// JsConfirmInterface
    public boolean confirm(final String message) {
        confirmResult = false;
        final Activity currentActivity = AppState.getActivityStack().getFirst();
        // When the front activity is not a BrowserActivity, no dialog appears and the method
        // returns false.
        if (currentActivity instanceof BrowserActivity)
        {
            final AlertDialog dialog = new AlertDialog.Builder(currentActivity).create();
            // The no-argument Handler binds to the calling thread's Looper, so confirm must run on
            // a thread that has one. Its throw is what breaks the nested loop started below.
            final Handler waitHandler = new Handler() {
                @Override
                public void handleMessage(Message mesg) {
                    throw new RuntimeException();
                }
            };
            dialog.setMessage(message);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialogInterface, int which) {
                    confirmResult = true;
                    waitHandler.sendMessage(waitHandler.obtainMessage());
                    return;
                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialogInterface, int which) {
                    waitHandler.sendMessage(waitHandler.obtainMessage());
                    dialog.dismiss();
                    return;
                }
            });
            dialog.show();
            // Blocks here, still dispatching UI events, until a button posts to waitHandler; the
            // exception this raises is swallowed, and confirmResult then holds the choice.
            try { Looper.loop();} catch (RuntimeException e) {}
        }
        return confirmResult;
    }

    ///////////////// JsConfirmVoucherActivationInterface

    @Override
    public boolean confirmVoucherActivation() {
        final BrowserActivity activity = (BrowserActivity) AppState.getActivityStack().getFirst();
        if (activity != null) {
            final Handler waitHandler = new Handler() {
                @Override
                public void handleMessage(Message mesg) {
                    throw new RuntimeException();
                }
            };
            // The activation prompt for the current node supplies the headline, the message and
            // whether activation is allowed; when it is not allowed, no dialog appears and the
            // method returns false.
            VoucherUtils.ActivationDialogInfo diInfo = VoucherUtils.getActivationPrompt(activity.currentNode);
            String title = diInfo.headline;
            String message = diInfo.prompt;
            String dismissCaption = diInfo.canActivate ?
                    MenuRegistryHolder.getInstance().getString("Cancel") :
                    MenuRegistryHolder.getInstance().getString("OK");
            if (diInfo.canActivate) {
                final AlertDialog dialog = new AlertDialog.Builder(activity).create();
                dialog.setTitle(TextFormatter.format(title));
                dialog.setMessage(TextFormatter.format(message));
                // Reset before the dialog is shown, so only a press of OK yields true.
                voucherConfirmed = false;
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, MenuRegistryHolder.getInstance().getString("OK"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        voucherConfirmed = true;
                        waitHandler.sendMessage(waitHandler.obtainMessage());
                        return;
                    }
                });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, dismissCaption, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        voucherConfirmed = false;
                        waitHandler.sendMessage(waitHandler.obtainMessage());
                        return;
                    }
                });
                dialog.show();
                // Waits in the same nested loop as confirm: either button posts to waitHandler,
                // whose exception ends the loop.
                try { Looper.loop();} catch (RuntimeException e) {}
                return voucherConfirmed;
            }
        }
        return false;
    }

    ///////////////// JsGetFormControlInterface
    @Override
    public String getFormControlValue(String label) {
        return AppState.getValue(label);
    }

    ///////////////// JsGetFormControlFocusInterface
    @Override
    public String getFormControlWithFocus() {
        return AppState.getFormControlValueWithFocus();
    }

    ///////////////JsGetNodeFromNodeStoreInterface
    @Override
    public String getNodeFromNodeStore(String nodeId) {
        return NodeStoreHolder.getInstance().getNode(nodeId).toJson();
    }

    ///////////////// GetStateInterface
    public String getStateValue (String key) {
        return AppState.getStateMap().get(key);
    }

    ///////////////// GetTagInterface
    public String getTagValue (String key) {
        ContentNode node = AppState.getCurrentNode();
        // Returns an empty string rather than null when there is no current node.
        if (node != null) {
            return node.getTagValue(key);
        }
        return "";
    }

    ///////////////// GetTagForNodeInterface
    public String getTagValueForNode (String nodeid, String key) {
        ContentNode node = NodeStoreHolder.getInstance().getNode(nodeid);
        // As with getTagValue, a node id that matches no stored node yields an empty string.
        if (node != null) {
            return node.getTagValue(key);
        }
        return "";
    }


    ///////////////// JsLogInterface
    public void log(String message) {
        Timber.d(message);
    }

    ///////////////// JsRefreshInterface
    public boolean refresh() {
        Activity currentActivity = AppState.getActivityStack().getFirst();
        if (currentActivity instanceof BrowserActivity) {
            BrowserActivity browserActivity = (BrowserActivity)currentActivity;
            // Clears the view and reloads the current node's URI. When another activity is in
            // front nothing happens, and true is returned either way.
            browserActivity.resetView();
            browserActivity.loadNode(browserActivity.currentNode.getUri());
        }
        return true;
    }

    ///////////////JsSaveNodeToNodeStoreInterface
    @Override
    public boolean saveNodeToNodeStore(String nodeJson) {
        ContentNode contentNode = new Gson().fromJson(nodeJson, ContentNode.class);
        // Gson parses the script's JSON into a ContentNode, which is saved with the flag true, as
        // on the voucher expiry path.
        NodeStoreHolder.getInstance().saveNode(contentNode, true);
        return true;
    }

    ///////////////// JsScanBarcodeInterface
    public String scanBarcode(String title) {
        BrowserActivity activity = (BrowserActivity)AppState.getActivityStack().getFirst();
        if (activity != null) {

            // Passed to startBarcodeScan; a message to it ends the nested loop below, after which
            // the method reads the scan result.
            Handler waitHandler = new Handler() {
                @Override
                public void handleMessage(Message mesg) {
                    throw new RuntimeException();
                }
            };
            activity.startBarcodeScan(activity, waitHandler, title);
            try {
                Looper.loop();
            }
            catch (RuntimeException e) {}
            // A non-empty barcodeResult is returned and then reset to an empty string, so a later
            // scan does not see it; otherwise the title passed in comes back unchanged.
            String result = activity.barcodeResult;
            if (result != null && !result.isEmpty()) {
                title = activity.barcodeResult;
                activity.barcodeResult = "";
            }
        }
        return title;
    }

    ///////////////// SetStateInterface
    public void setStateValue (String key, String value) {
        AppState.getStateMap().put(key, value);
    }

    ///////////////// SetTagInterface
    public void setTagValue (String key, String value) {
        ContentNode node = AppState.getCurrentNode();
        List<Triple> triples = node.getTags();
        // Appends a new tag and keeps any earlier tag with the same key. The tag id is the node
        // URI followed by the key, so URI node1 and key color give node1color.
        triples.add(new Triple(node.getUri() + key, key, value));
        node.setTags(triples);
        // Stores the node back as the current node once its tag list is replaced.
        AppState.setCurrentNode(node);
    }

    ///////////////// SetTagForNodeInterface
    public void setTagValueForNode (String nodeid, String key, String value) {
        ContentNode node = NodeStoreHolder.getInstance().getNode(nodeid);
        List<Triple> triples = node.getTags();
        triples.add(new Triple(node.getUri() + key, key, value));
        // Saved with the flag false, unlike the true used by saveNodeToNodeStore and the expiry
        // path.
        NodeStoreHolder.getInstance().saveNode(node, false);
    }

    ///////////////// toast
    public boolean toast(String toast) {
        Toast.makeText(AppContextHolder.getContext(), toast, Toast.LENGTH_LONG).show();
        return true;
    }

    public void sendAlert(String message) {
        // First check if we are on BrowserActivity
        Activity currentActivity = AppState.getActivityStack().getFirst();
        if (currentActivity instanceof BrowserActivity) {
            BrowserActivity activity = (BrowserActivity) currentActivity;
            // suppressNextAlert skips exactly one alert, because it is cleared after every call
            // whether or not the dialog was shown.
            if (!activity.suppressNextAlert) {
                final AlertDialog dialog = new AlertDialog.Builder(currentActivity).create();
                dialog.setMessage(message);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, MenuRegistryHolder.getInstance().getString("Close"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialog.dismiss();
                        return;
                    }
                });
                dialog.show();
            }
            activity.suppressNextAlert = false;
        }
    }
}
