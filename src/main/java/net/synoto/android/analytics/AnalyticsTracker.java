package net.synoto.android.analytics;

import com.google.android.gms.analytics.b_2;
import com.google.android.gms.analytics.c_2;
import com.google.android.gms.analytics.d_2;
import com.google.android.gms.analytics.f_2;

import java.util.HashMap;
import java.util.Map;

import net.synoto.android.model.ContentNode;
import net.synoto.android.singletons.ApiClientHolder;
import net.synoto.android.singletons.AppContextHolder;
import net.synoto.android.singletons.ConfigFactory;
import net.synoto.android.state.PreferenceStore;
import timber.log.Timber;

public class AnalyticsTracker {

    private f_2 tracker = null;
    private PreferenceStore prefs = null;

    public AnalyticsTracker(){
        this(ConfigFactory.create().getTrackingId(),
                ApiClientHolder.getInstance(),
                com.google.android.gms.analytics.a_2.a(AppContextHolder.getContext()).b(ConfigFactory.create().getTrackingId()));
    }

    public AnalyticsTracker(String trackingId, PreferenceStore preferenceStore, f_2 mockTracker){
        if (trackingId == null || trackingId.isEmpty()) {
            return;
        }
        this.tracker = mockTracker;
        this.prefs = preferenceStore;
    }

    public void trackNode(ContentNode node){
        if (tracker == null || !node.hasTag("GoogleAnalyticsJson")) {
            // If an analytics tracker does not exist or a json defining analytics tag doesn't exist - return
            return;
        }
        String gAJson = node.getTagValue("GoogleAnalyticsJson");
        HashMap<String, String> analyticsParams = (HashMap<String, String>) new d.b_2<>().a(gAJson);
        if (analyticsParams.containsKey("Analytics.Type") && analyticsParams.get("Analytics.Type").contentEquals("Screen")){
            c_2<d_2> builder = new d_2();
            if (analyticsParams.containsKey("Analytics.Label")) {
                tracker.g(analyticsParams.get("Analytics.Label"));
            } else {
                tracker.g(node.getName());
            }
            for (Map.Entry<String, String> param: analyticsParams.entrySet()) {
                if (param.getKey().startsWith("Analytics.CustomMetric")){
                    try {
                        builder.a(Integer.parseInt(param.getKey().split("_")[1]), Integer.parseInt(param.getValue()));
                    } catch (Exception e) {
                        Timber.e("Error trying to parse custom metric tag.");
                    }
                }
            }
            //Add login status metric
            if (!prefs.getString("AuthHeader").isEmpty()) {
                builder.a(1, 1.0F);
            } else {
                builder.a(1, 0.0F);
            }
            tracker.a(builder.a());
        } else if (analyticsParams.containsKey("Analytics.Type") && analyticsParams.get("Analytics.Type").contentEquals("Event")) {
            b_2 builder = new b_2();
            if(analyticsParams.containsKey("Analytics.Label")) {
                builder.c(analyticsParams.get("Analytics.Label"));
            }
            if (analyticsParams.containsKey("Analytics.Action")) {
                builder.a(analyticsParams.get("Analytics.Action"));
            }
            if(analyticsParams.containsKey("Analytics.Category")) {
                builder.b(analyticsParams.get("Analytics.Category"));
            }
            if(analyticsParams.containsKey("Analytics.Value")) {
                builder.a(Long.parseLong(analyticsParams.get("Analytics.Value")));
            }
            if(analyticsParams.containsKey("Analytics.SetNonInteraction")) {
                builder.a(Boolean.parseBoolean(analyticsParams.get("Analytics.SetNonInteraction")));
            }
            for(Map.Entry<String, String> param: analyticsParams.entrySet()) {
                if (param.getKey().startsWith("Analytics.CustomMetric")){
                    builder.a(Integer.parseInt(param.getKey().split("_")[1]), Integer.parseInt(param.getValue()));
                }
            }
            //Add login status metric
            if (!prefs.getString("AuthHeader").isEmpty()) {
                builder.a(1, 1.0F);
            } else {
                builder.a(1, 0.0F);
            }
            tracker.a(builder.a());
        }
    }

}
