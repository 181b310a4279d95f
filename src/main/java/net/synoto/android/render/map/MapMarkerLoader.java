package net.synoto.android.render.map;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.synoto.android.model.ContentNode;
import net.synoto.android.models.CoreMapMarker;
import net.synoto.android.network.NodeParser;
import net.synoto.android.network.ResponseCallback;
import net.synoto.android.singletons.AppContextHolder;
import net.synoto.android.singletons.NodeStoreHolder;
import net.synoto.android.singletons.ProfileHolder;
import net.synoto.android.singletons.StorageHolder;
import timber.log.Timber;
import uk.co.aircoach.mobile.R;

/**
 * Loads the map's markers (the GeoTag children of the map root, and those the server gives for
 * the visible region) and the user's location.
 */
public class MapMarkerLoader {

    private MapCallback callback;
    private String mapRootId;
    private String regionChangeUri;

    public MapMarkerLoader(MapCallback callback, String mapRootId, String regionChangeUri) {
        this.callback = callback;
        this.mapRootId = mapRootId;
        this.regionChangeUri = regionChangeUri;
    }

    private ArrayList<CoreMapMarker> toMarkers(ArrayList<ContentNode> nodes) {
        ArrayList<CoreMapMarker> markers = new ArrayList<>();
        for (ContentNode node : nodes) {
            if (!node.getType().equalsIgnoreCase("Node.GeoTag") || node.getId().equalsIgnoreCase(mapRootId)) {
                continue;
            }
            float verticalOffset;
            try {
                verticalOffset = Float.parseFloat(node.getTagValue("Style.Icon.VerticalOffset"));
            } catch (NumberFormatException ex) {
                verticalOffset = 0.0f;
            }
            markers.add(new CoreMapMarker(
                    node.getId(),
                    node.getTagValue("Style.Icon"),
                    node.getTagValue("Style.Icon.Selected"),
                    // anchor
                    (verticalOffset != 0) ? 0.75f : 0.5f,
                    new LatLng(node.getLatitude(), node.getLongitude())));
        }
        return markers;
    }

    public String getMarkerIcon(String id, boolean selected) {
        ContentNode node = NodeStoreHolder.getInstance().getNode(id);
        if (node == null) {
            return null;
        }
        return node.getTagValue(selected ? "Style.Icon.Selected" : "Style.Icon");
    }

    public void fetchMarkersNear(LatLngBounds bounds) {
        // one answer a fetch: the map clears its markers on each, while icons of the last may still be loading
        if (regionChangeUri == null || regionChangeUri.isEmpty() || bounds == null) {
            callback.onMarkersLoaded(toMarkers(NodeStoreHolder.getInstance().getChildren(mapRootId)));
            return;
        }

        // part://A.B?query -> <host root>A/B?query
        String[] tokens = regionChangeUri.split("\\?", 2);
        String path = tokens[0].replace("part://", "").replace('.', '/');
        if (tokens.length > 1) {
            path += "?" + tokens[1];
        }
        String url = AppContextHolder.getContext().getResources().getString(R.string.target_host_root_url) + path;

        Map<String, String> params = new HashMap<>();
        params.put("swlat", String.valueOf(bounds.southwest.latitude));
        params.put("swlong", String.valueOf(bounds.southwest.longitude));
        params.put("nelat", String.valueOf(bounds.northeast.latitude));
        params.put("nelong", String.valueOf(bounds.northeast.longitude));

        StorageHolder.getDataStore().sendRequest(url, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                ArrayList<ContentNode> nodes = NodeParser.parseNodes(response);
                // saved one by one: saving them as a tree would drop the root's markers outside the region
                for (ContentNode node : nodes) {
                    NodeStoreHolder.getInstance().saveNode(node, false);
                }

                // the root's markers, with the region's that are not among them
                ArrayList<ContentNode> geoTags = NodeStoreHolder.getInstance().getChildren(mapRootId);
                for (ContentNode node : nodes) {
                    if (!node.getParentId().equalsIgnoreCase(mapRootId)) {
                        geoTags.add(node);
                    }
                }
                callback.onMarkersLoaded(toMarkers(geoTags));
            }

            @Override
            public void onError(String error) {
                Timber.e("Failed to load the markers of the region: %s", error);
                callback.onMarkersLoaded(toMarkers(NodeStoreHolder.getInstance().getChildren(mapRootId)));
            }
        }, params);
    }

    public void requestUserLocation() {
        Location location = ProfileHolder.getInstance().getLastLocation();
        if (location == null) {
            location = ProfileHolder.getInstance().getFallbackLocation();
        }
        callback.onLocationReceived(location);
    }
}
