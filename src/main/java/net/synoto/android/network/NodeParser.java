/*
 * Turns server JSON into ContentNode objects: parseNodes walks a top-level array and hands each
 * element to parseNode. parseNode copies the known keys onto a node, recursing into Children and
 * converting Tags into Triples. When the first element is a user node, parseNodes also stores a
 * signed auth header and applies client config flags to AppState. The byte length of the last
 * non-empty response is kept in a static field, which RequestSender reads for its diagnostics
 * header.
 */
package net.synoto.android.network;

import org.joda.time.Instant;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.synoto.android.model.ContentNode;
import net.synoto.android.model.Triple;
import net.synoto.android.singletons.ApiClientHolder;
import net.synoto.android.state.AppState;
import net.synoto.android.voucher.DateUtils;
import net.synoto.android.voucher.VoucherUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import timber.log.Timber;

public class NodeParser {

    /**
     * Shared by all callers. An empty response or the text "null" leaves the previous length in
     * place.
     */
    private static long responseLength;

    /**
     * Package-private so RequestSender can report it without exposing the setter side.
     */
    static long getResponseLength() {
        return responseLength;
    }

    /**
     * source must be non-null, because its length is logged before the try. An empty string or
     * "null" gives an empty list. If an exception occurs, the remaining elements are dropped, but
     * nodes already added are still returned.
     */
    public static ArrayList<ContentNode> parseNodes(String source) {
        Timber.d("Response len = %s", source.length());
        ArrayList<ContentNode> nodes = new ArrayList<>();
        try {
            if (!source.isEmpty() && !source.equals("null")) {
                // The count uses the platform default charset, so it is bytes, not characters.
                responseLength = source.getBytes().length;
                JSONArray array = new JSONArray(source);
                for (int i = 0, len = array.length(); i < len; i++) {
                    JSONObject obj = array.getJSONObject(i);
                    ContentNode node = parseNode(obj);
                    nodes.add(node);
                    // Only element 0 is checked, so a user node anywhere else is parsed like any
                    // other node.
                    if (i == 0 && node.getType().equalsIgnoreCase("Node.Internal.User")) {
                        // We have parsed authentication header - time to save it
                        String header = array.getJSONObject(i).getString("AuthToken");
                        // Stored as "AuthHeader". RequestSender sends it as c3-userauth, and
                        // AnalyticsTracker uses whether it is empty as the login flag.
                        String authHash = VoucherUtils.signWithHash(node.getId(), header);
                        ApiClientHolder.getInstance().putString("AuthHeader", authHash);
                        if( node.hasTag("ClientConfig.AllowScreengrabs")){
                            // Only "1", in any case, enables screengrabs; any other value disables
                            // them. Without the tag the current setting is left unchanged.
                            if (node.getTagValue("ClientConfig.AllowScreengrabs").equalsIgnoreCase("1")) {
                                AppState.setAllowScreengrabs(true);
                            } else {
                                AppState.setAllowScreengrabs(false);
                            }
                        }
                        if(node.hasTag("ClientConfig.DisableBucketActions")) {
                            AppState.setDisableBucketActions(node.getTagValue("ClientConfig.DisableBucketActions"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            Timber.e("Error decoding node list from Json Data.");
        }

        return nodes;
    }

    /**
     * Every "I:" and "C:" in a key is removed and "##" in values collapses to "#". For example, id
     * "n1" with key "C:Color" and value "a##b" gives Triple("n1Color", "Color", "a#b"). A null id
     * concatenates as "null".
     */
    static private List<Triple> parseTags(JSONObject tags, String id) {
        List<Triple> result = new ArrayList<>();
        try {
            Iterator<String> keys = tags.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = tags.getString(key);
                key = key.replace("I:", "").replace("C:", "");
                value = value.replace("##", "#");
                result.add(new Triple(id + key, key, value));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Every key is optional. The raw JSON is stored before the try, so it is kept even if a
     * conversion fails. A failing conversion stops the remaining fields, and the partly filled
     * node is still returned.
     */
    public static ContentNode parseNode(JSONObject data) {
        String json = data.toString();
        ContentNode node = new ContentNode();
        node.setJson(json);
        try {
            if (data.has("MaximumChoices"))
                node.setMaximumChoices(data.getInt("MaximumChoices"));
            if (data.has("MinimumChoices"))
                node.setMinimumChoices(data.getInt("MinimumChoices"));
            if (data.has("Type"))
                node.setType(data.getString("Type"));
            if (data.has("ID"))
                node.setId(data.getString("ID"));
            if (data.has("Name"))
                node.setName(data.getString("Name"));
            if (data.has("Subtitle"))
                node.setSubtitle(data.getString("Subtitle"));
            if (data.has("SortOrder"))
                node.setSortOrder(data.getInt("SortOrder"));
            if (data.has("TTL"))
                node.setTtl(data.getInt("TTL"));
            if (data.has("TimeStamp")) {
                // The timestamp is read as ISO-8601 by Joda Instant, converted to epoch
                // milliseconds, and then to a Date through DateUtils.
                long val = Instant.parse(data.getString("TimeStamp")).getMillis();
                node.setLastModified(DateUtils.toDate(val));
            }
            if (data.has("ParentID"))
                node.setParentId(data.getString("ParentID"));
            if (data.has("TreeMode"))
                node.setTreeMode(data.getString("TreeMode"));
            if (data.has("Uri"))
                node.setUri(data.getString("Uri"));
            if (data.has("LinkUri"))
                node.setLinkUri(data.getString("LinkUri"));
            if (data.has("TargetUri"))
                node.setTargetUri(data.getString("TargetUri"));
            if (data.has("Desc"))
                node.setDescription(data.getString("Desc"));
            if (data.has("Price"))
                node.setPrice(data.getString("Price"));
            if (data.has("C:Bucket.ID"))
                node.setBucketId(data.getString("C:Bucket.ID"));
            if (data.has("C:Bucket.Name"))
                node.setBucketName(data.getString("C:Bucket.Name"));
            if (data.has("OriginalID"))
                node.setOriginalId(data.getString("OriginalID"));
            if (data.has("CommonChildType"))
                node.setCommonChildType(data.getString("CommonChildType"));
            if (data.has("CacheExpires"))
                node.setUpdated(new Date(data.optLong("CacheExpires")));
            if (data.has("AliasUri"))
                node.setAliasUri(data.getString("AliasUri"));
            if (data.has("AliasMode"))
                node.setAliasMode(data.getString("AliasMode"));
            if (data.has("AliasContext"))
                node.setAliasContext(data.getString("AliasContext"));
            if (data.has("UrlRef"))
                node.setUrlRef(data.getString("UrlRef"));
            if (data.has("Value"))
                node.setValue(data.getString("Value"));
            if (data.has("ItemType"))
                node.setItemType(data.getString("ItemType"));
            if (data.has("PassType"))
                node.setPassType(data.getString("PassType"));
            if (data.has("Seed"))
                node.setSeed(data.getString("Seed"));
            if (data.has("UpdateResolution"))
                node.setUpdateResolution(data.getInt("UpdateResolution"));
            if (data.has("Expiry"))
                node.setExpiry(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(data.getString("Expiry")));
            if (data.has("Lifetime"))
                node.setLifetime(data.getInt("Lifetime"));
            if (data.has("LifetimeUnits"))
                node.setLifetimeUnits(data.getString("LifetimeUnits"));
            if (data.has("ComparisonHash"))
                node.setComparisonHash(data.getString("ComparisonHash"));
            if (data.has("ForceExpired"))
                node.setForceExpired(data.getBoolean("ForceExpired"));

            if (data.has("AncestorIDArray")) {
                JSONArray array = data.getJSONArray("AncestorIDArray");
                List<String> labels = new ArrayList<>();
                for (int i = 0, len = array.length(); i < len; i++) {
                    labels.add(array.getString(i));
                }
                node.setAncestorIds(labels);
            }

            // Children are parsed recursively with the same rules. An empty array never calls
            // setChildren, so the node's children are left as they were.
            if (data.has("Children")) {
                JSONArray array = data.getJSONArray("Children");
                ArrayList<ContentNode> children = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject child = array.getJSONObject(i);
                    ContentNode junior = parseNode(child);
                    children.add(junior);
                    // The same list is passed on every pass, so the final result is one list
                    // holding all children.
                    node.setChildren(children);
                }
            }
            // can use "data.optJSONObject("Tags")" instead, since this is optional property
            if (data.has("Tags")) {
                // This relies on ID having been set above, because each tag Triple's first value
                // starts with the node id.
                node.setTags(parseTags(data.getJSONObject("Tags"), node.getId()));
            }
            if (data.has("Password"))
                node.setPassword(Boolean.parseBoolean(data.getString("Password")));


            if (data.has("OffImageUri"))
                node.setOffImageUri(data.getString("OffImageUri"));
            if (data.has("OnImageUri"))
                node.setOnImageUri(data.getString("OnImageUri"));
            if (data.has("State"))
                node.setState(data.getInt("State"));
            if (data.has("SizeX"))
                node.setSizeX(data.getInt("SizeX"));
            if (data.has("SizeY"))
                node.setSizeY(data.getInt("SizeY"));
            if (data.has("IteratorType"))
                node.setIteratorType(data.getString("IteratorType"));
            if (data.has("CodeType"))
                node.setCodeType(data.getString("CodeType"));
            if (data.has("Logic"))
                node.setLogic(data.getString("Logic"));
            if (data.has("Interval"))
                node.setInterval(data.getInt("Interval"));
            if (data.has("ClientToken"))
                node.setClientToken(data.getString("ClientToken"));
            if (data.has("Provider"))
                node.setProvider(data.getString("Provider"));
            if (data.has("Merchant"))
                node.setMerchant(data.getString("Merchant"));
            if (data.has("CurrencyCode"))
                node.setCurrencyCode(data.getString("CurrencyCode"));
            if (data.has("Total"))
                node.setTotal(data.getDouble("Total"));
            if (data.has("ParametersJSON"))
                node.setParametersJson(data.getString("ParametersJSON"));
            if (data.has("Sandbox"))
                node.setSandbox(data.getBoolean("Sandbox"));
            if (data.has("OffValue"))
                node.setOffValue(data.getString("OffValue"));
            if (data.has("OnValue"))
                node.setOnValue(data.getString("OnValue"));
            if (data.has("StringType"))
                node.setStringType(data.getString("StringType"));
            if (data.has("Lines"))
                node.setLines(data.getInt("Lines"));
            if (data.has("ReadOnly"))
                node.setLocked(data.getBoolean("ReadOnly"));
            if (data.has("Lat"))
                node.setLatitude(data.getDouble("Lat"));
            if (data.has("Long"))
                node.setLongitude(data.getDouble("Long"));
        } catch (Exception x) {
            // Errors are logged only at debug level, and the caller gets the partial node.
            Timber.d("Error handling JSON in Nodestore");
        }
        return node;
    }
}
