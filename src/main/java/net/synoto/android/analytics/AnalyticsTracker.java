/*
 * Sends Google Analytics screen-view or event hits for content nodes that carry a JSON analytics
 * tag. trackNode decodes the tag into a string map, and its "Analytics.*" keys choose the hit type
 * and fill in its fields. Custom metrics come from keys with an index suffix, and metric 1 is then
 * overwritten with a login flag taken from the stored auth header. Tracking works only when the
 * object was built with a non-empty tracking id; otherwise both fields stay null and trackNode
 * does nothing.
 */
package net.synoto.android.analytics;

import com.google.android.gms.analytics.HitBuilders.EventBuilder;
import com.google.android.gms.analytics.HitBuilders.HitBuilder;
import com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import net.synoto.android.model.ContentNode;
import net.synoto.android.singletons.ApiClientHolder;
import net.synoto.android.singletons.AppContextHolder;
import net.synoto.android.singletons.ConfigFactory;
import net.synoto.android.state.PreferenceStore;
import timber.log.Timber;

public class AnalyticsTracker {

    private Tracker tracker = null;
    private PreferenceStore prefs = null;

    /**
     * Default wiring: the tracking id comes from the config, ApiClientHolder serves as the
     * preference store, and a Google Analytics tracker is created for the same id from the
     * application context.
     */
    public AnalyticsTracker(){
        this(ConfigFactory.create().getTrackingId(),
                ApiClientHolder.getInstance(),
                com.google.android.gms.analytics.GoogleAnalytics.getInstance(AppContextHolder.getContext()).newTracker(ConfigFactory.create().getTrackingId()));
    }

    public AnalyticsTracker(String trackingId, PreferenceStore preferenceStore, Tracker tracker){
        // Returning here leaves tracker and prefs null, which is what makes trackNode skip every
        // node.
        if (trackingId == null || trackingId.isEmpty()) {
            return;
        }
        this.tracker = tracker;
        this.prefs = preferenceStore;
    }

    public void trackNode(ContentNode node){
        if (tracker == null || !node.hasTag("GoogleAnalyticsJson")) {
            // If an analytics tracker does not exist or a json defining analytics tag doesn't exist - return
            return;
        }
        String gAJson = node.getTagValue("GoogleAnalyticsJson");
        HashMap<String, String> analyticsParams = null;
        try {
            // Any parse failure is logged and leaves the map null. The JSON text null also yields
            // null, so no hit is sent in either case.
            analyticsParams = (HashMap<String, String>) new Gson().fromJson(gAJson, HashMap.class);
        } catch (Exception e) {
            Timber.e("Error trying to parse analytics tag.");
        }
        if (analyticsParams == null) {
            return;
        }
        // Type must be exactly "Screen" or "Event". A missing or other value falls through both
        // branches and sends nothing.
        if (analyticsParams.containsKey("Analytics.Type") && analyticsParams.get("Analytics.Type").contentEquals("Screen")){
            HitBuilder<ScreenViewBuilder> builder = new ScreenViewBuilder();
            if (analyticsParams.containsKey("Analytics.Label")) {
                // The screen name is set on the tracker rather than the builder, so it stays in
                // effect for later hits too.
                tracker.setScreenName(analyticsParams.get("Analytics.Label"));
            } else {
                tracker.setScreenName(node.getName());
            }
            for (Map.Entry<String, String> param: analyticsParams.entrySet()) {
                if (param.getKey().startsWith("Analytics.CustomMetric")){
                    try {
                        // The text after the first "_" in the key is the metric index. For
                        // example, "Analytics.CustomMetric_3" with value "7" sets metric 3 to 7. A
                        // key with no "_" or a non-integer value throws, and that entry is logged
                        // and skipped.
                        builder.setCustomMetric(Integer.parseInt(param.getKey().split("_")[1]), Integer.parseInt(param.getValue()));
                    } catch (Exception e) {
                        Timber.e("Error trying to parse custom metric tag.");
                    }
                }
            }
            //Add login status metric
            if (!prefs.getString("AuthHeader").isEmpty()) {
                builder.setCustomMetric(1, 1.0F);
            } else {
                builder.setCustomMetric(1, 0.0F);
            }
            tracker.send(builder.build());
        } else if (analyticsParams.containsKey("Analytics.Type") && analyticsParams.get("Analytics.Type").contentEquals("Event")) {
            EventBuilder builder = new EventBuilder();
            if(analyticsParams.containsKey("Analytics.Label")) {
                builder.setLabel(analyticsParams.get("Analytics.Label"));
            }
            if (analyticsParams.containsKey("Analytics.Action")) {
                builder.setAction(analyticsParams.get("Analytics.Action"));
            }
            if(analyticsParams.containsKey("Analytics.Category")) {
                builder.setCategory(analyticsParams.get("Analytics.Category"));
            }
            if(analyticsParams.containsKey("Analytics.Value")) {
                try {
                    // A non-numeric value is logged, and the event is still sent without a value.
                    builder.setValue(Long.parseLong(analyticsParams.get("Analytics.Value")));
                } catch (Exception e) {
                    Timber.e("Error trying to parse value tag.");
                }
            }
            if(analyticsParams.containsKey("Analytics.SetNonInteraction")) {
                // Any text other than "true", ignoring case, sets non-interaction to false.
                builder.setNonInteraction(Boolean.parseBoolean(analyticsParams.get("Analytics.SetNonInteraction")));
            }
            for(Map.Entry<String, String> param: analyticsParams.entrySet()) {
                if (param.getKey().startsWith("Analytics.CustomMetric")){
                    try {
                        builder.setCustomMetric(Integer.parseInt(param.getKey().split("_")[1]), Integer.parseInt(param.getValue()));
                    } catch (Exception e) {
                        Timber.e("Error trying to parse custom metric tag.");
                    }
                }
            }
            //Add login status metric
            if (!prefs.getString("AuthHeader").isEmpty()) {
                builder.setCustomMetric(1, 1.0F);
            } else {
                builder.setCustomMetric(1, 0.0F);
            }
            tracker.send(builder.build());
        }
    }

}
