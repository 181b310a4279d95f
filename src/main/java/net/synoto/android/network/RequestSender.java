/*
 * Sends form-encoded POST requests through the shared Volley queue and passes the response text or
 * error message to a ResponseCallback. The body and headers are assembled when Volley asks for
 * them, not when sendRequest runs. They draw on AppState, the stored auth header, location, node
 * store counts and NodeParser's last response length. Some AppState values are used once: the
 * postback uri and payment result are cleared after being added, and form values containing "&"
 * are rewritten in place. On error a translated toast is shown before the callback runs.
 */
package net.synoto.android.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.synoto.android.assets.NodeStyleJsonLoader;
import net.synoto.android.model.NodeTree;
import net.synoto.android.models.DynamicBasketEntryList;
import net.synoto.android.models.WebPaymentResult;
import net.synoto.android.singletons.ApiClientHolder;
import net.synoto.android.singletons.AppContextHolder;
import net.synoto.android.singletons.ConfigFactory;
import net.synoto.android.singletons.MenuRegistryHolder;
import net.synoto.android.singletons.NodeStoreHolder;
import net.synoto.android.singletons.ProfileHolder;
import net.synoto.android.singletons.StorageHolder;
import net.synoto.android.state.AppState;
import net.synoto.android.voucher.DeviceIdProvider;
import net.synoto.android.voucher.ScreenUtils;
import timber.log.Timber;

public class RequestSender {

    /**
     * Stays empty if package info cannot be read, and is still sent as the User-agent header.
     */
    private String userAgent = "";
    private Context context;

    public RequestSender() {
        this(AppContextHolder.getContext());
    }

    private RequestSender(Context context) {
        try {
            this.context = context;
            String packageName = this.context.getPackageName();
            PackageInfo pi = this.context.getPackageManager().getPackageInfo(packageName, 0);
            String androidVersion = "Android " + Build.VERSION.RELEASE;
            // For example, versionCode 42, model "M1", release "13" and package "a.b" give
            // "Core/42 (Android; M1; Android 13; a.b)".
            userAgent = "Core/" + pi.versionCode + " (Android; " + Build.MODEL + "; " + androidVersion + "; " + packageName + ")";
        } catch (Exception e) {
            Timber.e("Failed to get package information data: %s", e.getLocalizedMessage());
        }
    }

    /**
     * Entries are joined as URL-encoded key=value pairs separated by "&", for example {a: "b c"}
     * gives "a=b+c". Callers must pass a non-empty map, because an empty one makes the substring
     * end index -1.
     */
    private String buildQuery(Map<String, String> postData) {
        String packed = "";
        for (Map.Entry<String, String> post : postData.entrySet()) {
            packed += String.format("%s=%s", URLEncoder.encode(post.getKey()), URLEncoder.encode(post.getValue()));
            packed += "&";
        }

        return packed.substring(0, packed.length() - 1);
    }

    public void sendRequest(final String url, final ResponseCallback callback) {
        sendRequest(url, callback, null);
    }

    /**
     * requestParams may be null. Its entries override the client time and device id, because they
     * are added after those.
     */
    public void sendRequest(final String url, final ResponseCallback callback, final Map<String, String> requestParams) {
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                callback.onSuccess(response);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The toast runs on the error path before the callback, so every failed request
                // shows it.
                Toast.makeText(context, MenuRegistryHolder.getInstance().getTranslation("CannotReachServer"), Toast.LENGTH_LONG).show();
                callback.onError(error.getMessage());
            }

        };

        Timber.d("Creating HTTP request using %s", url);
        StringRequest request = new StringRequest(Request.Method.POST, url, listener, errorListener) {

            @Override
            protected Map<String, String> getParams() {
                // Set data to POST to server:
                final long timeStamp = System.currentTimeMillis() / 1000;
                Map<String, String> params = new HashMap<String, String>();
                params.put("c3-clienttime", String.valueOf(timeStamp));
                params.put("c3-deviceid", DeviceIdProvider.getDeviceId());

                if (requestParams != null && !requestParams.isEmpty()) {
                    params.putAll(requestParams);
                }

                // The loop iterates over a copy so that AppState's map can be updated inside it.
                HashMap<String, String> controlVals = new HashMap<>(AppState.getFormControlValues());
                if (!controlVals.isEmpty()) {
                    // Check to see if any of the strings need encoding the '&' symbol
                    for (Map.Entry<String, String> ent : controlVals.entrySet()) {
                        // The rewrite is stored back into AppState, so it persists for later
                        // requests. For example, "Salt & Pepper" becomes "Salt and Pepper".
                        if (ent.getValue().contains("&")) {
                            String replacement = ent.getValue().replace("&", "and");
                            AppState.putFormControlValue(ent.getKey(), replacement);
                        }
                    }
                    // The query is built from AppState rather than the copy, so the rewritten
                    // values are included. The whole query becomes one field that Volley
                    // form-encodes again.
                    String controlStr = buildQuery(AppState.getFormControlValues());
                    params.put("c3-controlvals", controlStr);
                }

                // Dynamic basket implementation
                if (ConfigFactory.create().isDynamicBasketEnabled()) {
                    DynamicBasketEntryList entryList = AppState.getBasketEntries();
                    if (!entryList.getAll().isEmpty()) {
                        String dbData = new NodeStyleJsonLoader().serializeDynamicBasket(entryList);
                        params.put("dynamic-basket", dbData);
                    }
                } else {
                    // Bucket Post Implementation
                    ArrayList<NodeTree> basketItems = AppState.getTicketItems();
                    if (!basketItems.isEmpty()) {
                        String bucketIds = "";
                        // Each item adds a c3-bucket-<id> field holding its XML, and its id is
                        // added to a comma list. For example, ids 5 and 9 give "5,9".
                        for (NodeTree basketItem : basketItems) {
                            bucketIds += basketItem.getId() + ",";

                            String nodeAsXml = basketItem.toXml();
                            String basketItemId = "c3-bucket-" + basketItem.getId();
                            params.put(basketItemId, nodeAsXml);
                        }
                        // This drops the trailing comma; the list is known to be non-empty here.
                        bucketIds = bucketIds.substring(0, bucketIds.length() - 1);

                        params.put("c3-bucketids", bucketIds);
                    }
                }


                String postbackUri = AppState.getPostbackUri();
                // The postback uri is sent once as startdt with isPostback=1, then cleared so
                // later requests do not repeat it.
                if (!postbackUri.isEmpty()) {
                    params.put("startdt", AppState.getPostbackUri());
                    params.put("isPostback", "1");
                    AppState.setPostbackUri("");
                }
                final WebPaymentResult paymentResult = AppState.getPaymentResult();
                // The payment result is likewise sent once, then cleared.
                if (paymentResult != null) {
                    String wpPayload = new NodeStyleJsonLoader().serializeWebPaymentResult(paymentResult);
                    params.put("webpay-result", wpPayload);
                    AppState.setPaymentResult(null);
                }

                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                // Location is sent only when it is both available and enabled in config. The last
                // known location is tried first, then the fallback; if both are null, no lat/long
                // headers are added.
                Location userLocation = null;
                // Calculate user latitude and longitude
                if (ProfileHolder.getInstance().isLocationAvailable() && ConfigFactory.create().isLocationEnabled()) {
                    userLocation = ProfileHolder.getInstance().getLastLocation();
                    if (userLocation == null) {
                        userLocation = ProfileHolder.getInstance().getFallbackLocation();
                    }
                }

                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                params.put("User-agent", userAgent);

                if (userLocation != null) {
                    params.put("c3-userlat", Double.toString(userLocation.getLatitude()));
                    params.put("c3-userlong", Double.toString(userLocation.getLongitude()));
                }

                String format = "flatjson";
                // "raw" is chosen if the url contains "format=raw" anywhere; otherwise the format
                // is "flatjson".
                if (url.contains("format=raw")) {
                    format = "raw";
                }
                params.put("format", format);
                params.put("c3-userauth", ApiClientHolder.getInstance().getString("AuthHeader"));
                params.put("c3-capabilities", TextUtils.join(", ", ScreenUtils.getCapabilities()));
                String nsCount = String.valueOf(NodeStoreHolder.getInstance().getNodeCount());
                // The JSON is built by hand. For example, 12 nodes and a 3400-byte last response
                // give {"nodestore":{"count":"12","bytelength":"3400"}}.
                params.put("c3-diagnostics", "{\"nodestore\":{\"count\":\"" + nsCount + "\",\"bytelength\":\"" + NodeParser.getResponseLength() + "\"}}");
                // This is the language's display name in the default locale, not a language code.
                params.put("c3-language", Locale.getDefault().getDisplayLanguage());
                return params;
            }
        };

        StorageHolder.getRequestQueue().add(request);
        // 30 s initial timeout and one retry. With backoff multiplier 1.0, Volley doubles the
        // timeout to 60 s for the retry.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
    }

}
