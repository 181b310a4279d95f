/*
 * Rewrites the string fields and tag values of a ContentNode in place by running any value that
 * starts with "javascript:" through a JavaScript engine, and declares the global script variables
 * those expressions read. The two setup methods build one script of var declarations (buckets,
 * wallet, orderable, voucher, Tags) from AppState and the node, and evaluate it on the engine from
 * DuktapeHolder. processNode and processIteratorNode then pass each field through their own string
 * helper. The helper defines any embedded functions, rewrites voucher.node paths to match the
 * declared variables, and returns the evaluated text. Values without the prefix come back
 * unchanged.
 */
package net.synoto.android.javascript;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import net.synoto.android.state.AppState;
import net.synoto.android.model.ContentNode;
import net.synoto.android.model.NodeTree;
import net.synoto.android.model.Triple;
import net.synoto.android.singletons.DuktapeHolder;
import net.synoto.android.voucher.DateUtils;
import net.synoto.android.voucher.Logger;
import timber.log.Timber;

public class NodeJavascriptProcessor {
    /**
     * Passed with logTag to every Logger.log call; no method changes either field after
     * construction, so they stay false and "DEBUG" for the life of the instance.
     */
    private Boolean debugEnabled;
    private String logTag;

    public NodeJavascriptProcessor() {
        debugEnabled = false;
        logTag = "DEBUG";
    }

    /**
     * Processes fewer fields than processNode (not aliasMode, aliasContext, type, value, itemType,
     * passType or seed) and returns the same node it was given. The tags list must be non-null
     * because it is iterated directly, and each Triple is updated in place, so the new list holds
     * the same objects.
     */
    public ContentNode processIteratorNode(ContentNode node) {
        node.setName(processIteratorString(node.getName()));

        node.setSubtitle(processIteratorString(node.getSubtitle()));
        node.setId(processIteratorString(node.getId()));
        node.setOriginalId(processIteratorString(node.getOriginalId()));
        node.setParentId(processIteratorString(node.getParentId()));
        node.setCommonChildType(processIteratorString(node.getCommonChildType()));
        node.setAliasUri(processIteratorString(node.getAliasUri()));
        node.setDescription(processIteratorString(node.getDescription()));
        node.setUrlRef(processIteratorString(node.getUrlRef()));
        node.setTreeMode(processIteratorString(node.getTreeMode()));
        node.setUri(processIteratorString(node.getUri()));
        node.setLinkUri(processIteratorString(node.getLinkUri()));
        node.setTargetUri(processIteratorString(node.getTargetUri()));
        node.setPrice(processIteratorString(node.getPrice()));
        node.setBucketId(processIteratorString(node.getBucketId()));
        node.setBucketName(processIteratorString(node.getBucketName()));

        List<Triple> tagList = node.getTags();
        List<Triple> newTagList = new ArrayList<>();

        for (Triple t: tagList) {
            t.setThird(processIteratorString(t.getThird()));

            newTagList.add(t);
        }

        node.setTags(newTagList);

        return node;
    }

    private String processIteratorString(String value) {
        Logger.log("processIteratorStringForJavascript : " + value, logTag, debugEnabled);

        String result = "";

        JsEngineHelper jsEngineHelper = new JsEngineHelper();

        // Only prefixed values are touched, and the script is the text after the first
        // "javascript:" up to any later occurrence of it. Null and unprefixed values leave result
        // empty and are returned as given.
        if (value != null && value.startsWith("javascript:")) {
            result = value.split("javascript:")[1];

            if (result.contains("function")) {

                // Split scripts containing functions by }
                String[] scripts = result.split(Pattern.quote("}"));

                // Each later non-function piece overwrites result, so only the last one is
                // evaluated. If every piece defines a function, result keeps the whole text after
                // the prefix.
                for (String script : scripts) {

                    // Restore the closing brace removed by the split before defining the function
                    if (script.contains("function")) {
                        String str = script;
                        str += "};";
                        jsEngineHelper.executeScript(str);
                    } else if (script.contains("voucher") && script.contains(".node.")) {
                        // Turns voucher.node.name into voucher.name, and voucher.node.Tags.X into
                        // voucher.Tags.X and then Tags.X, matching the voucher and Tags variables
                        // declared by setupVoucherIteratorJavascriptParams.
                        result = script.replace(".node.", ".");

                        if (result.contains("Tags.")) {
                            result = result.replace("voucher.Tags.", "Tags.");
                        }
                    } else {
                        // Handle scripts that do not contain function but still require to be evaluated
                        result = script;
                    }
                }
            } else if (result.contains("voucher") && result.contains(".node.")) {
                result = result.replace(".node.", ".");

                if (result.contains("Tags.")) {
                    result = result.replace("voucher.Tags.", "Tags.");
                }
            }
        }

        // A non-empty result means the value held a script, and the engine's string result
        // replaces the original value.
        if (!result.isEmpty()) {
            String r = jsEngineHelper.evaluateToString(result);

            Logger.log("processIteratorStringForJavascript : Result - " + r, logTag, debugEnabled);

            return r;
        }

        Logger.log("processIteratorStringForJavascript : Result - " + value, logTag, debugEnabled);

        return value;
    }

    /**
     * Same flow as processIteratorNode but through processString and over more fields, including
     * type, value and seed. The node is mutated and returned, and its tags list must be non-null.
     */
    public ContentNode processNode(ContentNode node) {
        node.setName(processString(node.getName()));
        node.setSubtitle(processString(node.getSubtitle()));
        node.setId(processString(node.getId()));
        node.setOriginalId(processString(node.getOriginalId()));
        node.setParentId(processString(node.getParentId()));
        node.setCommonChildType(processString(node.getCommonChildType()));
        node.setAliasUri(processString(node.getAliasUri()));

        node.setAliasMode(processString(node.getAliasMode()));
        node.setAliasContext(processString(node.getAliasContext()));
        node.setType(processString(node.getType()));

        node.setDescription(processString(node.getDescription()));
        node.setUrlRef(processString(node.getUrlRef()));
        node.setTreeMode(processString(node.getTreeMode()));
        node.setUri(processString(node.getUri()));
        node.setLinkUri(processString(node.getLinkUri()));
        node.setTargetUri(processString(node.getTargetUri()));
        node.setPrice(processString(node.getPrice()));
        node.setBucketId(processString(node.getBucketId()));
        node.setBucketName(processString(node.getBucketName()));

        node.setValue(processString(node.getValue()));

        node.setItemType(processString(node.getItemType()));

        node.setPassType(processString(node.getPassType()));

        node.setSeed(processString(node.getSeed()));

        List<Triple> tagList = node.getTags();
        List<Triple> newTagList = new ArrayList<>();

        for (Triple t: tagList) {
            t.setThird(processString(t.getThird()));
            newTagList.add(t);
        }

        node.setTags(newTagList);

        return node;
    }

    private String processString(String value) {
        Logger.log("processStringForJavascript : " + value, logTag, debugEnabled);

        String result = "";

        JsEngineHelper jsEngineHelper = new JsEngineHelper();

        if (value != null && value.startsWith("javascript:")) {
            result = value.split("javascript:")[1];

            // Unlike the iterator variant, pieces left over after function definitions are taken
            // as they are, with no voucher.node rewriting.
            if (result.contains("function")) {

                // Split scripts containing functions by }
                String[] scripts = result.split("}");

                for (String script : scripts) {

                    // Restore the closing brace removed by the split before defining the function
                    if (script.contains("function")) {
                        String str = script;
                        str += "};";
                        jsEngineHelper.executeScript(str);
                    } else {
                        // Handle scripts that do not contain function but still require to be evaluated
                        result = script;
                    }
                }

            } else if (result.contains("voucher") && result.contains(".node.")) {
                if (result.contains("voucher") && result.contains(".node.")) {
                    result = result.replace(".node.", ".");

                    if (result.contains("Tags.")) {
                        result = result.replace("voucher.Tags.", "Tags.");
                    }
                }

            } else {
                // A plain script with neither a function nor a voucher path is executed here.
                // Because result stays non-empty, it is also handed to evaluateToString below.
                jsEngineHelper.executeScript(result);
            }
        }

        if (!result.isEmpty()) {
            // Form control expressions are evaluated without their last character
            String r = jsEngineHelper.evaluateToString(
                    result.contains("getFormControlValue")?result.substring(0, result.length() - 1):result
            );

            Logger.log("processStringForJavascript : Result -" + r, logTag, debugEnabled);

            return r;
        }

        Logger.log("processStringForJavascript : Result -" + value, logTag, debugEnabled);
        return value;
    }

    /**
     * Declares buckets and wallet for every node, plus orderable or voucher depending on the node
     * type, and evaluates them together as one script. currentNode.getType() must be non-null
     * since it is compared directly.
     */
    public void setupNodeJavascriptParams(ContentNode currentNode, Integer orderCount) {
        Logger.log("setupNodeJavascriptParams : " + currentNode.getName(), logTag, debugEnabled);

        StringBuilder builder = new StringBuilder();

        // Set up buckets params
        builder.append("var buckets = { ");

        ArrayList<NodeTree> ticketItems = AppState.getTicketItems();
        if (!ticketItems.isEmpty()) {
            for (NodeTree ticket: ticketItems) {
                // A ticket with id 7, total 12.5, three children and name Day yields 7 : { total :
                // parseFloat("12.50"), itemcount : 3, name : "Day"}, and the id is written as an
                // unquoted key.
                builder.append(ticket.getId())
                        .append(" : { total : parseFloat(\"")
                        .append(String.format(Locale.US, "%.2f", ticket.computeTotal()))
                        .append("\"), itemcount : ")
                        .append(ticket.getChildCount())
                        .append(", name : \"").append(ticket.getName()).append("\"")
                        .append("},");
            }

            // Remove last comma
            builder.setLength(builder.length() - 1);
        }

        builder.append(" };");

        builder.append("var wallet = { countActive : ")
                .append(AppState.getBasketTickets().size())
                .append(", countAvailable : ")
                .append(AppState.getHistoryTickets().size())
                .append(", countExpired : ")
                .append(AppState.getExpiredTickets().size())
                .append("}; ");

        // Set up orderable params
        if (currentNode.getType().equalsIgnoreCase("Node.Orderable")
                || currentNode.getType().equalsIgnoreCase("Node.Orderable.Purchaseable")
                ) {

            // Plain Node.Orderable nodes expose a price of 0.00, and only Purchaseable nodes use
            // the node's price string, which parseFloat reads inside the script.
            String price = "0.00";
            if (currentNode.getType().equalsIgnoreCase("Node.Orderable.Purchaseable")) {
                price = currentNode.getPrice();
            }
            // A missing count is logged and treated as one item.
            if (orderCount == null) {
                Timber.e("Count String should not be null");
                orderCount = 1;
            }
            builder.append("var orderable = { Price : parseFloat(\"");
            builder.append(price);
            builder.append("\"), itemcount : ");
            builder.append(orderCount);
            builder.append(" };");
        }

        // Set up Voucher params
        if (currentNode.getType().equalsIgnoreCase("Node.Voucher")) {

            long expiredDateMilli = DateUtils.toEpochMillis(DateUtils.normalizeDate(currentNode.getExpiry()));
            long activatedDateMilli = DateUtils.toEpochMillis(DateUtils.normalizeDate(currentNode.getPublishDate()));
            long purchasedDateMilli = DateUtils.toEpochMillis(DateUtils.normalizeDate(currentNode.getLastModified()));

            builder.append("var voucher = { ");
            builder.append("name : \"" + currentNode.getName() + "\", ");
            builder.append("id : \"" + currentNode.getId() + "\", ");

            // The state is always the literal Custom on this path, whereas
            // setupVoucherIteratorJavascriptParams takes it as an argument.
            builder.append("state : \"" + "Custom" + "\", ");

            // Dates are written as millisecond values passed to the JavaScript Date constructor.
            builder.append("expiry : new Date(" + expiredDateMilli + "), ");
            builder.append("activated : new Date(" + activatedDateMilli + "), ");
            builder.append("purchased : new Date(" + purchasedDateMilli + "), ");
            builder.append("lifetime : " + currentNode.getLifetime());
            builder.append(" }");
        }

        Logger.log("setupNodeJavascriptParams: " + builder.toString(), logTag, debugEnabled);

        DuktapeHolder.getEngine().evaluate(builder.toString());
    }

    /**
     * Declares voucher and Tags for one voucher in the given state, which must be non-null since
     * equalsIgnoreCase is called on it. The state decides which date fields appear, and any other
     * state gets only name, id, state and lifetime.
     */
    public void setupVoucherIteratorJavascriptParams(ContentNode currentNode, String state) {
        StringBuilder builder = new StringBuilder();

        Logger.log("setupVoucherIteratorJavascriptParams : " + currentNode.getName(), logTag, debugEnabled);

        // new Date(0) is the no-date marker. A missing tag or a failed parse leaves it in place,
        // and the timeout field is then omitted.
        Date timeoutDate = new Date(0);
        if (currentNode.hasTags() && currentNode.hasTag("Ticket.Timeout")) {
            String timeoutDateString = currentNode.getTagValue("Ticket.Timeout");

            // Values containing Z are parsed against yyyy-MM-dd HH:mm:ss with a literal trailing
            // Z. Other values go to the Date(String) constructor.
            if (timeoutDateString.contains("Z")) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'");
                try {
                    timeoutDate = DateUtils.normalizeDate(simpleDateFormat.parse(timeoutDateString));
                } catch (Exception e) {
                    Timber.e("Exception handling Ticket.Timeout" + e.getMessage());
                }
            } else {
                timeoutDate = new Date(currentNode.getTagValue("Ticket.Timeout"));
            }
        }

        long activatedDateMilli = DateUtils.toEpochMillis(DateUtils.normalizeDate(currentNode.getPublishDate()));
        long purchasedDateMilli = DateUtils.toEpochMillis(DateUtils.normalizeDate(currentNode.getLastModified()));


        builder.append("var voucher = { ");
        builder.append("Name : \"" + currentNode.getName() + "\", ");
        builder.append("id : \"" + currentNode.getId() + "\", ");
        builder.append("state : \"" + state + "\", ");

        if (state.equalsIgnoreCase("active")) {
            Date expiredDate =  DateUtils.normalizeDate(currentNode.getExpiry());
            if (!expiredDate.equals(new Date(0))) {
                // new Date(0).getTime() is 0, so these subtractions leave the millisecond values
                // unchanged.
                long expiredDateMilli = expiredDate.getTime() - new Date(0).getTime();
                builder.append("expiry : new Date(" + expiredDateMilli + "),");
            }

            builder.append("activated : new Date(" + (activatedDateMilli - new Date(0).getTime()) + "),");

            builder.append("purchased : new Date(" + (purchasedDateMilli - new Date(0).getTime()) + ")," );

        } else if (state.equalsIgnoreCase("available")) {
            if (!timeoutDate.equals(new Date(0))) {
                builder.append("timeout : new Date(" + (timeoutDate.getTime() - new Date(0).getTime()) + "),");
            }

            builder.append("purchased : new Date(" + (purchasedDateMilli - new Date(0).getTime()) + ")," );

        } else if (state.equalsIgnoreCase("expired")) {

            // Unlike the active branch, the expiry here is compared without normalizeDate and must
            // be non-null.
            Date expiredDate =  currentNode.getExpiry();
            if (!expiredDate.equals(new Date(0))) {
                builder.append("expiry : new Date(" + (expiredDate.getTime() - new Date(0).getTime()) + "),");
            }

            builder.append("purchased : new Date(" +( purchasedDateMilli - new Date(0).getTime()) + ")," );
        }

        // Always appended last, so each earlier field can keep its trailing comma. Lifetime is
        // quoted as a string here, whereas setupNodeJavascriptParams writes it unquoted.
        builder.append("lifetime : \"" + currentNode.getLifetime() + "\" ");

        builder.append(" };");

        // Tag names have their dots replaced by underscores, so expressions reach them as
        // Tags.Ticket_Category and similar. The trailing comma before the closing brace is valid
        // in an ES5 object literal.
        builder.append("var Tags = { ");
        builder.append("Ticket_Category : \"" + currentNode.getTagValue("Ticket.Category") + "\", ");
        builder.append("Ticket_ProductID : \"" + currentNode.getTagValue("Ticket.ProductID") + "\", ");
        builder.append("Ticket_VendorID : \"" + currentNode.getTagValue("Ticket.VendorID") + "\", ");
        builder.append("Style_Cell_BackgroundColor : \"" + currentNode.getTagValue("Style.Cell.BackgroundColor") + "\", ");

        builder.append("Ticket_DelticEventDt : \"" + currentNode.getTagValue("Ticket.DelticEventDt") + "\", ");
        builder.append("Ticket_DelticEventTime : \"" + currentNode.getTagValue("Ticket.DelticEventTime") + "\", ");
        builder.append("Ticket_DelticEventImage : \"" + currentNode.getTagValue("Ticket.DelticEventImage") + "\", ");

        // Added only when the tag value is non-empty, so getTagValue must return non-null for this
        // key.
        if (!currentNode.getTagValue("Ticket_SharedByName").equalsIgnoreCase("")) {
            builder.append("Ticket_SharedByName : \"" + currentNode.getTagValue("Ticket_SharedByName") + "\", ");
        }

        builder.append("Lothian_ModeIcon : \"" + currentNode.getTagValue("Lothian_ModeIcon") + "\", ");

        builder.append(" };");

        Logger.log("setupVoucherIteratorJavascriptParams: " + builder.toString(), logTag, debugEnabled);

        // Evaluated on the DuktapeHolder engine, where the var declarations reassign any earlier
        // voucher and Tags globals.
        DuktapeHolder.getEngine().evaluate(builder.toString());
    }

}
