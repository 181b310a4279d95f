package net.synoto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import coreserver.CoreServer;
import net.synoto.android.models.CoreMapMarker;
import net.synoto.android.network.NodeParser;
import net.synoto.android.render.BrowserActivity;
import net.synoto.android.render.NodeActivity;
import net.synoto.android.render.map.MapCallback;
import net.synoto.android.render.map.MapMarkerLoader;
import net.synoto.android.singletons.NodeStoreHolder;
import uk.co.aircoach.mobile.R;

public class MapTest extends AppTest {

    /** The map of the map page on top. */
    private GoogleMap map() {
        Fragment mapFragment = host.top(NodeActivity.class).getSupportFragmentManager().findFragmentById(R.id.map_content_frame);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) mapFragment.getChildFragmentManager().findFragmentById(R.id.google_map_fragment_container))
                .getMapAsync(m -> map[0] = m);
        return map[0];
    }

    @Test
    public void mapPageShowsTheStopsAndSelectsOne() throws Exception {
        launch().tap("Find a stop");
        NodeActivity page = host.top(NodeActivity.class);
        GoogleMap map = map();
        // One marker a GeoTag of the map root, with its name
        assertEquals("[Cork, Merchants Quay, Cork, Parnell Place, Dublin Airport, O'Connell Street]", titles(map));
        // The bottom sheet: a tab a page of the Tabs node, the pages' cells
        TabLayout tabs = page.findViewById(R.id.bottomsheet_tabs);
        assertEquals("Stops Routes", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText());
        assertTrue(host.texts().containsAll(Arrays.asList("Show Dublin Airport", "700 Airport - O'Connell Street - Leopardstown")));

        // A cell's internal://map/<id> selects the stop: the camera centres on it, its marker takes the selected icon
        host.tap("Show Dublin Airport");
        assertEquals(53.4264, map.getCameraPosition().target.latitude, 1e-4);
        assertEquals(15, map.getCameraPosition().zoom, 0);
        assertEquals("[Cork, Merchants Quay, Cork, Parnell Place, Dublin Airport, O'Connell Street]", titles(map));
        Marker airport = marker(map, "stop-airport");
        assertEquals(colour("img/stop-selected.png"), iconColour(airport));
        // A click on the map gives it back its plain icon
        ((GoogleMap.OnMapClickListener) field(map, "onMapClickListener")).onMapClick(new LatLng(53, -6));
        host.settle();
        assertEquals(colour("img/stop.png"), iconColour(airport));

        // A marker's click shows its info window; a click on that opens the stop's first child
        ((GoogleMap.OnMarkerClickListener) field(map, "onMarkerClickListener")).onMarkerClick(airport);
        assertTrue(airport.isInfoWindowShown());
        ((GoogleMap.OnInfoWindowClickListener) field(map, "onInfoWindowClickListener")).onInfoWindowClick(airport);
        host.settle();
        assertEquals("shop.tickets", host.top(BrowserActivity.class).currentNode.getId());
    }

    @Test
    public void mapPageTakesItsHeaderImageAndShortBodyColourAndOutlivesItsNodes() {
        launch().tap("Find a stop");
        NodeActivity page = host.top(NodeActivity.class);
        // Style.Header.BackgroundImage (asked for before the toolbar has a height); a short Style.Body.BackgroundColor gets an F
        for (int i = 0; i < 50 && !(page.findViewById(R.id.toolbar).getBackground() instanceof BitmapDrawable); i++) {
            host.settle();
        }
        assertEquals(colour("img/map-header.png"), ((BitmapDrawable) page.findViewById(R.id.toolbar).getBackground()).getBitmap().getPixel(0, 0));
        assertEquals(Color.parseColor("#E5F2FF"), ((ColorDrawable) page.findViewById(R.id.drawer_layout).getBackground()).getColor());

        // The store forgets the page's nodes when it stops: recreated without them, the page still opens
        host.recreate();
        assertTrue(host.top() instanceof NodeActivity);
    }

    @Test
    public void approximateLocationCentresTheMapAndNavigateRoutesToTheSelectedStop() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(53.3438);
        here.setLongitude(-6.2546);
        here.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(here);
        launch().tap("Find a stop");
        assertEquals(53.3438, map().getCameraPosition().target.latitude, 1e-4);

        // No GPS location known: Maps starts from the device's location; to the map's point, then to the stop selected
        // (its marker loaded before the one next to it)
        host.tap("Navigate");
        assertEquals("http://maps.google.com/maps?saddr=&daddr=53.35,-6.26", host.externalIntents.get(0).getDataString());
        host.tap("Show Cork");
        markers(map());
        host.tap("Navigate");
        assertEquals("http://maps.google.com/maps?saddr=&daddr=51.8985,-8.4706", host.externalIntents.get(1).getDataString());
    }

    @Test
    public void markerLoaderTurnsGeoTagsIntoMarkersAndAsksForTheRegion() throws Exception {
        host = new AppHost();
        NodeStoreHolder.getInstance().saveNodes(NodeParser.parseNodes("["
                + "{\"ID\": \"map-stops\", \"ParentID\": \"shop.map\", \"Type\": \"Node.GeoTag\"},"
                + "{\"ID\": \"stop-oconnell\", \"ParentID\": \"map-stops\", \"Type\": \"Node.GeoTag\", \"Lat\": 53.3498, \"Long\": -6.2603},"
                + "{\"ID\": \"stop-odd\", \"ParentID\": \"map-stops\", \"Type\": \"Node.GeoTag\", \"Tags\": {\"Style.Icon.VerticalOffset\": \"high\"}},"
                + "{\"ID\": \"map-note\", \"ParentID\": \"map-stops\", \"Type\": \"Node.Link\"}]"), false);
        List<List<CoreMapMarker>> answers = new ArrayList<>();
        MapCallback callback = new MapCallback() {
            @Override
            public void onLocationReceived(Location location) {
            }

            @Override
            public void onMarkersLoaded(ArrayList<CoreMapMarker> markers) {
                answers.add(markers);
            }
        };
        LatLngBounds dublin = new LatLngBounds(new LatLng(53.3, -6.3), new LatLng(53.5, -6.2));

        // Without a region URI or bounds: the root's GeoTags (other children left out) at once, nothing asked
        new MapMarkerLoader(callback, "map-stops", "").fetchMarkersNear(dublin);
        new MapMarkerLoader(callback, "map-stops", "part://shop.map.region").fetchMarkersNear(null);
        host.settle();
        assertEquals(2, answers.size());
        assertEquals("[stop-oconnell, stop-odd]", ids(answers.get(1)));
        // An unreadable vertical offset counts as none: the anchor stays at the middle
        assertEquals(0.5f, answers.get(0).get(1).getMarkerOffset(), 0);
        assertNull(server.lastRequest("shop/map/region"));

        // With both: the visible bounds posted to the URI's path with its query; one answer, after the server's:
        // the root's markers with the region's (the root itself left out)
        new MapMarkerLoader(callback, "map-stops", "part://shop.map.region?zone=dublin").fetchMarkersNear(dublin);
        host.settle();
        Map<String, String> asked = server.lastRequest("shop/map/region");
        assertEquals("53.3 -6.3 53.5 -6.2 dublin", asked.get("swlat") + " " + asked.get("swlong") + " "
                + asked.get("nelat") + " " + asked.get("nelong") + " " + asked.get("zone"));
        assertEquals(3, answers.size());
        assertEquals("[stop-airport, stop-oconnell, stop-odd]", ids(answers.get(2)));
        CoreMapMarker airport = answers.get(2).stream().filter(marker -> marker.getId().equals("stop-airport")).findFirst().get();
        assertEquals(53.4264, airport.getLatLng().latitude, 1e-6);
        assertEquals(0.75f, airport.getMarkerOffset(), 0);
        assertEquals("http://localhost:8765/img/stop-selected.png", airport.getIconSelectedUri());

        // The server out of reach: still the root's markers
        server.stop();
        try {
            new MapMarkerLoader(callback, "map-stops", "part://shop.map.region").fetchMarkersNear(dublin);
            host.settle();
        } finally {
            server = CoreServer.start(8765);
        }
        assertEquals(4, answers.size());
        assertEquals("[stop-airport, stop-oconnell, stop-odd]", ids(answers.get(3)));
    }

    private static String ids(List<CoreMapMarker> markers) {
        return markers.stream().map(CoreMapMarker::getId).sorted().collect(Collectors.toList()).toString();
    }

    // The stand-in map keeps its markers and listeners in fields; a marker shows once Glide has its icon
    // from the server: waits for the page's four stops
    @SuppressWarnings("unchecked")
    private List<Marker> markers(GoogleMap map) throws Exception {
        List<Marker> markers = (List<Marker>) field(map, "markers");
        for (int i = 0; i < 50 && markers.size() < 4; i++) {
            host.settle();
        }
        return markers;
    }

    private String titles(GoogleMap map) throws Exception {
        return markers(map).stream().map(Marker::getTitle).sorted().collect(Collectors.toList()).toString();
    }

    private Marker marker(GoogleMap map, String id) throws Exception {
        return markers(map).stream().filter(marker -> id.equals(marker.getTag())).findFirst().get();
    }

    // The server draws each image in one colour, from its path
    private static int colour(String path) {
        return 0xFF000000 | (path.hashCode() & 0xFFFFFF);
    }

    private static int iconColour(Marker marker) throws Exception {
        return ((Bitmap) field(field(marker, "icon"), "bitmap")).getPixel(0, 0);
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
