/*
 * Connects the shared Duktape engine to the native bridge. registerInterfaces binds each bridge
 * function name to a Java object that implements one interface, loadUtilities evaluates the
 * utilities.js asset, and scripts then run through executeScript or evaluateToString. Each name is
 * bound to an object rather than a function, so both run methods first use qualifyBridgeNames to
 * rewrite bare calls such as log(x) into log.log(x). registerInterfaces must run before any script
 * that calls these names.
 */
package net.synoto.android.javascript;

import net.synoto.android.javascript.interfaces.JsActivateVoucherInterface;
import net.synoto.android.javascript.interfaces.JsAlertInterface;
import net.synoto.android.javascript.interfaces.JsConfirmInterface;
import net.synoto.android.javascript.interfaces.JsConfirmVoucherActivationInterface;
import net.synoto.android.javascript.interfaces.JsEngineByteProcessorInterface;
import net.synoto.android.javascript.interfaces.JsEngineStringInterface;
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
import net.synoto.android.singletons.AppContextHolder;
import net.synoto.android.singletons.DuktapeHolder;
import net.synoto.android.voucher.TextFormatter;
import timber.log.Timber;

public class JsEngineHelper {
    /**
     * Rewrites each bridge name into name.name so the call reaches the method of the bound object;
     * for example, getTagValue('k') becomes getTagValue.getTagValue('k'). Word boundaries stop
     * getTagValue and setTagValue from matching inside the ForNode names. They also stop confirm
     * from matching inside confirmVoucherActivation once that has been rewritten. Running the
     * rewrite twice changes the result again, so qualify a script only once: a second pass turns
     * getStateValue.getStateValue into a four-part chain.
     */
    public static String qualifyBridgeNames(String script) {
        String qualifiedJs = script.replaceAll("getStateValue",   "getStateValue.getStateValue");
        qualifiedJs = qualifiedJs.replaceAll("setStateValue", "setStateValue.setStateValue");
        qualifiedJs = qualifiedJs.replaceAll("getTagValue\\b", "getTagValue.getTagValue");
        qualifiedJs = qualifiedJs.replaceAll("setTagValue\\b", "setTagValue.setTagValue");
        qualifiedJs = qualifiedJs.replaceAll("getTagValueForNode", "getTagValueForNode.getTagValueForNode");
        qualifiedJs = qualifiedJs.replaceAll("setTagValueForNode", "setTagValueForNode.setTagValueForNode");
        qualifiedJs = qualifiedJs.replaceAll("\\blog\\b", "log.log");
        qualifiedJs = qualifiedJs.replaceAll("sendAlert", "sendAlert.sendAlert");
        qualifiedJs = qualifiedJs.replaceAll("\\brefresh\\b", "refresh.refresh");
        qualifiedJs = qualifiedJs.replaceAll("\\btoast\\b", "toast.toast");
        qualifiedJs = qualifiedJs.replaceAll("getFormControlValue", "getFormControlValue.getFormControlValue");
        qualifiedJs = qualifiedJs.replaceAll("getFormControlWithFocus", "getFormControlWithFocus.getFormControlWithFocus");
        if (qualifiedJs.contains("confirmVoucherActivation")) qualifiedJs = qualifiedJs.replaceAll("confirmVoucherActivation", "confirmVoucherActivation.confirmVoucherActivation");
        if (qualifiedJs.contains("confirm")) qualifiedJs = qualifiedJs.replaceAll("\\bconfirm\\b", "confirm.confirm");
        qualifiedJs = qualifiedJs.replaceAll("scanBarcode", "scanBarcode.scanBarcode");
        qualifiedJs = qualifiedJs.replaceAll("getNodeFromNodeStore", "getNodeFromNodeStore.getNodeFromNodeStore");
        qualifiedJs = qualifiedJs.replaceAll("saveNodeToNodeStore", "saveNodeToNodeStore.saveNodeToNodeStore");
        qualifiedJs = qualifiedJs.replaceAll("activateVoucher", "activateVoucher.activateVoucher");
        return qualifiedJs;
    }
    /**
     * Evaluates the utilities.js asset in the shared engine, so its definitions are available to
     * scripts evaluated afterwards.
     */
    public void loadUtilities() {
        String jsUtilities = TextFormatter.readAsset(AppContextHolder.getContext(), "utilities.js");
        DuktapeHolder.getEngine().evaluate(jsUtilities);
    }
    /**
     * Null scripts are ignored, and any exception from rewriting or evaluation is logged rather
     * than thrown.
     */
    public void executeScript(String js) {
        Timber.d("executeJavascriptString : %s", js);
        if (js != null) {
            try {
                js = qualifyBridgeNames(js);
                // A script that mentions getFormControlValue loses its final character before
                // evaluation, so 'f();' becomes 'f()'.
                if (js.contains("getFormControlValue")) {
                    js = js.substring(0, js.length()-1);
                }
                DuktapeHolder.getEngine().evaluate(js);
            }
            catch (Exception e) {
                Timber.e("executeJavascriptString: Something went wrong executing javascript: %s", e.getLocalizedMessage());
            }
        }
    }
    public String evaluateToString(String js) {
        if (js != null) {
            try {
                // Wraps the qualified script as the return value of result.getData, so it must be
                // a single expression; 'getStateValue('x')' becomes return
                // getStateValue.getStateValue('x').
                String wrappedJs = "var result = {\n" +
                        " getData: function() { return " + qualifyBridgeNames(js) + "}\n" +
                        "};";
                DuktapeHolder.getEngine().evaluate(wrappedJs);
                // Reads the global result back as a JsEngineStringInterface proxy and calls
                // getData, which evaluates the expression at this point. On any failure the
                // original script text is returned unchanged, and a null script is returned as
                // null.
                js = DuktapeHolder.getEngine().get("result", JsEngineStringInterface.class).getData();
            } catch (Exception e) {
                Timber.e("getStringResultFromJavascript: Something went wrong getting string from javascript: %s", e.getLocalizedMessage());
            }
        }
        return js;
    }

    public void registerInterfaces() {
        // One JsBridge instance backs every name except byteProcessor, which gets its own
        // ByteProcessor. qualifyBridgeNames has no rule for byteProcessor, so scripts call it as
        // byteProcessor.Method directly.
        JsBridge bridge = new JsBridge();
        ByteProcessor processor = new ByteProcessor();
        DuktapeHolder.getEngine().set("confirm", JsConfirmInterface.class, bridge);
        DuktapeHolder.getEngine().set("getFormControlWithFocus", JsGetFormControlFocusInterface.class, bridge);
        DuktapeHolder.getEngine().set("getFormControlValue", JsGetFormControlInterface.class, bridge);
        DuktapeHolder.getEngine().set("getStateValue", JsGetStateInterface.class, bridge);
        DuktapeHolder.getEngine().set("getTagValueForNode", JsGetTagForNodeInterface.class, bridge);
        DuktapeHolder.getEngine().set("getTagValue", JsGetTagInterface.class, bridge);
        DuktapeHolder.getEngine().set("log", JsLogInterface.class, bridge);
        DuktapeHolder.getEngine().set("refresh", JsRefreshInterface.class, bridge);
        DuktapeHolder.getEngine().set("setStateValue", JsSetStateInterface.class, bridge);
        DuktapeHolder.getEngine().set("setTagValueForNode", JsSetTagForNodeInterface.class, bridge);
        DuktapeHolder.getEngine().set("setTagValue", JsSetTagInterface.class, bridge);
        DuktapeHolder.getEngine().set("toast", JsToastInterface.class, bridge);
        DuktapeHolder.getEngine().set("sendAlert", JsAlertInterface.class, bridge);
        DuktapeHolder.getEngine().set("byteProcessor", JsEngineByteProcessorInterface.class, processor);
        DuktapeHolder.getEngine().set("confirmVoucherActivation", JsConfirmVoucherActivationInterface.class, bridge);
        DuktapeHolder.getEngine().set("scanBarcode", JsScanBarcodeInterface.class, bridge);
        DuktapeHolder.getEngine().set("getNodeFromNodeStore", JsGetNodeFromNodeStoreInterface.class, bridge);
        DuktapeHolder.getEngine().set("saveNodeToNodeStore", JsSaveNodeToNodeStoreInterface.class, bridge);
        DuktapeHolder.getEngine().set("activateVoucher", JsActivateVoucherInterface.class, bridge);
    }

};
