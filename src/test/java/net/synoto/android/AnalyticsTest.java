package net.synoto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import net.synoto.android.analytics.AnalyticsTracker;
import net.synoto.android.model.ContentNode;
import net.synoto.android.model.Triple;
import net.synoto.android.singletons.ApiClientHolder;

public class AnalyticsTest extends AppTest {

    @Test
    public void tappedCellSendsItsEventAndItsPageAScreenView() {
        launch();
        host.tap("Payment cards");
        // The app's own tracker, made with the brand's tracking id (analytics_tracking_id)
        List<Tracker> trackers = GoogleAnalytics.getInstance(host.top()).getTrackers();
        List<Map<String, String>> hits = trackers.get(trackers.size() - 1).getSentHits();
        assertEquals(2, hits.size());
        assertEquals("event Account Open Cards 0.0", hit(hits.get(0), "&t", "&ec", "&ea", "&el", "&cm1"));
        assertEquals("screenview Payment cards 3.0 0.0", hit(hits.get(1), "&t", "&cd", "&cm2", "&cm1"));
    }

    @Test
    public void metricsFromTheJsonAndTheSignInMetric() {
        AppHost.resetAppState();
        Tracker tracker = new Tracker();
        AnalyticsTracker analytics = new AnalyticsTracker("UA-1-1", ApiClientHolder.getInstance(), tracker);
        ContentNode screen = node("{\"Analytics.Type\": \"Screen\", \"Analytics.Label\": \"Shop\", "
                + "\"Analytics.CustomMetric_4\": \"7\", \"Analytics.CustomMetric_5\": \"many\"}");
        ApiClientHolder.getInstance().putString("AuthHeader", "signed-in");
        analytics.trackNode(screen);
        // A metric that is no number is left out; signed in, metric 1 is 1
        assertEquals("screenview Shop 7.0 1.0", hit(tracker.getSentHits().get(0), "&t", "&cd", "&cm4", "&cm1"));
        assertFalse(tracker.getSentHits().get(0).containsKey("&cm5"));
        ApiClientHolder.getInstance().putString("AuthHeader", "");
        analytics.trackNode(node("{\"Analytics.Type\": \"Event\", \"Analytics.Value\": \"5\", "
                + "\"Analytics.SetNonInteraction\": \"true\", \"Analytics.CustomMetric_3\": \"2\"}"));
        assertEquals("event 5 1 2.0 0.0", hit(tracker.getSentHits().get(1), "&t", "&ev", "&ni", "&cm3", "&cm1"));
        // No tracking id, no tag, or another type: nothing is sent
        new AnalyticsTracker("", ApiClientHolder.getInstance(), tracker).trackNode(screen);
        analytics.trackNode(new ContentNode());
        analytics.trackNode(node("{\"Analytics.Type\": \"Timing\"}"));
        assertEquals(2, tracker.getSentHits().size());
        // A tag that is no JSON sends nothing; an event's value or metric that is no number, or a metric with no index, is left out
        analytics.trackNode(node(""));
        analytics.trackNode(node("{\"Analytics.Type\": "));
        analytics.trackNode(node("{\"Analytics.Type\": \"Event\", \"Analytics.Value\": \"five\", "
                + "\"Analytics.CustomMetric_3\": \"many\", \"Analytics.CustomMetric\": \"2\"}"));
        assertEquals(3, tracker.getSentHits().size());
        assertEquals("event null null 0.0", hit(tracker.getSentHits().get(2), "&t", "&ev", "&cm3", "&cm1"));
    }

    private static ContentNode node(String analyticsJson) {
        ContentNode node = new ContentNode();
        node.setTags(Collections.singletonList(new Triple("nGoogleAnalyticsJson", "GoogleAnalyticsJson", analyticsJson)));
        return node;
    }

    private static String hit(Map<String, String> hit, String... fields) {
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            text.append(text.length() > 0 ? " " : "").append(hit.get(field));
        }
        return text.toString();
    }
}
